/*
 * Builds a Computer's inventory on Linux from an XML report made of a dmiData element holding raw
 * DMI text and class elements that each name an inventory class and say where its values come
 * from. setHardwares parses the DMI text into a small XML tree of dmiType records. It then creates
 * objects for each class element, either from matching DMI records filled by bean reflection or by
 * parsing captured command output found in a cmdData element. The parsed DMI document and report
 * root are kept in fields, so setHardwares must run before createInventoryObjects or
 * reflectInventory can be used. Results are attached to the computer by key, and caches and slots
 * are added to the motherboard last.
 */
package com.allarel.server;

import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.IP;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.LinuxOS;
import com.allarel.inventory.MBCache;
import com.allarel.inventory.MBSlot;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.Partition;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Printer;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds per-report state in instance fields that each setHardwares call replaces.
 */
public class HardwareParserLinux {
	static Log _logger=LogFactory.getLog(HardwareParserLinux.class);
	/**
	 * DMI records parsed from the report's dmiData text: a dmi root with one dmiType element per
	 * record, keyed by its numeric id and holding attr children; every DMI lookup below reads it.
	 */
	private Document _dmiDoc;
	/**
	 * Report root with dmiData already detached; cmd-based classes search its class/cmdData
	 * children for their command output.
	 */
	private Element _elemRoot;
	/**
	 * Marker that identifies a record header line in the DMI text; getTypeID also reads the type
	 * number right after it.
	 */
	private static final String _dmiFlag="DMI type";
	
	
	/**
	 * Detaches dmiData from the root and parses its text once, filling the fields the helpers
	 * read. Class elements are handled in document order, but caches and slots are attached only
	 * after the loop, so their class elements may come before or after the motherboard's. A cache
	 * or slot class absent from the report leaves that motherboard list null.
	 */
	public void setHardwares(Computer computer,Element elemRoot) throws Exception{
		Element dmiRoot=elemRoot.element("dmiData");
		elemRoot.remove(dmiRoot);
		_elemRoot=elemRoot;
		_dmiDoc=strDMI2Doc(dmiRoot.getText());
		
		List<Element> clsList=elemRoot.elements("class");
		List<MBCache> mbCaches=null;
		List<MBSlot> mbSlots=null;
		for(Element elemCls:clsList){
			List<InventoryObject> objects=createInventoryObjects(elemCls);
			Class<?> cls=Class.forName(elemCls.attributeValue("name"));
			if(cls==Computer.class){
				// The computer itself is filled in place from the first DMI record whose id equals
				// the class's dmiType attribute, rather than from a new instance.
				Element dmiTypeElem=(Element)_dmiDoc.selectSingleNode("//dmi/dmiType[@id='"+elemCls.attributeValue("dmiType")+"']");
				reflectInventory(computer,elemCls,dmiTypeElem);
			}else if(cls==LinuxOS.class){
				// Only the first object is used, and the list must not be empty here.
				LinuxOS os=(LinuxOS)objects.get(0);
				computer.setOperatingSystem(os);
			}else if(cls==MBCache.class){
				mbCaches=cast(objects,MBCache.class);
			}else if(cls==MBSlot.class){
				mbSlots=cast(objects,MBSlot.class);
			}else if(cls==Partition.class){
				// Partitions are not stored on their own; createHardDisk attaches them to their
				// disks.
				continue;
			}else{
				List<Component> components=cast(objects,Component.class);
				if(components==null || components.size()==0)
					continue;
				// exist="1" stores a single component under mKey, keeping only the first object;
				// otherwise the whole list is handed over under mKey.
				boolean existAlone="1".equals(elemCls.attributeValue("exist"));
				String mKey=elemCls.attributeValue("mKey");
				if(existAlone)
					computer.addComponent(mKey, components.get(0));
				else
					computer.setComponents(mKey, components);
			}
		}
		// Expects some class element to have registered a component under the key MOTHERBOARD.
		Motherboard motherboard=(Motherboard)computer.getComponent("MOTHERBOARD");
		motherboard.setCaches(mbCaches);
		motherboard.setSlots(mbSlots);
	}
	
	/**
	 * Casts each element with Class.cast, so an object of the wrong type fails here with
	 * ClassCastException; the result is a new list.
	 */
	private <E> List<E> cast(List<? extends InventoryObject> list,Class<E> cls){
		List<E> nlist=new ArrayList<E>();
		for(InventoryObject c:list)
			nlist.add(cls.cast(c));
		return nlist;
	}
	
	/**
	 * Finds the attr child named attrName within one dmiType record and returns its trimmed text,
	 * or null when the record lacks it; trimming drops the space that strDMI2Doc keeps after the
	 * colon.
	 */
	private String getDMIValue(String attrName,Element elemDmiType){
		Element elemTarget=(Element)elemDmiType.selectSingleNode("attr[@name='"+attrName+"']");
		if(elemTarget!=null)
			return elemTarget.getTextTrim();
		return null;
	}
	
	/**
	 * Chooses the source by the class element's attributes: dmiType makes one object per matching
	 * DMI record, filled by reflectInventory; cmd routes the matching cmdData text to the parser
	 * for the class; with neither, only SerialPort yields objects. A class without a parser here
	 * gets an empty list.
	 */
	public List<InventoryObject> createInventoryObjects(Element elemClass) throws Exception{
		String attrDmiType=elemClass.attributeValue("dmiType");
		List<InventoryObject> objects=new ArrayList<InventoryObject>();
		Class<?> cls=Class.forName(elemClass.attributeValue("name"));
		if(null!=attrDmiType){
			//get Inventory Objects from dmi data
			List<Element> elemList=_dmiDoc.selectNodes("//dmi/dmiType[@id='"+attrDmiType+"']");
			if(elemList!=null){
				for(Element elemObj:elemList){
					// Requires an accessible no-argument constructor on the named class.
					InventoryObject obj=(InventoryObject)cls.newInstance();
					InventoryObject inventoryObject=reflectInventory(obj,elemClass,elemObj);
					if(inventoryObject!=null)
						objects.add(inventoryObject);
				}
			}
		}else{
			String attrCmd=elemClass.attributeValue("cmd");
			if(null!=attrCmd){
				// The path is searched across all class elements of the root, so the output may
				// sit under any class element as long as its cmd attribute matches.
				Element elemCMDData=(Element)_elemRoot.selectSingleNode("class/cmdData[@cmd=\'"+attrCmd+"\']");
				if(elemCMDData!=null){
					if(cls==USBController.class){
						objects.addAll(createUSBControllers(elemCMDData, elemClass));
					}else if(cls==HardDisk.class){
						objects.addAll(createHardDisk(elemCMDData,elemClass));
					}else if(cls==Sound.class){
						objects.addAll(createSound(elemCMDData, elemClass));
					}else if(cls==Video.class){
						objects.addAll(createVideo(elemCMDData, elemClass));
					}else if(cls==NetworkAdapter.class){
						objects.addAll(createNetworkAdapter(elemCMDData, elemClass));
					}else if(cls==Keyboard.class){
						objects.addAll(createKeyboard(elemCMDData, elemClass));
					}else if(cls==Monitor.class){
						objects.addAll(createMonitor(elemCMDData,elemClass));
					}else if(cls==PointingDevice.class){
						objects.addAll(createPointingDevice(elemCMDData, elemClass));
					}else if(cls==Printer.class){
						objects.addAll(createPrinter(elemCMDData, elemClass));
					}else if(cls==CDRom.class){
						objects.addAll(createCDRom(elemCMDData, elemClass));
					}
				}	
			}else{
				if(cls==SerialPort.class){
					// Serial ports come from DMI type 8 records, so no command output is passed.
					objects.addAll(createSerialPort(null, elemClass));
				}
			}
		}
		return objects;
	}
	
	/**
	 * Each line starting with Disk opens a disk named by its second token, stripped of any path
	 * and trailing colon, e.g. "Disk /dev/sda: 500 GB" gives sda. A Disk line whose next line also
	 * starts with Disk opens no disk, so only the last of consecutive Disk lines counts. The inner
	 * loop walks lines up to the next Disk line; after the first line starting with Device, which
	 * is the header and is skipped, each line's first token with its path stripped becomes a
	 * Partition, e.g. /dev/sda1 gives sda1.
	 */
	private List<HardDisk> createHardDisk(Element elemCMDData,Element elemClass){
		List<HardDisk> disks=new ArrayList<HardDisk>();
		String strHardDisk=elemCMDData.getText();
		String[] strTokens=strHardDisk.split("\n");
		boolean startFlag = false;
		boolean endFlag = false;
		int n=strTokens.length;
		for(int i=0;i<n;i++){
			String str = strTokens[i];
			startFlag = startFlag
					|| str.startsWith("Disk");
			// True on the last line of input or on a line directly followed by a Disk line.
			endFlag = startFlag
					&& (i==n-1 || strTokens[i+1].startsWith("Disk"));
			if (!endFlag && str.startsWith("Disk")) {
				str = str.replaceAll("\\s+", " ").trim();
				String[] attrs=str.split(" ");
				HardDisk disk=new HardDisk();
				if(attrs.length>=2){
					String diskName=attrs[1];
					if(diskName.indexOf("/")>=0)
						diskName=diskName.substring(diskName.lastIndexOf("/")+1);
					if(diskName.charAt(diskName.length()-1)==':'){
						diskName=diskName.substring(0,diskName.length()-1).trim();
					}
					disk.setName(diskName);
					disks.add(disk);
				}else{
					continue;
				}
				boolean pStartFlag=false,pEndFalg=false;
				while(!endFlag){
					endFlag=(i==n-1 || strTokens[i+1].startsWith("Disk"));
					pStartFlag=(pStartFlag || strTokens[i].trim().startsWith("Device"));
					if(strTokens[i].trim().startsWith("Device")){
						i++;
						endFlag=(i==n-1 || strTokens[i+1].startsWith("Disk"));
					}
					if(!pStartFlag)
						i++;
					else{
						String[] strPartition=strTokens[i].replaceAll("\\s+", " ").trim().split(" ");
						if(strPartition.length<1)
							continue;
						String partName=strPartition[0];
						if(partName.indexOf("/")>=0)
							partName=partName.substring(partName.lastIndexOf("/")+1);
						Partition p=new Partition();
						p.setName(partName);
						disk.addPartition(p);
						i++;
					}
				}
				// The inner loop leaves i on the next Disk line, so step back one because the for
				// statement advances again.
				i--;
				
			}
		}
		return disks;
	}

	/**
	 * Takes each line containing Audio, drops everything up to the first space, and splits the
	 * rest on colons, using the first part as the class text and the second as the name. A name
	 * holding Inc. after its start is split there, e.g. " Foo Inc. Bar chip" gives manufacturer "
	 * Foo Inc." and name " Bar chip". Text after a further colon is dropped, and lines without a
	 * colon are skipped.
	 */
	private List<Sound> createSound(Element elemCMDData,Element elemClass){
		List<Sound> sounds=new ArrayList<Sound>();
		String []txtArr=elemCMDData.getText().split("\n");
		for(String s:txtArr){
			if(s.indexOf("Audio")>=0){
				Sound sound=new Sound();
				String sType=null;
				String sName=null;
				String sManufacturer=null;
				s=s.substring(s.indexOf(" ")+1).trim();
				String[] params=s.split(":");
				if(params.length>=2){
					sType=params[0];
					sName=params[1];
					if(sName.indexOf("Inc.")>0){
						sManufacturer=sName.substring(0,sName.indexOf("Inc.")+4);
						sName=sName.substring(sManufacturer.length());
					}
					if(sName!=null)
						sound.setName(sName);
					if(sManufacturer!=null)
						sound.setManufacturer(sManufacturer);
					sounds.add(sound);
				}
			}
		}
		return sounds;
	}
	
	
	/**
	 * Same line format and manufacturer split as createSound, selecting lines that contain VGA.
	 */
	private List<Video> createVideo(Element elemCMDData,Element elemClass){
		List<Video> videos=new ArrayList<Video>();
		String []txtArr=elemCMDData.getText().split("\n");
		for(String v:txtArr){
			if(v.indexOf("VGA")>=0){
				Video video=new Video();
				String vType=null;
				String vName=null;
				String vManufacturer=null;
				v=v.substring(v.indexOf(" ")+1).trim();
				String[] params=v.split(":");
				if(params.length>=2){
					vType=params[0];
					vName=params[1];
					if(vName.indexOf("Inc.")>0){
						vManufacturer=vName.substring(0,vName.indexOf("Inc.")+4);
						vName=vName.substring(vManufacturer.length());
					}
					if(vName!=null)
						video.setName(vName);
					if(vManufacturer!=null)
						video.setManufacturer(vManufacturer);
					videos.add(video);
				}
			}
		}
		
		return videos;
	}
	
	/**
	 * Keeps DMI type 8 records whose Port Type contains Serial Port and names each port by that
	 * untrimmed text, which still has the space after the colon.
	 */
	private List<SerialPort> createSerialPort(Element elemCMDData,Element elemClass){
		List<SerialPort> serialPorts=new ArrayList<SerialPort>();
		List<Element> elemList=_dmiDoc.selectNodes("//dmi/dmiType[@id='8']");	
		for(Element elem:elemList){
			Element el=(Element)elem.selectSingleNode("attr[@name='Port Type']");
			if(el==null)
				continue;
			String portType=el.getText();
			if(portType.indexOf("Serial Port")<0)
				continue;
			SerialPort serialPort=new SerialPort();
			serialPort.setName(portType);
			serialPorts.add(serialPort);
		}
		return serialPorts;
	}
	
	private List<Keyboard> createKeyboard(Element elemCMDData,Element elemClass){
		List<Keyboard> keyboards=new ArrayList<Keyboard>();
		for(String[] dev:inputDevices(elemCMDData)){
			// Both tests must hold: kbd is a whole handler token, found anywhere thanks to the
			// padding in inputDevices, and the name contains keyboard in any letter case.
			if(dev[1].indexOf(" kbd ")>=0 && dev[0].toLowerCase().indexOf("keyboard")>=0){
				Keyboard keyboard=new Keyboard();
				keyboard.setName(dev[0]);
				keyboards.add(keyboard);
			}
		}
		return keyboards;
	}
	
	private List<PointingDevice> createPointingDevice(Element elemCMDData,Element elemClass){
		List<PointingDevice> pointingDevices=new ArrayList<PointingDevice>();
		for(String[] dev:inputDevices(elemCMDData)){
			// " mouse" matches any handler token that starts with mouse, such as mouse0, but not
			// mouse inside a longer token.
			if(dev[1].indexOf(" mouse")>=0){
				PointingDevice pointingDevice=new PointingDevice();
				pointingDevice.setName(dev[0]);
				pointingDevices.add(pointingDevice);
			}
		}
		return pointingDevices;
	}
	
	/**
	 * Blocks of "cat /proc/bus/input/devices": {name, " handlers "} of each input device.
	 */
	private List<String[]> inputDevices(Element elemCMDData){
		// Blocks are separated by empty or whitespace-only lines; the prefixes are cut by their
		// lengths, 8 and 12, quotes are removed from the name, and a block with no name line is
		// dropped.
		List<String[]> devices=new ArrayList<String[]>();
		for(String block:elemCMDData.getText().split("\n\\s*\n")){
			String name=null,handlers=" ";
			for(String line:block.trim().split("\n")){
				if(line.startsWith("N: Name="))
					name=line.substring(8).replace("\"","").trim();
				else if(line.startsWith("H: Handlers="))
					handlers=" "+line.substring(12).trim()+" ";
			}
			if(name!=null)
				devices.add(new String[]{name,handlers});
		}
		return devices;
	}
	
	/**
	 * Keeps lines containing " connected", which excludes disconnected outputs because there the
	 * word follows "dis" rather than a space. The first token is the output name, and the first
	 * token shaped like WIDTHxHEIGHT supplies the size, e.g. 1920x1080+0+0 splits on x and + into
	 * 1920 and 1080; without such a token the size is left unset.
	 */
	private List<Monitor> createMonitor(Element elemCMDData,Element elemClass){
		List<Monitor> monitors=new ArrayList<Monitor>();
		for(String line:elemCMDData.getText().split("\n")){
			if(line.indexOf(" connected")<0)
				continue;
			String[] tokens=line.trim().split("\\s+");
			Monitor monitor=new Monitor();
			monitor.setName(tokens[0]);
			for(String t:tokens){
				if(t.matches("\\d+x\\d+.*")){
					String[] size=t.split("[x+]");
					monitor.setWidth(Integer.parseInt(size[0]));
					monitor.setHeight(Integer.parseInt(size[1]));
					break;
				}
			}
			monitors.add(monitor);
		}
		return monitors;
	}
	
	/**
	 * Keeps one adapter in progress: an unindented line whose first token ends with a colon starts
	 * it, e.g. "3: veth1@if2:" gives index 3 and name veth1. The adapter enters the result only on
	 * its link/ether line, so interfaces without one are left out, while inet lines before or
	 * after that line still add addresses to it; inet6 lines are ignored.
	 */
	private List<NetworkAdapter> createNetworkAdapter(Element elemCMDData,Element elemClass){
		List<NetworkAdapter> networkAdapters=new ArrayList<NetworkAdapter>();
		NetworkAdapter adapter=null;
		for(String line:elemCMDData.getText().split("\n")){
			String[] tokens=line.trim().split("\\s+");
			if(tokens.length<2)
				continue;
			if(!line.startsWith(" ") && tokens[0].endsWith(":")){
				//"4: eth0: <BROADCAST,...>" starts an interface
				adapter=new NetworkAdapter();
				adapter.setIndex(Integer.parseInt(tokens[0].substring(0,tokens[0].length()-1)));
				String name=tokens[1].substring(0,tokens[1].length()-1);
				if(name.indexOf("@")>0)
					name=name.substring(0,name.indexOf("@"));
				adapter.setName(name);
			}else if(adapter!=null && tokens[0].equals("link/ether")){
				adapter.setMac(tokens[1].toUpperCase());
				networkAdapters.add(adapter);
			}else if(adapter!=null && tokens[0].equals("inet")){
				String[] addr=tokens[1].split("/");
				long bits=addr.length>1?0xFFFFFFFFL<<(32-Integer.parseInt(addr[1])):0xFFFFFFFFL;
				IP ip=new IP();
				ip.setIp(addr[0]);
				ip.setMask(((bits>>24)&255)+"."+((bits>>16)&255)+"."+((bits>>8)&255)+"."+(bits&255));
				adapter.getIps().add(ip);
			}
		}
		return networkAdapters;
	}
	
	private List<CDRom> createCDRom(Element elemCMDData,Element elemClass){
		List<CDRom> cdRoms=new ArrayList<CDRom>();
		for(String line:elemCMDData.getText().split("\n")){
			if(!line.startsWith("drive name:"))
				continue;
			// The 11-character prefix is dropped, and each whitespace-separated drive name after
			// it becomes a CDRom.
			for(String drive:line.substring(11).trim().split("\\s+")){
				if(drive.length()==0)
					continue;
				CDRom cdRom=new CDRom();
				cdRom.setName(drive);
				cdRoms.add(cdRom);
			}
		}
		return cdRoms;
	}
	
	private List<Printer> createPrinter(Element elemCMDData,Element elemClass){
		List<Printer> printers=new ArrayList<Printer>();
		String flag="device for ";
		for(String line:elemCMDData.getText().split("\n")){
			// For "device for P1: port-a" the name is P1 and the port is port-a; the name ends at
			// the first ": ".
			int pos=line.indexOf(": ");
			if(!line.startsWith(flag) || pos<0)
				continue;
			Printer printer=new Printer();
			printer.setName(line.substring(flag.length(),pos));
			printer.setPortName(line.substring(pos+2).trim());
			printers.add(printer);
		}
		return printers;
	}
	
	/**
	 * Splits the text into blocks at empty lines and makes one controller per block, even for a
	 * block without Product= or Manufacturer= lines; the name and manufacturer are the text that
	 * follows those markers on a line.
	 */
	private List<USBController> createUSBControllers(Element elemCMDData,Element elemClass){
		List<USBController> usbList=new ArrayList<USBController>();
		List<USBHub> usbHubList=new ArrayList<USBHub>();
		String[] strUsbArr=elemCMDData.getText().split("\n\n");
		String proFlag="Product=";
		String manFlag="Manufacturer=";
		for(String s:strUsbArr){
			String[] lines=s.trim().split("\n");
			if(lines.length>=1){
				USBController usbController=new USBController();
				USBHub usbHub=new USBHub();
				String usbName=null;
				String usbManufacturer=null;
				for(String line:lines){
					if(line.indexOf(proFlag)>=0)
						usbName=line.split(proFlag)[1];
					else if(line.indexOf(manFlag)>=0){
						usbManufacturer=line.split(manFlag)[1];
					}
					
				}
				if(usbName!=null){
					usbController.setName(usbName);
					usbHub.setName(usbName);
				}
				if(usbManufacturer!=null){
					usbController.setManufacturer(usbManufacturer);
					usbHub.setManufacturer(usbManufacturer);
				}
				usbList.add(usbController);
			}
		}
		return usbList;
	}
	
	/**
	 * Walks the bean properties of the object's class and sets each writable one that has a field
	 * element of the same name. A field without cmd names a DMI attribute through attr, which is
	 * read from dmiTypeElem; a field with cmd supplies its own text. getValue converts the text to
	 * the setter's parameter type; a ParseException is logged and leaves that property unchanged,
	 * and properties with no field element are never touched.
	 */
	public InventoryObject reflectInventory(InventoryObject obj,Element elemClass,Element dmiTypeElem) throws Exception{
		BeanInfo bi=Introspector.getBeanInfo(obj.getClass());
		PropertyDescriptor[] properties=bi.getPropertyDescriptors();
		for(PropertyDescriptor property:properties){
			Class<?> p=property.getPropertyType(); 
			// Indexed-only properties report no type and are skipped.
			if(p==null)
				continue;
			Method writeMethod=property.getWriteMethod();
			if(writeMethod==null)
				continue;
			String pName=property.getName();
			String pValue=null;
			
			Element elemField=(Element)elemClass.selectSingleNode("field[@name='"+pName+"']");
			if(elemField!=null){
				String strCmd=elemField.attributeValue("cmd");
				if(strCmd==null){
					String attrName=elemField.attributeValue("attr");			
						pValue=getDMIValue(attrName, dmiTypeElem);
				}else{
						pValue=elemField.getTextTrim();
				}
				if(pValue!=null){
					Class<?> type=writeMethod.getParameterTypes()[0];
					try {
						Object v=getValue(type,pValue);
						writeMethod.invoke(obj, v);
					} catch (ParseException e) {
						_logger.error("",e);
					}
				}
			}
		}
		return obj;
	}
	
	/**
	 * Blank text gives null. Text with a colon after its first character is reduced to the part
	 * between the first and second colons when that part is not blank, e.g. "Speed: 3200 MHz"
	 * becomes " 3200 MHz".
	 */
	private Object getValue(Class<?> type,String value) throws ParseException{
		if(value==null||value.trim().length()==0) 
			return null;
		else if(value.indexOf(":")>0){
			String v=value.split(":")[1];
			if(v.trim().length()>0)
				value=v;
		}
		// Every character other than digits and dots is removed, spaces included, so " 3200 MHz"
		// gives 3200 and "2 x 512" gives 2512; the split therefore yields one piece, and text with
		// no digits or dots gives 0.
		if(type==int.class||type==long.class||type==float.class){
			value=value.replaceAll("[^0-9.]+","");
			String vals[]=value.trim().split(" ");
			for(String val:vals){
				if(val.trim().length()>0){
					Object o=null;
					if(type==int.class)
						o=Integer.valueOf(val);
					else if(type==long.class)
						o=Long.valueOf(val);
					else if(type==float.class)
						o=Float.valueOf(val);
					if(o==null){
						return 0;
					}
					return o;
				}
			}
			return 0;
			
		}else if(type==boolean.class) return Boolean.valueOf(value);
		else if(type==Date.class){
			// Dates must read month/day/year; any other text throws ParseException, which
			// reflectInventory logs.
			SimpleDateFormat format=new SimpleDateFormat("MM/dd/yyyy");
			return format.parse(value.trim());
		}
		return value;
	}
	
	/**
	 * Returns null for null or empty input, and ignores lines before the first header line. A line
	 * "Name: value" becomes attr Name with CDATA " value", keeping the leading space. A line
	 * ending in a colon starts a list value: the colon-free lines after it are joined with a comma
	 * after each one, e.g. "Characteristics:" followed by lines A and B gives "A,B,".
	 */
	private Document strDMI2Doc(String strDmidecode){
		if(strDmidecode==null||strDmidecode.length()==0)
			return null;
		String[] arr=strDmidecode.split("\n");
		boolean startFlag = false;
		boolean isAttrValue=false;
		int lineJ=0;
		int typeID=-1;
		String attrName=null;
		String attrValue=null;
		Document doc = DocumentHelper.createDocument();
		Element docRoot=doc.addElement("dmi");
		int n=arr.length;
		for(int i=0;i<n;i++){
			startFlag = startFlag || arr[i].indexOf(_dmiFlag)>=0;
			// The line just before the next header, or the last line, is never parsed, because the
			// branch below needs endFlag false.
			boolean endFlag = startFlag && (i==n-1 || arr[i+1].indexOf(_dmiFlag)>=0);
			if(startFlag){
				Element dmiElem=null;
				if(!endFlag){
					if(arr[i].indexOf(_dmiFlag)>=0){
						dmiElem=docRoot.addElement("dmiType");
						typeID=getTypeID(arr[i].trim());
						dmiElem.addAttribute("id", String.valueOf(typeID));
						// Skips the line after the header, the record title, which the parser does
						// not store.
						i=i+1;
					}else{
						if(typeID==-1){
							
						}else{
							List<Element> dmiElems=docRoot.elements("dmiType");
							if(dmiElems!=null&&dmiElems.size()>0)
								dmiElem=dmiElems.get(dmiElems.size()-1);
						}
					}
					if(dmiElem!=null){
						// A Handle line that lacks the DMI type marker is stepped over as well.
						if(arr[i].startsWith("Handle 0x"))
							i=i+1;
						// A colon-free line is used only while a list value is pending; otherwise
						// it is ignored.
						if(arr[i].indexOf(":")<0){
							if(isAttrValue){
								StringBuffer attrBuffer=new StringBuffer();
								while(arr[i].indexOf(":")<0){
									// The list ends before a header line, a Handle line, the end
									// of input, or a line with a colon after its first character.
									endFlag = i==n-1 || arr[i+1].indexOf(_dmiFlag)>=0 || arr[i+1].startsWith("Handle 0x");
									boolean attrStopFlag=!endFlag && arr[i+1].indexOf(":")>0;
									attrBuffer.append(arr[i].trim()).append(",");
									if(endFlag || attrStopFlag)
										break;
									else
										i++;
								}
								isAttrValue=false;
								arr[lineJ]=arr[lineJ]+attrBuffer.toString();
								Element attrElem=dmiElem.addElement("attr");
								attrElem.addAttribute("name", attrName);
								attrElem.addCDATA(attrBuffer.toString());
							}
						}else{
							int pos=arr[i].trim().indexOf(":");
							attrName=arr[i].trim().substring(0,pos);
							// A colon as the last character means the value follows on the next
							// lines, so attrName is kept until those lines are read.
							if(pos==arr[i].trim().length()-1){
								lineJ=i;
								isAttrValue=true;
							}else{
								isAttrValue=false;
								Element attrElem=dmiElem.addElement("attr");
								attrElem.addAttribute("name", attrName);
								attrValue=arr[i].trim().substring(pos+1);
								attrElem.addCDATA(attrValue);
							}
						}
					}
				}
			}
			
		}
		return doc;
	}
	
	/**
	 * Reads the number between the marker and the next comma, e.g. "Handle 0x0001, DMI type 1, 27
	 * bytes" gives 1. A null line, a line without the marker, or a non-numeric id gives -1, and
	 * the id must be followed by a comma.
	 */
	private int getTypeID(String dmiFlagLine){
		if(dmiFlagLine==null)
			return -1;
		int pos=dmiFlagLine.indexOf(_dmiFlag);
		if(pos<0)
			return -1;
		String line=dmiFlagLine.substring(pos+_dmiFlag.length()).trim();
		String typeID=line.substring(0,line.indexOf(",")).trim();
		try{
			return Integer.parseInt(typeID);
		}catch(NumberFormatException e){
			return -1;
		}
		
	}
	
}
