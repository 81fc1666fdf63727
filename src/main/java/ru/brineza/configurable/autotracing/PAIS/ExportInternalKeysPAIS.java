/*
 * Lazily creates one shared ExportInternalKeysPAIS instance on the first getExportInternalKeys
 * call and returns it after that.
 */
package ru.brineza.configurable.autotracing.PAIS;

import ru.brineza.configurable.autotracing.ExportInternalKeys;

public class ExportInternalKeysPAIS extends ExportInternalKeys {

	private static ExportInternalKeysPAIS instancePAIS;
	
	public static ExportInternalKeysPAIS getExportInternalKeys() {
		if(instancePAIS == null) {
			instancePAIS = new ExportInternalKeysPAIS();
		}
		return instancePAIS;
	}
}
