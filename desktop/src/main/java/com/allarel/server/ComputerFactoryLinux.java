/*
 * Builds a Computer from the XML report with a Linux hardware parser alone; no software or patch
 * pass runs.
 */
package com.allarel.server;

import com.allarel.inventory.Computer;

import java.net.MalformedURLException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ComputerFactoryLinux extends ComputerFactory
{
    /**
     * A separate field from the inherited parser, and the only one this class uses.
     */
    private HardwareParserLinux _hardwareParser = new HardwareParserLinux();
    

    public ComputerFactoryLinux() throws MalformedURLException, DocumentException 
    {        
    }

    @Override
    public Computer createComputer(String xml) throws Exception 
    {
        Computer computer = new Computer();
        Document doc = DocumentHelper.parseText(xml);
        Element root = doc.getRootElement();
        
        _hardwareParser.setHardwares(computer, root); 
        
        return computer;
    }
}
