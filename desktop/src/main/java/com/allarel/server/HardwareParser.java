/*
 * Turns text dumps of WMI objects into inventory beans. separate splits the text into blocks at
 * SEPARATOR lines, and each block is read as java.util.Properties. A new instance of the class
 * mapped to the WMI class is then filled through its bean setters, using the mapping's Java-to-WMI
 * property names, with getValue converting each string to the setter's type. The mapping is read
 * at construction from the file that ServerConfig names.
 */
package com.allarel.server;

import com.allarel.WMIMapping;
import com.allarel.inventory.InventoryObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.DocumentException;

public class HardwareParser {

	/**
	 * Matched only as a whole line with no surrounding spaces.
	 */
	public static final String SEPARATOR = "@@@###$$$%%%";

	private WMIMapping _mapping;

	static Log _logger = LogFactory.getLog(HardwareParser.class);
	
	public HardwareParser() throws MalformedURLException, DocumentException {
		_mapping = new WMIMapping(new File(ServerConfig.getInstance().getMappingFile()));
	}

	public List<InventoryObject> createInventoryObjects(String wmiClass, String data) throws Exception {

		List<StringReader> readers = separate(new BufferedReader(new StringReader(data)));

		List<InventoryObject> objects = new ArrayList<InventoryObject>();

		Class<?> compClass = _mapping.getClass(wmiClass);

		Map<String, String> java2WMIPropsMap = _mapping.getJava2WMIPropsMap(wmiClass);

		for (StringReader r : readers) {

			Properties props = new Properties();
			props.load(r);
			r.close();

			// A block whose bean cannot be created or filled is logged and skipped, so the list
			// can be shorter than the number of blocks.
			try {
				InventoryObject object = (InventoryObject) compClass.newInstance();
				objects.add(assignProperties(object, props, java2WMIPropsMap));
			} catch (Exception e) {
				_logger.error(e);
			}

		}

		return objects;
	}

	public InventoryObject assignProperties(InventoryObject object, Map<?, ?> props,
			Map<String, String> java2wmiPropsMap) throws Exception {

		BeanInfo bi = Introspector.getBeanInfo(object.getClass());

		PropertyDescriptor[] properties = bi.getPropertyDescriptors();

		for (PropertyDescriptor property : properties) {

			Class<?> p = property.getPropertyType();

			if (p != null) {
				Method writeMethod = property.getWriteMethod();
				if (writeMethod != null) {

					String jname = property.getName();

					String wname = java2wmiPropsMap.get(jname);

					// Properties with no mapped WMI name, or whose value is missing or empty, keep
					// the bean's existing value.
					if (wname != null) {

						String value = (String) props.get(wname);

						if (value != null && value.length() > 0) {

							Class<?> type = writeMethod.getParameterTypes()[0];

							// Only ParseException is caught here; a bad number, such as "abc" for
							// an int setter, throws NumberFormatException, which leaves this call
							// and, when called from createInventoryObjects, drops the whole
							// object.
							try {
								Object v = getValue(type, value);
								writeMethod.invoke(object, v);
							} catch (ParseException e) {
								_logger.error("parse error", e);
							}

						}

					}

				}
			}
		}

		return object;
	}

	/**
	 * Converts only primitive int, long, float and boolean, plus Date; every other type gets the
	 * string as it is. Boolean.valueOf yields true only for "true" in any case.
	 */
	private Object getValue(Class<?> type, String value) throws ParseException {
		if (type == Integer.TYPE)
			return Integer.valueOf(value);
		else if (type == Long.TYPE) {
			return Long.valueOf(value);
		} else if (type == Float.TYPE) {
			return Float.valueOf(value);
		} else if (type == Boolean.TYPE) {
			return Boolean.valueOf(value);
		} else if (type == Date.class) {
			// Keeps the first eight characters as the date; a shorter value throws
			// StringIndexOutOfBoundsException.
			value = value.substring(0, 8); // yyyyMMdd
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			return format.parse(value);
		}
		return value;
	}

	public List<StringReader> separate(BufferedReader reader) throws IOException {

		List<StringReader> readers = new ArrayList<StringReader>();

		/*
		 * Each object is a block of key=value lines, preceded by a SEPARATOR line.
		 */

		StringBuffer buf = new StringBuffer();

		String line;
		while ((line = reader.readLine()) != null) {

			if (SEPARATOR.equals(line)) {
				// Skipping empty buffers means a leading or repeated separator adds no block: the
				// lines "a=1", SEPARATOR, SEPARATOR, "b=2" give two readers.
				if (buf.length() > 0) {
					String s = buf.toString();
					readers.add(new StringReader(s));
					// clear
					buf = new StringBuffer();
				}
			} else {
				buf.append(line).append("\n");
			}

		}

		// last block has no separator after it
		if (buf.length() > 0) {
			readers.add(new StringReader(buf.toString()));
		}

		return readers;
	}

	public WMIMapping getWMIMapping() {
		return _mapping;
	}

}
