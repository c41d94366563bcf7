package com.allarel;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The mapping of the agent's WMI inventory onto the inventory classes, read from
 * WEB-INF/conf/mapping.xml:
 *
 * <pre>
 * &lt;mapping&gt;
 *   &lt;class wmi="Win32_BIOS" java="com.allarel.inventory.BIOS"&gt;
 *     &lt;property java="releaseDate" wmi="ReleaseDate"/&gt;
 *   &lt;/class&gt;
 * &lt;/mapping&gt;
 * </pre>
 *
 * Each WMI class names the Java class its objects become and, for each bean property, the WMI key
 * its value is read from.
 */
public class WMIMapping
{
	private Map<String, Class<?>> _classes = new HashMap<String, Class<?>>();

	private Map<String, Map<String, String>> _properties = new HashMap<String, Map<String, String>>();

	/**
	 * Reads the whole file at once; a class element without a loadable Java class makes the
	 * document invalid.
	 */
	public WMIMapping(File file) throws MalformedURLException, DocumentException
	{
		Document doc = new SAXReader().read(file.toURI().toURL());
		for (Iterator<?> it = doc.getRootElement().elementIterator("class"); it.hasNext();)
		{
			Element cls = (Element) it.next();
			String wmiClass = cls.attributeValue("wmi");
			String javaClass = cls.attributeValue("java");
			try
			{
				_classes.put(wmiClass, Class.forName(javaClass));
			}
			catch (ClassNotFoundException e)
			{
				throw new DocumentException("mapping of " + wmiClass + ": unknown class " + javaClass, e);
			}

			Map<String, String> java2wmi = new LinkedHashMap<String, String>();
			for (Iterator<?> pit = cls.elementIterator("property"); pit.hasNext();)
			{
				Element p = (Element) pit.next();
				java2wmi.put(p.attributeValue("java"), p.attributeValue("wmi"));
			}
			_properties.put(wmiClass, Collections.unmodifiableMap(java2wmi));
		}
	}

	/**
	 * The Java class objects of the given WMI class become, or null when it is not mapped.
	 */
	public Class<?> getClass(String wmiClass)
	{
		return _classes.get(wmiClass);
	}

	/**
	 * Bean property name to WMI key for the given WMI class; empty when it is not mapped.
	 */
	public Map<String, String> getJava2WMIPropsMap(String wmiClass)
	{
		Map<String, String> map = _properties.get(wmiClass);
		return map == null ? Collections.<String, String> emptyMap() : map;
	}
}
