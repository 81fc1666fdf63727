/*
 * Routes a set of networks over a global routing graph, retrying the whole run up to 150 times,
 * and collects configuration keys from the result. startAutotracing shows a Swing progress window
 * and builds the graph. It then polls networks from a queue and routes each with routeOneNetwork,
 * which stores that network's DeikstraResponse list in historiesMap and applies the graph changes.
 * Networks that those histories report as broken are routed again. On a StepFailedException the
 * stored state is cleared by fullReset, the graph is replaced by a copy, and the run starts over.
 * Ports on nodes named RES or CAP go through BlockHandler, which routes the link and then sets the
 * node's part from the element the route reached.
 */
package ru.brineza.configurable.autotracing.PAIS;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import lombok.SneakyThrows;
import ru.brineza.configurable.autotracing.AuxilaryAutotracing;
import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Data.ConfigurationMap;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Exceptions.StepFailedException;
import ru.brineza.configurable.autotracing.Interfaces.DeikstraResponse;
import ru.brineza.configurable.autotracing.Interfaces.ITraceable;
import ru.brineza.configurable.autotracing.LowLevel.GlobalGraphRefactored;
import ru.brineza.configurable.autotracing.Service.Accessory;
import ru.brineza.configurable.autotracing.Service.InputFactory;
import ru.brineza.configurable.autotracing.Service.ProjectRecovery.ProjectRecovery;
import ru.brineza.configurable.autotracing.Service.Translator;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;
import ru.brineza.configurable.autotracing.SpecificStructures.PortDummy;

/**
 * Класс, непосредственно ответственный за автотрассировку.
 */
public class AuxilaryAutotracingPAIS extends AuxilaryAutotracing{
	/**
	 * Returns true only if one attempt routed every queued network and every restored network; in
	 * that case it also appends network and tune keys to configurationKeys.
	 */
	@Override
	public boolean startAutotracing(Set<Network> nets) {
					
		// A non-empty historiesMap means an earlier run left results behind, so a second call on
		// the same object is refused.
		if(!historiesMap.isEmpty())																										
		throw new HardFunctionalException("Auxilary object shouldn't be used more than once.", 
				"Объект не может быть использован несколько раз");
				
		// Создание окна прогресса.
		JFrame progress = new JFrame("Autotracing progress");
		// Confirming the close dialog disables the frame, and the retry loop reads isEnabled() as
		// its stop signal; it is checked only before each attempt, so an attempt already running
		// still finishes.
		progress.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent){
				if(JOptionPane.showConfirmDialog(progress, 
						"Are you sure you want to stop autotracing process?", 
					    "Stop autotracing",
					    JOptionPane.YES_NO_OPTION,
					    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
				progress.setEnabled(false);}
				}
		});
		// The window stays open until dispose() is called; closing it only raises the confirmation
		// handled above.
		progress.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The bar counts networks routed from the queue; restored networks do not advance it.
		JProgressBar progressBar = new JProgressBar(0, nets.size());
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progress.add(progressBar);
		progress.setVisible(true);
		progressBar.setPreferredSize(new Dimension(300, 30));
		progress.pack();
		
		boolean success = false;

		try {
			// Глобальный граф от которого отстраиваются все остальные.
			ITraceable graph = GlobalGraphRefactored.GlobalFactory.createGlobalGraph("main");
			// With path null, uniteWithConfig prints a message and returns, so the graph is traced
			// without any project configuration merged in.
			String path = null;
			uniteWithConfig(graph, path);
			int i = 0;			
			// i grows only on StepFailedException, so other exceptions leave the loop at once
			// through the outer catch.
			while(i < 150 && progress.isEnabled()) { // 150 попыток!				
				progressBar.setValue(0);
				try {					
					// The lambda below needs an effectively final reference, and graph is
					// reassigned in the catch block.
					ITraceable currentGraph = graph;
					
					// Each attempt starts from a fresh queue in the set's iteration order, so the
					// networks deferred in a failed attempt do not carry over.
					Queue<Network> queue = new ArrayDeque<>(nets);
					// Networks put back in a row; when it passes the queue, none of them can start.
					int deferred = 0;

					while(!queue.isEmpty()) {
						
						Network addressedNet = queue.poll();
						
						// A network with no starting port is put back at the end of the queue
						// instead of being routed; a whole round of them fails the attempt.
						if(addressedNet.getStartingPort() != null) {
							routeOneNetwork(addressedNet, currentGraph);
							progressBar.setValue(progressBar.getValue()+1);
							deferred = 0;
						}else {
							// deferred counts consecutive put-backs; exceeding the remaining queue
							// size means every queued network was deferred in a row. Example with
							// A, B and C all lacking a start: the polls leave 2, 2 and 2 in the
							// queue, deferred reaches 1, 2 and then 3 > 2, so the attempt fails.
							if(++deferred > queue.size())
								throw new StepFailedException("No network in the queue has a starting port",
										"Ни у одной сети в очереди нет стартового порта");
							// Не ставим стартовых портов неизвестно где. 
							// Посему ставим сеть в конец очереди и продолжм.
							queue.add(addressedNet);
							System.out.println(addressedNet);
							continue;
						}					
					}
					
					// В случае если сеть сломалась в результате постановки других ( является обрывком )
					// То ее нужно восстановить.
					historiesMap.values().stream()						
					.flatMap(x -> x.stream())
					.flatMap(hist -> hist.getBrokenNetworks().stream())
					.forEach(restoredNet -> {		
						// Every broken-network marker must be a Network; anything else throws
						// HardFunctionalException, which the StepFailedException catch does not
						// handle, so the whole run ends.
						if(restoredNet instanceof Network) {
							System.out.println("Restoring network: "+restoredNet.getName());
							 // This re-routes the network and overwrites its historiesMap entry; a
							 // StepFailedException raised here fails the attempt just like one
							 // from the main queue.
							 routeOneNetwork(restoredNet, currentGraph);
						}else
							throw new HardFunctionalException("Marker is not instance of network", 
									"Маркер имеет некорректный тип");
					});
					
					// Reached only after the queue is empty and all restorations succeeded; break
					// skips the remaining attempts.
					success = true;
					break;
										
				}catch(StepFailedException e) {
					logger.info("Step failed");
					// Clears histories and keys so the next attempt does not see links from the
					// failed one.
					fullReset();					
					// The next attempt works on a graph obtained from copySelf(false) on the
					// current one, then the configuration is merged into it again.
					graph = graph.copySelf(false);	
					uniteWithConfig(graph, path);
					i++;					
				}							
			}
		}catch (Exception e) {
			// The window is closed before the exception propagates; the finally block below closes
			// it again on every path.
			progress.dispose();
			throw e;
		}
		finally {
			progress.dispose();
		}			
		// Reached with success false when all 150 attempts failed or the user stopped the run from
		// the window.
		if(!success) {
			logger.info("Autotracing was not finished successfully.");
			return false;
		}
		
		// Добавление ключей конфигурации.
		configurationKeys.addAll(getConfigurationKeys(nets));
		
		// Tune keys from the core node are appended after the keys of the networks' own nodes.
		configurationKeys.addAll(getTuneKeys());
		
		
		/// DEBUG!
		System.out.println("_");
		// Debug output only; getTuneKeys() is computed a second time just for printing.
		System.out.println(ConfigurationManager.getCoreName());
		System.out.println(getTuneKeys());
		System.out.println("_");
		
		return true;
	}
	

	
	
	/**
	 * Builds the result text, one key per line. First come the general addresses of all history
	 * keys, sorted and without duplicates by the TreeSet. Then come the entries of
	 * getConfigurationKeys() in their own order.
	 */
	@Override
	public StringBuilder writeResults() {
		
	 List<DeikstraResponse> historyList = getHistoriesList();
						
				Set<String> allKeys = new TreeSet<>();
				
				for(DeikstraResponse history:historyList) {
					List<String> list = history.getKeysList();
					for(String key:list) {
						// One history key can expand to several general addresses, and all of them
						// are kept.
						List<String> listTrueKey = Translator.getGeneralTrueAddress(key);
						for(String trueKey:listTrueKey) {
							allKeys.add(trueKey);
						}
					}
				}				
					StringBuilder builder = new StringBuilder();
					for(String key:allKeys) 	
						builder.append(key).append(System.lineSeparator());
						
					// These keys bypass the TreeSet, so they are neither sorted nor deduplicated
					// against the history keys.
					for(String key: getConfigurationKeys()) {
						builder.append(key).append(System.lineSeparator());
					}
						
					return builder;		                	           	
	}
	
	@SneakyThrows
	private void uniteWithConfig(ITraceable graph, String path) {
		
		List<String> hexConfig = new ArrayList<>();
		
		if(path == null) {
			System.out.println("Конфиг не найден. Шаг объединения пропущен.");
			return;
		}
		// If reading fails, a message is shown but the method continues with the lines read so
		// far, possibly none.
		try (BufferedReader br = InputFactory.bufferedReader(path)){
			
			String line;
			while ((line = br.readLine()) != null ) {
				hexConfig.add(line);
			}			
		}catch (IOException e) {
			Accessory.showMessage("File for translation was not found");			
		}
		ProjectRecovery recovery = new ProjectRecovery(path);
		// Active blocks are marked before the deletions, so all of them are in place when the
		// chains are removed.
		recovery.getActiveBlocks().forEach(active -> graph.setElementAsUsed(active.getAddr()));
		for(String key:hexConfig) {
			System.out.println("Trying to delete: "+key);
			// No chain element is passed; the chain is located by the key alone.
			graph.deleteChainByChainElementOrKey(null, key);
		}
							
		
	}
	
	/**
	 * Возвращает список ключей, которые нужно добавить в результат.
	 *  
	 * @param networks сети, узлы которых дают внутренние ключи
	 */
	public Set<String> getConfigurationKeys(Set<Network> networks) {
		// Collects the internal keys of the node behind every port of every network; the returned
		// set drops keys shared by several nodes.
		return networks.stream()			                
                // Взяли все порты
                .flatMap(net -> net.getPorts().stream())
                // Получили узлы
                .map(port -> port.getNode())
                // Получили внутренние нарезки
                .flatMap(node -> ConfigurationMap.getConfiguratonMap().getInternalKeysForNode(node).stream())
                .collect(Collectors.toSet());
		
	}
	
	/**
	 * Asks ConfigurationMap for the keys of a synthetic node named after the core, with part 1, an
	 * empty address and the pref_key parameter set to the value shown.
	 */
	public Set<String> getTuneKeys() {
	        Node node = new Node(ConfigurationManager.getCoreName());
	        node.setPart((byte)1);
	        node.setAddr("");
	        node.getParameters().put("pref_key", "16");
	        return new HashSet<>(ConfigurationMap.getConfiguratonMap().getInternalKeysForNode(node));
	}
	
	/**
	 * Intentionally empty: this subclass does nothing when the trace scheme is recreated.
	 */
	@Override
	public void recreationOfTheTraceScheme() {
	}
	
	/**
	 * Routes a link from the network's starting port to each of its other ports. BlockHandler
	 * handles RES and CAP nodes and returns null for all others, which then go through
	 * routeOneLink. The responses are stored under the network name, and the graph changes are
	 * applied once after all links.
	 */
	@Override
	protected void routeOneNetwork(Network net, ITraceable graph) throws StepFailedException {                        
        PortDummy start = net.getStartingPort();
		// Порты RES и CAP обрабатываются отдельно, остальные трассируются напрямую.
		List<DeikstraResponse> histories = new ArrayList<>();
		for(PortDummy end:net.getPorts()) {
			// The starting port is skipped by identity, since a link from it to itself is not
			// routed.
			if (end == start)
				continue;
			DeikstraResponse response = BlockHandler.handle(this, start, end, graph, net);
			if(response == null)
				response = routeOneLink(start, end, graph, net);
			histories.add(response);
		}
		// put replaces any earlier entry, so when a network is restored its new histories replace
		// the old ones.
		historiesMap.put(net.getName(), histories);
		
        graph.applyChanges(true);
    }
	
	/**
	 * Assigns new empty collections instead of clearing the old ones.
	 */
	@Override
    protected void fullReset() {
		historiesMap =  new TreeMap<>();
		configurationKeys = new ArrayList<>();
	}
	
	 /**
	  * Picks a special handler by the exact name of the end port's node: RES or CAP.
	  */
	 private static class BlockHandler {
		/**
		    *<code>AOP - Active output port</code>
		    */
		private static final Pattern AOP = Pattern.compile("^(OUTPUT_((1x5_ADR)|(ADR)|(DDR)))|(OUTPUT)|(INPUT)$");
		            
		private static final Pattern RES = Pattern.compile("^RES$");		        
		private static final Pattern CAP = Pattern.compile("^CAP$");

		private static DeikstraResponse handle(AuxilaryAutotracing autotracing, PortDummy starterPort, 
				PortDummy specialPort, ITraceable graph, Network net)
                    throws StepFailedException {
			
			// Null tells routeOneNetwork to route the link normally.
			if(RES.matcher(specialPort.getNode().getName()).matches())
               return RESHandler.handle(autotracing, starterPort, specialPort, graph, net);
			else if(CAP.matcher(specialPort.getNode().getName()).matches())
				return CAPHandler.handle(autotracing, starterPort, specialPort, graph, net);
			else {
				return null;
			}
        }
		
		 /**
		  * P1 and P2 are the left ports of RES, and P3 and P4 are the right ones.
		  */
		 private static class RESHandler {
			 private static final String LEFT_PORT_TOP = "P1";
		     private static final String LEFT_PORT_BOTTOM = "P2";
		     private static final String RIGHT_PORT_TOP = "P3";
		     private static final String RIGHT_PORT_BOTTOM = "P4";
		     
		     /**
		      * Routes the link first, then derives the node's part from the element and port the
		      * route reached and from the side of the RES port. For an address containing _R1:
		      * port PO gives left 2 and right 3, while PP gives left 3 and right 2. For _R2: PQ
		      * gives left 4 and right 5, while PR gives left 5 and right 4. Example: a route
		      * reaching a "_R2" element at "PR" through port P3 sets part 4.
		      */
		     public static DeikstraResponse handle(AuxilaryAutotracing autotracing, PortDummy starterPort,
		    		 PortDummy specialPort, ITraceable graph, Network net)
		             throws StepFailedException {
		    	 DeikstraResponse response = autotracing.routeOneLink(starterPort, specialPort, graph, net);
		    	 String nextElementAddr = response.getNextElementAddr();
		    	 String nextElementPortName = response.getNextElementPort();
		    	 // A part of 2 or more was already set by an earlier link to this node, so only
		    	 // the first link that reaches it decides the part.
		    	 if(specialPort.getNode().getPart()>=2)
		    		 return response;
		    		byte part = 0;
		    		if(nextElementAddr.contains("_R1")&&nextElementPortName.equals("PO")) {
		    			if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))
		    				part = 2;
		    			else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))
		    				part = 3;
		    			else {
		    				// The reached element matched but the RES port name is none of P1 to
		    				// P4.
		    				logger.error("addr is {}, port name is {}, special name is {}", 
                  					nextElementAddr, nextElementPortName,specialPort.getName());
		    				throw new HardFunctionalException("Incorrect state while tracing RES", 
		                          "Некорректное состояние в процессе трассировки блока RES");
		    			}
		    				
		    		}else if(nextElementAddr.contains("_R1")&&nextElementPortName.equals("PP")) {
		    			if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))
		    				part = 3;
		    			else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))
		    				part = 2;
		    			else {
		    				logger.error("addr is {}, port name is {}, special name is {}", 
                  					nextElementAddr, nextElementPortName,specialPort.getName());
		    				throw new HardFunctionalException("Incorrect state while tracing RES", 
		                          "Некорректное состояние в процессе трассировки блока RES");
		    			}
		    		}else if(nextElementAddr.contains("_R2")&&nextElementPortName.equals("PQ")) {
		    			if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))
		    				part = 4;
		    			else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))
		    				part = 5;
		    			else {
		    				logger.error("addr is {}, port name is {}, special name is {}", 
                  					nextElementAddr, nextElementPortName,specialPort.getName());
		    				throw new HardFunctionalException("Incorrect state while tracing RES", 
		                          "Некорректное состояние в процессе трассировки блока RES");
		    			}
		    		}else if(nextElementAddr.contains("_R2")&&nextElementPortName.equals("PR")) {
		    			if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))
		    				part = 5;
		    			else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))
		    				part = 4;
		    			else {
		    				logger.error("addr is {}, port name is {}, special name is {}", 
                  					nextElementAddr, nextElementPortName,specialPort.getName());
		    				throw new HardFunctionalException("Incorrect state while tracing RES", 
		                          "Некорректное состояние в процессе трассировки блока RES");
		    			}
		    		}else {
		    			// Any other element or port combination is a hard error, and the retry
		    			// loop does not catch it.
		    			logger.error("Undefined part of element near RES");
		    			throw new HardFunctionalException("Undefined part of element near RES", 
		                    	"Некорректное состояние в процессе трассировки блока RES");
		    		}
		    		// The chosen part is written into the shared Node, so later links to this node
		    		// return early at the check above.
		    		if(part!=0)
		    			specialPort.getNode().setPart(part);
		    		else
		    			throw new HardFunctionalException("Undefined part of element near RES", 
		                    	"Некорректное состояние в процессе трассировки блока RES");
		    		return response;
		    		
		    }
	     }     	
		
		/**
		 * The same scheme as RESHandler, applied to CAP nodes with ports C1 to C4.
		 */
		private static class CAPHandler{
			 private static final String LEFT_PORT_TOP = "C1";
		     private static final String LEFT_PORT_BOTTOM = "C2";
		     private static final String RIGHT_PORT_TOP = "C3";
		     private static final String RIGHT_PORT_BOTTOM = "C4";
		     
		     /**
		      * For an address containing _C1: port PX gives left 2 and right 3, while PY gives
		      * left 3 and right 2. For _C2: PV gives left 4 and right 5, while PZ gives left 5 and
		      * right 4. Example: a route reaching a "_C1" element at "PY" through port C1 sets
		      * part 3.
		      */
		     public static DeikstraResponse handle(AuxilaryAutotracing autotracing, PortDummy starterPort,
		    		 PortDummy specialPort,ITraceable graph,  Network net)
		             throws StepFailedException {
		    	DeikstraResponse response = autotracing.routeOneLink(starterPort, specialPort, graph, net);
		    	String nextElementAddr = response.getNextElementAddr();
		    	String nextElementPortName = response.getNextElementPort();
		    	// Parts of 2 or more are already fixed, so the route is returned without changing
		    	// the node.
		    	if(specialPort.getNode().getPart()>=2)
		    		return response;
		    	byte part = 0;
		    	if(nextElementAddr.contains("_C1")&&nextElementPortName.equals("PX")) {
		    		if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))			    				
		    			part = 2;
		    		else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))			    				
		    			part = 3;
		    		else {
		    			logger.error("addr is {}, port name is {}, special name is {}", 
	                  			nextElementAddr, nextElementPortName,specialPort.getName());
		    			throw new HardFunctionalException("Incorrect state while tracing CAP", 
		                  	"Некорректное состояние в процессе трассировки блока CAP");
		    		}
			    				
			    }else if(nextElementAddr.contains("_C1")&&nextElementPortName.equals("PY")) {
			    	if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))			    				
			    		part = 3;
			    	else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))			    				
			    		part = 2;
			    	else {
			    		logger.error("addr is {}, port name is {}, special name is {}", 
	                  			nextElementAddr, nextElementPortName,specialPort.getName());
			    		throw new HardFunctionalException("Incorrect state while tracing CAP", 
		                  	"Некорректное состояние в процессе трассировки блока CAP");
			    	}
			    }else if(nextElementAddr.contains("_C2")&&nextElementPortName.equals("PV")) {
			    	if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))			    				
			    		part = 4;
			    	else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))			    				
			    		part = 5;
			    	else {
			    		logger.error("addr is {}, port name is {}, special name is {}", 
	                  			nextElementAddr, nextElementPortName,specialPort.getName());
			    		throw new HardFunctionalException("Incorrect state while tracing CAP", 
		                  	"Некорректное состояние в процессе трассировки блока CAP");
			    	}
			    }else if(nextElementAddr.contains("_C2")&&nextElementPortName.equals("PZ")) {
			    	if(specialPort.getName().equals(LEFT_PORT_TOP) || specialPort.getName().equals(LEFT_PORT_BOTTOM))			    				
			    		part = 5;
			    	else if(specialPort.getName().equals(RIGHT_PORT_TOP) || specialPort.getName().equals(RIGHT_PORT_BOTTOM))			    				
			    		part = 4;
			    	else {
			    		logger.error("addr is {}, port name is {}, special name is {}", 
	                  			nextElementAddr, nextElementPortName,specialPort.getName());
			    		throw new HardFunctionalException("Incorrect state while tracing CAP", 
		                  	"Некорректное состояние в процессе трассировки блока CAP");
			    	}
			    }else {
			    	// No known element and port pair near CAP matched, which is a hard error
			    	// rather than a retryable step failure.
			    	logger.error("Undefined part of element near CAP");
			    	throw new HardFunctionalException("Undefined part of element near CAP", 
			                    "Некорректное состояние в процессе трассировки блока CAP");
			    }
			    
			    // Storing the part in the node makes later links to this CAP skip the derivation
			    // above.
			    if(part!=0)
			    	specialPort.getNode().setPart(part);
			    else
			    	throw new HardFunctionalException("Undefined part of element near CAP", 
			                    "Некорректное состояние в процессе трассировки блока CAP");
			    return response;
		    	
		     }     
		}
	}
}
