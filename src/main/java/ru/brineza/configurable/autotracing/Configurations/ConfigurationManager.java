/*
 * Static registry of the active core: its IConfigurable, its IAutotracingSystem and its Core
 * constant. setConfiguration sets all three from a core symbol string, and only the PAIS symbol is
 * accepted. getCurrentConfiguration falls back to PAIS when nothing is set, while
 * getAutotracingSystem throws until some configuration exists.
 */
package ru.brineza.configurable.autotracing.Configurations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.PAIS.AuxilaryAutotracingPAIS;

public class ConfigurationManager {
	/**
	 * Each constant carries the core symbol string that setConfiguration switches on.
	 */
	public enum Core{
		
		PAIS("5400TP035_core"),  PADIC("5400TP094_core"), PAMS("5400TP045A_031_core"), PIKL("5400TP055A_008_core");
		
		private final String coreName;
		private Core(String core) {
			this.coreName = core;
		}
		public String getName() {
			return this.coreName;
		}
	}
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
	private static IConfigurable configuration;
	private static IAutotracingSystem autotracing;
	private static boolean verificationFlag;
	private static Core core;
	public static IAutotracingSystem getAutotracingSystem() {
		// Only setConfiguration assigns autotracing, so this throws until a configuration has been
		// set.
		if (ConfigurationManager.autotracing == null) {
			throw new HardFunctionalException("Autotracing system is not found. Please, check main project cell for core.",
					"Не найдено ядро программирование. Проверьте блок 5400xxxxx_core");
		}
		return ConfigurationManager.autotracing;
	}

	public static boolean getVerificationFlag() {
		return verificationFlag;
	}


	public static IConfigurable getCurrentConfiguration() {
		if(ConfigurationManager.configuration == null)
			setConfiguration(Core.PAIS.getName());
		return ConfigurationManager.configuration;
	}
	
	public static void setConfiguration(String coreSymbol ) {
		switch(coreSymbol) {
			case "5400TP035_core":
				ConfigurationManager.configuration = PAISProjectConfiguration.getPAISProjectConfiguration();
				ConfigurationManager.autotracing = new AuxilaryAutotracingPAIS();
				ConfigurationManager.core = Core.PAIS;
				break;
			default:
				logger.error("Illegal core symbol: {}", coreSymbol);
				// Any other symbol throws, including the names of the PADIC, PAMS and PIKL
				// constants.
				throw new HardFunctionalException("Illegal core symbol: " + coreSymbol,
						"Некорректный символ ядра программирования: " + coreSymbol);
		}
	}
	
	public static Core getCore() {
	return core;
    }
    public static String getCoreName(){
    	  // core stays null until setConfiguration runs, so this needs a configuration first.
    	  return core.getName();
    }

    public static void resetConfiguration(){
		// Reapplies the PAIS default, which also replaces the autotracing system with a new
		// instance.
		ConfigurationManager.configuration = null;
		ConfigurationManager.getCurrentConfiguration();
	}
}
