/*
 * Turns an XML inventory report into a Computer object. createComputer parses the text with dom4j
 * and fills the Computer in three passes that must run in this order: hardware from each
 * wmi_object element, software from the softwares element, and patches from the patches element
 * merged with the patch-like entries the software parser found. Hardware handling relies on the
 * parser held in a field, which builds inventory objects per WMI class and copies loose property
 * blocks onto objects through a Java-to-WMI name mapping. Errors while loading a single property
 * block are logged and skipped; others propagate out of createComputer.
 */
package com.allarel.server;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.MBCache;
import com.allarel.inventory.MBSlot;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.Partition;
import com.allarel.inventory.Patch;
import com.allarel.inventory.PatchItem;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.SoftwareItem;
import com.allarel.inventory.WindowsOS;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ComputerFactory
{
    /**
     * Shared by all instances; records property blocks that fail to load, so one bad block does
     * not abort the whole report.
     */
    static Log _logger = LogFactory.getLog(ComputerFactory.class);
    
    /**
     * One parser per factory, used both to build inventory objects for a WMI class and to assign
     * property blocks through its WMI name mapping.
     */
    private HardwareParser _hardwareParser = new HardwareParser();

    /**
     * The body is empty; the throws clause lets the field initializers, which run as part of this
     * constructor, throw these checked exceptions.
     */
    public ComputerFactory() throws MalformedURLException, DocumentException 
    {
    }

    /**
     * Expects a root element with wmi_object children plus softwares and patches children;
     * malformed XML fails in parseText, and a missing softwares or patches element makes getText
     * fail with a NullPointerException.
     */
    public Computer createComputer(String xml) throws Exception 
    {
        Computer computer = new Computer();
        Document doc = DocumentHelper.parseText(xml);
        Element root = doc.getRootElement();
        setHardwares(computer, root); 
        // setSoftwares returns the entries that setPatches merges, so the software pass must run
        // before the patch pass.
        List<SoftwareItem> fromUninstall = setSoftwares(computer, root);
        setPatches(computer, root, fromUninstall);
        
        return computer;
    }
    
    /**
     * Stores the software list on the computer and hands back the parser's separate patch list,
     * which is not stored here but merged later by setPatches.
     */
    private List<SoftwareItem> setSoftwares(Computer computer, Element root) throws Exception 
    {
        Element softwareElement = root.element("softwares");
        String text = softwareElement.getText();
        SoftwareParser parser = new SoftwareParser(text);
        List<SoftwareItem> softwares = parser.getSoftwares();
        computer.setSoftwares(softwares);
        return parser.getPatches();        
    }
    
    /**
     * Starts from the parsed patches text and appends one PatchItem per uninstall entry whose KB
     * number is not yet present, copying that entry's install date and using its full name as the
     * description.
     */
    private void setPatches(Computer computer, Element root, List<SoftwareItem> fromUninstall) 
    {
        Element patchesElement = root.element("patches");
        String text = patchesElement.getText();
        List<PatchItem> patches = PatchesParser.parse(text); 
        
        for (SoftwareItem soft : fromUninstall) 
        {
            // the KB number (six or more digits) follows "KB" in the software name
            String name = soft.getCustomerSoftwareInfo().getSoftware().getName(); 
            // Example: for the name Update KB1234567 x, K sits at index 7, so begin is 9 and end
            // starts at 15; the digit at 15 moves end to 16, the space stops the loop and the id
            // is 1234567. The six characters after KB are taken as they are, and a name with fewer
            // than six characters after KB makes substring throw.
            int begin = name.indexOf("KB") + 2;
            int end = begin + 6;
            while (end < name.length() && Character.isDigit(name.charAt(end)))
            {
                end++;
            }
            String kbid = name.substring(begin, end);
            // Compares the bare digits against getKBID of each parsed patch, so an uninstall
            // entry is added only when no listed patch carries the same number.
            if(!contains(patches, kbid))
            {
                Patch patch = new Patch();
                // The KB prefix is put back for the stored id, while contains was given only the
                // bare digits.
                patch.setHotfixID("KB" + kbid);
                patch.setDescription(name);
                
                CustomerPatchInfo info = new CustomerPatchInfo();
                info.setPatch(patch);
                
                PatchItem item = new PatchItem();
                item.setCustomerPatchInfo(info);
                item.setInstallDate(soft.getInstallDate());
               
                // Appends to the list returned by PatchesParser.parse, so that list has to be
                // modifiable.
                patches.add(item);
            }
        }
        
        computer.setPatches(patches);
    }

    /**
     * Linear search; an empty list gives false, and calling equals on kbid means a null getKBID
     * simply does not match.
     */
    private boolean contains(List<PatchItem> patches, String kbid) 
    {
        for (PatchItem item : patches) 
        {
            if (kbid.equals(item.getPatch().getKBID())) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches each wmi_object element by its class attribute. Single-device classes keep only
     * the first parsed object, list classes pass the whole list, and classes not named here are
     * parsed and then dropped. Cache and slot lists wait in locals until the loop ends, because
     * the baseboard may come before or after them.
     */
    private void setHardwares(Computer computer, Element root) throws Exception
    {
        List<MBCache> mbCaches = null;
        List<MBSlot> mbSlots = null; 
        
        List<Element> comps = root.elements("wmi_object");
        for(Element comp : comps)
        {
            String cls = comp.attributeValue("class");
            String data = comp.getText();
            // Both computer-system classes describe the machine itself, so they skip inventory
            // object creation and are copied straight onto the Computer.
            if("Win32_ComputerSystem".equals(cls) || "Win32_ComputerSystemProduct".equals(cls))
            {
                setComputerProperties(computer, data, cls);
                continue;
            }
            List<InventoryObject> objects = _hardwareParser.createInventoryObjects(cls, data);
            if(objects.isEmpty())
            {
                continue;
            }
            
            if("Win32_Battery".equals(cls))
            {
                List<Component> batteries = cast(objects, Component.class);
                computer.setComponents("BATTERY", batteries);
            }
            else if("Win32_CacheMemory".equals(cls))
            {
                // Held until the motherboard is known; a second element of this class overwrites
                // the earlier list.
                mbCaches = cast(objects, MBCache.class);
            }
            else if("Win32_SystemSlot".equals(cls))
            {
                mbSlots = cast(objects, MBSlot.class);
            }
            else if("Win32_BaseBoard".equals(cls))
            {
                // Further instances of a single-device class are ignored.
                Motherboard motherboard = (Motherboard)objects.get(0);
                computer.addComponent("MOTHERBOARD", motherboard);
            }
            else if("Win32_BIOS".equals(cls))
            {
                BIOS bios = (BIOS)objects.get(0);
                computer.addComponent("BIOS", bios);
            }
            else if("Win32_Processor".equals(cls))
            {
                List<Component> processors = cast(objects, Component.class);
                computer.setComponents("PROCESSORS", processors);
            }
            else if("Win32_DiskDrive".equals(cls))
            {
                // Disks need partitions attached from their nested disk elements before being
                // widened to Component.
                List<HardDisk> hardDisks = createHardDisks(comp, objects);
                List<Component> components = cast(hardDisks, Component.class);
                computer.setComponents("HARDDISK", components);
            }
            else if("Win32_CDRomDrive".equals(cls))
            {
                List<Component> cds = cast(objects, Component.class);
                computer.setComponents("CD_ROM", cds);    
            }
            else if("Win32_DesktopMonitor".equals(cls))
            {
                List<Component> monitors = cast(objects, Component.class);
                computer.setComponents("MONITOR", monitors);
            }
            else if("Win32_Keyboard".equals(cls))
            {
                Keyboard keyboard = (Keyboard)objects.get(0);
                computer.addComponent("KEYBOARD", keyboard);
            }
            else if("Win32_PointingDevice".equals(cls))
            {
                PointingDevice pointingDevice = (PointingDevice)objects.get(0);
                computer.addComponent("POINTING_DEVICE", pointingDevice);
            }
            else if("Win32_NetworkAdapter".equals(cls))
            {
                List<NetworkAdapter> netAdapters = createNetworkAdapters(comp, objects);
                computer.setComponents("NETWORK_ADAPTER", cast(netAdapters, Component.class));
                System.out.println(netAdapters);
            }
            else if("Win32_SoundDevice".equals(cls))
            {
                List<Component> soundDevices = cast(objects, Component.class);
                computer.setComponents("SOUND", soundDevices);
            }
            else if("Win32_VideoController".equals(cls))
            {
                List<Component> videos = cast(objects, Component.class);
                computer.setComponents("VIDEO", videos);
            }
            else if("Win32_Printer".equals(cls))
            {
                List<Component> printers = cast(objects, Component.class);
                computer.setComponents("PRINTER", printers);
            }
            else if("Win32_SerialPort".equals(cls))
            {
                List<Component> serialPorts = cast(objects, Component.class);
                computer.setComponents("SERIAL_PORT", serialPorts);
            }
            else if("Win32_USBController".equals(cls))
            {
                List<Component> usbControllers = cast(objects, Component.class);
                computer.setComponents("USB_CONTROLLERS", usbControllers);
            }
            else if("Win32_USBHub".equals(cls))
            {
                List<Component> usbHubs = cast(objects, Component.class);
                computer.setComponents("USB_HUBS", usbHubs);
            }
            else if("Win32_OperatingSystem".equals(cls))
            {
                WindowsOS os = (WindowsOS)objects.get(0);
                // The product key comes from an attribute of the wmi_object element, not from the
                // property text.
                os.setCDKey(comp.attributeValue("cdkey"));
                computer.setOperatingSystem(os);
            }
        }
        
        // Runs after the loop so attachment works whatever the element order; a class that never
        // appeared passes null, and without a motherboard both lists are discarded.
        Motherboard motherboard = (Motherboard)computer.getComponent("MOTHERBOARD");
        if(motherboard != null)
        {
            motherboard.setCaches(mbCaches);
            motherboard.setSlots(mbSlots);
        }
    }
    
    /**
     * Loads only the first block produced by separate and assigns it onto the Computer through the
     * mapping for the given WMI class. Any failure, including an empty block list, is logged and
     * leaves the computer partly filled.
     */
    private void setComputerProperties(Computer computer, String data, String wmiClass)
    {
        try
        {
            List<StringReader> readers = _hardwareParser.separate(new BufferedReader(new StringReader(data)));
            StringReader r = readers.get(0);
            Properties props = new Properties();
            props.load(r);
            r.close();
            
            Map<String, String> java2wmiPropsMap = _hardwareParser.getWMIMapping().getJava2WMIPropsMap(wmiClass);
            _hardwareParser.assignProperties(computer, props, java2wmiPropsMap); 
        }
        catch(Exception e)
        {
            _logger.error("error", e);
        }             
    }
    
    /**
     * Copies into a new list, checking each element with Class.cast, so a wrong type fails here
     * with ClassCastException; null elements pass through.
     */
    private <E> List<E> cast(List<? extends InventoryObject> list, Class<E> cls) 
    {
        List<E> nlist = new ArrayList<E>();
        for(InventoryObject c: list) 
        {
            nlist.add(cls.cast(c)); 
        }
        
        return nlist;
    }
    
    /**
     * Matches each disk child to a parsed HardDisk by comparing its id attribute with the WMI
     * device id, then reads every child of its partitions element as properties through the
     * Win32_DiskPartition mapping. Failures are caught per partition, so one bad block skips only
     * that partition, and partitions left without a name are not added.
     */
    private List<HardDisk> createHardDisks(Element comp, List<InventoryObject> objects) 
    {
        List<HardDisk> hardDisks = cast(objects, HardDisk.class);
        List<Element> disks = comp.elements("disk");
        for(Element e : disks)
        {
            String diskID = e.attributeValue("id");
            HardDisk hd = findByID(diskID, hardDisks);
            Element pE = e.element("partitions");
            List<Element> ps = pE.elements();
            for(Element p : ps)
            {
                String pdata = p.getText();
                StringReader r = new StringReader(pdata);
                Properties props = new Properties();
                try
                {
                    props.load(r);
                    r.close();                   
                    Partition pt = new Partition();
                    _hardwareParser.assignProperties(pt, props, _hardwareParser.getWMIMapping().getJava2WMIPropsMap("Win32_DiskPartition"));
                    if(pt.getName() != null)
                    {
                        hd.addPartition(pt);
                    }
                }
                catch(Exception ex)
                {
                    _logger.error("error", ex);
                }
            }
        }
        
        return hardDisks;
    }
    
    /**
     * Returns the first disk whose WMI device id equals the given id, or null when none matches.
     */
    private HardDisk findByID(String diskID, List<HardDisk> disks) 
    {
       for(HardDisk d : disks)
       {
           if(d.getWMIDeviceID().equals(diskID))
           {
               return d;
           }
       }
       return null;
    }
    
    /**
     * Assigns each adapter child, through the Win32_NetworkAdapterConfiguration mapping, onto the
     * parsed adapter with the same index, merging two WMI classes into one object. Load or assign
     * failures are printed per adapter and the loop goes on.
     */
    private List<NetworkAdapter> createNetworkAdapters(Element comp, List<InventoryObject> objects) 
    {
        List<NetworkAdapter> networkAdapters = cast(objects, NetworkAdapter.class);
        List<Element> adapters = comp.elements("adapter");
        for(Element a : adapters)
        {
            String index = a.attributeValue("index");
            NetworkAdapter adapter = findByIndex(index, networkAdapters);
            String pdata = a.getText();
            StringReader r = new StringReader(pdata);
            Properties props = new Properties();
            try
            {
                props.load(r);
                r.close();                   
                _hardwareParser.assignProperties(adapter, props, _hardwareParser.getWMIMapping().getJava2WMIPropsMap("Win32_NetworkAdapterConfiguration"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        return networkAdapters;
    }

    /**
     * Parses the index text once per compared adapter; a missing or non-numeric index throws
     * NumberFormatException, which propagates because the lookup sits outside the try in
     * createNetworkAdapters. An empty list returns null without parsing.
     */
    private NetworkAdapter findByIndex(String index, List<NetworkAdapter> adapters) 
    {
       for(NetworkAdapter adapter : adapters)
       {
           if(Integer.valueOf(index).intValue() == adapter.getIndex())
           {
               return adapter;
           }
       }
       return null;
    }
}
