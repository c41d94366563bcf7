/*
 * Builds the XML body that the exception mappers share: an errors root holding one error element
 * with code and msg children, returned as a serialized string.
 */
package com.fentenia.server.api.error;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ErrorBase implements Serializable {
    public static String buildEntity(String code, String msg) {
        Document doc = DocumentHelper.createDocument();
        Element errors = doc.addElement("errors");

        Element error = errors.addElement("error");
        error.addElement("code").addText(code);
        error.addElement("msg").addText(msg);

        return doc.asXML();
    }
}
