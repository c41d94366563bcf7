/*
 * Converts objects to XML text and back through one shared XStream, built once with a UTF-8 DOM
 * driver, that reads only classes matching the listed package wildcards.
 */
package com.fentenia.server;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * <p>Title: ObjectXMLConvertor.java</p>
 * <p>Description: look into {@link XStream}</p>
 */
public class ObjectXMLConvertor
{
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares this one
	 * converter.
	 */
	private final static ObjectXMLConvertor _instance = new ObjectXMLConvertor();
	private XStream _xstream;
	
	private ObjectXMLConvertor()
	{
		 _xstream = new XStream(new DomDriver("UTF-8"));
		 // XStream 1.4.18+ reads only allowed types: allow the project's own classes
		 _xstream.allowTypesByWildcard(new String[] {"com.allarel.**", "com.fentenia.**", "com.common.**", "com.vellelor.**"});
	}
	
	public static ObjectXMLConvertor getInstance()
	{
		return _instance;
	}
	
	public String toXML(Object o)
	{
		return _xstream.toXML(o);
	}
	
	public Object fromXML(String xml)
	{
		return _xstream.fromXML(xml);
	}
	
	public String toXML(Object o, String encoding) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(outputStream, encoding);
		// The declaration is written first so it heads the output, and it names the same encoding
		// the writer uses.
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>");
		
		_xstream.toXML(o, writer);
		// Flushing pushes the buffered characters into the byte stream before it is decoded.
		writer.flush();
		
		return outputStream.toString(encoding);
	}
}
