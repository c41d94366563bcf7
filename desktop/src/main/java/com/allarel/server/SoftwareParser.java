/*
 * Turns an agent's plain-text software report into SoftwareItem objects and splits them into
 * patches and ordinary software. The text is read as blocks of name=value lines separated by blank
 * lines. Each block becomes a Properties object, and its DisplayName, Version, InstallDate and
 * Publisher keys are copied onto bean setters by reflection. All parsing happens in the
 * constructor, so the getters only return the lists it filled.
 */
package com.allarel.server;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Software;
import com.allarel.inventory.SoftwareItem;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Parses the software list reported by an agent into software items and patches.
 *
 */

public class SoftwareParser {

	static Log _logger = LogFactory.getLog(HardwareParserLinux.class);

	/**
	 * Items whose software name is null or does not contain "KB"; patches go to the list below.
	 */
	private List<SoftwareItem> _softwares = new ArrayList<SoftwareItem>();
	private List<SoftwareItem> _patches = new ArrayList<SoftwareItem>();

	public SoftwareParser(String text) throws Exception {
		parse(text);
	}

	private void parse(String text) throws Exception {
		List<SoftwareItem> all = createSoftwares(text);
		if (all == null) {
			all = createSoftwares(text);
		}
		for (SoftwareItem item : all) {
			// The test is a case-insensitive substring check, so "Security Update (kb123456)"
			// lands in patches. An item whose software name is null goes to the software list.
			if (item.getSoftware().getName() != null && item.getSoftware().getName().toUpperCase().indexOf("KB") >= 0) {
				_patches.add(item);
			} else {
				_softwares.add(item);
			}
		}
	}

	public List<SoftwareItem> getSoftwares() throws Exception {
		return _softwares;
	}

	public List<SoftwareItem> getPatches() throws Exception {
		return _patches;
	}

	public List<SoftwareItem> createSoftwares(String text) throws Exception {
		List<Properties> apps = parseApps(text);
		System.out.println("#############apps.length:" + apps.size());
		List<SoftwareItem> softwareItems = new ArrayList<SoftwareItem>();
		// Maps Java bean property names to the key names used in the report text.
		Map<String, String> java2wmiPropsMap = new HashMap<String, String>();
		java2wmiPropsMap.put("name", "DisplayName");
		java2wmiPropsMap.put("version", "Version");
		java2wmiPropsMap.put("installDate", "InstallDate");
		java2wmiPropsMap.put("manufacturer", "Publisher");

		for (Properties props : apps) {
			try {
				Software software = new Software();
				// assignProperties returns the same object it was given, so the cast holds.
				software = (Software) assignProperties(software, props, java2wmiPropsMap);
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				info.setSoftware(software);
				SoftwareItem item = new SoftwareItem();
				item.setCustomerSoftwareInfo(info);
				// Applies the same key map to the item itself, setting whichever of the four
				// mapped properties it also exposes through a setter.
				item = (SoftwareItem) assignProperties(item, props, java2wmiPropsMap);
				// Duplicates, as judged by SoftwareItem.equals, are kept once. Because contains
				// scans the whole list, this step grows quadratically with the number of items.
				if (!softwareItems.contains(item)) {
					softwareItems.add(item);
				}
			} catch (Exception e) {
				_logger.error("", e);
			}
		}

		return softwareItems;
	}

	private static List<Properties> parseApps(String text) {
		Properties prop = null;
		ArrayList<Properties> ret = new ArrayList<Properties>();
		String line = null;
		int pos;
		while (true) {
			// Only text up to the last newline is consumed, so a final line with no trailing
			// newline is never read.
			pos = text.indexOf("\n");
			if (pos < 0)
				break;

			// Trimming also strips a trailing carriage return, so CRLF input parses the same as LF
			// input.
			line = text.substring(0, pos).trim();

			if (line.length() == 0) {
				if (prop != null && prop.size() > 0) {
					ret.add(prop);
				}
				prop = null;
			} else {
				int epos = line.indexOf("=");
				// A line with no '=' or starting with '=' is ignored. The value keeps everything
				// after the first '=', so "a=b=c" stores key "a" with value "b=c".
				if (epos > 0) {
					String name = line.substring(0, epos);
					String value = line.substring(epos + 1);
					if (prop == null)
						prop = new Properties();
					prop.setProperty(name, value);
				}
			}
			text = text.substring(pos + 1);
		}

		// Flushes the last block when the text does not end with a blank line.
		if (prop != null && prop.size() > 0) {
			ret.add(prop);
		}
		return ret;
	}

	/**
	 * Walks the bean's properties. For each one that has a setter, a mapped report key and a
	 * non-empty value, it converts the string to the setter's parameter type and invokes the
	 * setter. Properties without a matching key keep their current value. A ParseException is
	 * logged, while reflection errors and number-format errors propagate to the caller.
	 */
	public InventoryObject assignProperties(InventoryObject object, Map<?, ?> props, Map<String, String> java2wmiPropsMap)
			throws Exception {
		BeanInfo bi = Introspector.getBeanInfo(object.getClass());
		PropertyDescriptor[] properties = bi.getPropertyDescriptors();
		for (PropertyDescriptor property : properties) {
			Class<?> propertyType = property.getPropertyType();
			// Introspection reports a null type for an indexed-only property, so such properties
			// are skipped.
			if (propertyType != null) {
				Method writeMethod = property.getWriteMethod();
				if (writeMethod == null)
					continue;

				String jname = property.getName();
				String wname = java2wmiPropsMap.get(jname);
				if (wname == null)
					continue;

				String value = (String) props.get(wname);
				if (value == null || value.length() == 0)
					continue;

				final Class<?> type = writeMethod.getParameterTypes()[0];
				try {
					Object converted = getValue(type, value);
					writeMethod.invoke(object, new Object[] { converted });
				} catch (ParseException e) {
					_logger.error("", e);
				}
			}
		}
		return object;
	}

	/**
	 * Converts report text by parameter type: int, long and boolean are parsed, and Date is tried
	 * first as an eight-digit year-month-day string, then with the default-locale SimpleDateFormat
	 * pattern. If both date parses fail, null is returned and is passed to the setter. Any other
	 * parameter type receives the raw string.
	 */
	private Object getValue(Class<?> type, String value) throws ParseException {
		if (type == int.class) {
			// Non-numeric text throws NumberFormatException here, and it escapes assignProperties.
			return Integer.valueOf(value);
		} else if (type == long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class) {
			// Yields true only for "true" in any letter case; any other text gives false.
			return Boolean.valueOf(value);
		} else if (type == Date.class) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				return format.parse(value);
			} catch (ParseException e) {
				try {
					SimpleDateFormat format = new SimpleDateFormat();
					return format.parse(value);
				} catch (ParseException ex) {
					return null;
				}
			}
		}
		return value;
	}
}
