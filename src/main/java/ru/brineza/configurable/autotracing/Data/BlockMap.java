package ru.brineza.configurable.autotracing.Data;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;

public class BlockMap {
	private static final Logger logger = LoggerFactory.getLogger(BlockMap.class);
	
	/**
	 * Stucture that stores reference between name, tracing address and tracing port
	 *	and real names of block, address (maybe too), port (maybe too).
	 *
	 * 	So: 
	 * 		First field it's name pattern of tracing block.
	 * 		Second field it's tracing address of generic parameters : on-off, value, etc.
	 * 		Third field it's port to which the generic parameter is connected.
	 */
	public static class BlockReference {
		private final Pattern name;
		private Pattern addr;
		private final Pattern port;
		private final String trueName;
		private final String truePort;
		private final byte part;

		/**
		 * Builds BlockReference using only it's name, port and part and using names of generic parameters from the block map.
		 * 
		 * @param name - name of the equipment class.
		 * @param addr - pattern for adress of the parameter.
		 * @param port - generic name of the port, resolved through the block map.
		 * @param part - part of the equipment block.
		 * @param simple - flag that is used only to differenciate from other constructors.
		 */
		public BlockReference(String name, String addr, String port, byte part, boolean simple) {
			// The block map for the current configuration turns the equipment name and part into a
			// prototype pattern and a true port name. A missing name/part pair aborts with
			// HardFunctionalException.
			BlockMapRefactored block = BlockMapRefactored.getBlockPattern();
			BlockMapRefactored.TracingBlock tb; 
			assert(name != null);
			assert(port != null);
			this.trueName = name;
			this.truePort = port;
			this.part = part;
			if ((tb = block.getTracingBlock(name, part)) == null) {
				logger.error("TracingBlock is null, name : {},  part : {}.", name, part);
				throw new HardFunctionalException("Internal block map is corrupted. Please, contact support team.",
						"Карта блоков повреждена. Свяжитесь с нашей службой поддержки.");
			}
			// The prototype is anchored, so the whole equipment name must match. For example,
			// prototype "AB.*" becomes "^AB.*$".
			this.name = Pattern.compile("^" + tb.getPrototype() + "$");
			this.port = Pattern.compile("^" + tb.getReference(port) + "$");
			// The address is optional. When it is null, getAddrPattern returns null and toString
			// prints "null" in its place.
			if (addr != null) {
				this.addr = Pattern.compile("^" + addr + "$");
			} else {
				this.addr = null;
			}
		}
		
		/**
		 * Builds BlockReference using it's name, address of generic parameter,
		 * 	port which block is connected, part of the block.
		 * 
		 * @param name - name of the equipment class.
		 * @param addr - pattern for the address of generic parameter.
		 * @param port - pattern for the address of port in which the equipment is connected.
		 * @param part - part of the equipment block.
		 */
		public BlockReference(String name, String addr, String port, byte part) {
			assert(name != null);
			assert(port != null);
			this.trueName = name;
			this.truePort = port;
			this.part = part;
			// In this constructor the arguments are already patterns. They are only anchored and
			// are not looked up in the block map.
			this.name = Pattern.compile("^" + name + "$");
			this.port = Pattern.compile("^" + port + "$");
			if (addr != null) {
				this.addr = Pattern.compile("^" + addr + "$");
			} else {
				this.addr = null;
			}
		}
		
		
		public Pattern getNamePattern() {
			return this.name;
		}
		
		public Pattern getAddrPattern() {
			return this.addr;
		}

		/**
		 * The string is compiled exactly as given, without the "^" and "$" that the constructors
		 * add.
		 */
		public void setAddrPattern(String addr) {
			if (addr != null) {
				this.addr = Pattern.compile(addr);
			} else {
				this.addr = null;
			}
		}

		public Pattern getPortPattern() {
			return this.port;
		}
		
		public String getTrueName() {
			return this.trueName;
		}
		
		public String getTruePort() {
			return this.truePort;
		}
		
		public byte getPart() {
			return this.part;
		}
	
		@Override
		public String toString() {
			// Name, address and port are joined with the configured splitter, in that order.
			return this.name.toString() + Constants.getSplitter() + this.addr + Constants.getSplitter() + this.port.toString();
		}
	}
}
