package com.allarel.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A scanned computer: the Win32_ComputerSystem values, its operating system, its hardware grouped
 * by type key ("PROCESSORS", "HARDDISK", "BIOS", ...), its software and its patches.
 */
public class Computer extends Device
{
	/** Code and name of the device type a scanned computer is stored under (device_type_t). */
	public static final int TYPE_CODE = 1;

	public static final String TYPE_NAME = "Computer";

	private String _displayName;

	private String _domain;

	private String _identifyingNumber;

	private String _model;

	private String _systemType;

	private long _memory;

	private OperatingSystem _operatingSystem;

	private HashMap<String, List<Component>> _components = new HashMap<String, List<Component>>();

	private List<SoftwareItem> _softwares = new ArrayList<SoftwareItem>();

	private List<PatchItem> _patches;

	public Computer()
	{
		setType(new DeviceType(TYPE_CODE, TYPE_NAME));
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public void setDisplayName(String displayName)
	{
		_displayName = displayName;
	}

	public String getDomain()
	{
		return _domain;
	}

	public void setDomain(String domain)
	{
		_domain = domain;
	}

	public String getIdentifyingNumber()
	{
		return _identifyingNumber;
	}

	public void setIdentifyingNumber(String identifyingNumber)
	{
		_identifyingNumber = identifyingNumber;
	}

	public String getModel()
	{
		return _model;
	}

	public void setModel(String model)
	{
		_model = model;
	}

	public String getSystemType()
	{
		return _systemType;
	}

	public void setSystemType(String systemType)
	{
		_systemType = systemType;
	}

	/** Total physical memory in bytes. */
	public long getMemory()
	{
		return _memory;
	}

	public void setMemory(long memory)
	{
		_memory = memory;
	}

	public OperatingSystem getOperatingSystem()
	{
		return _operatingSystem;
	}

	public void setOperatingSystem(OperatingSystem operatingSystem)
	{
		_operatingSystem = operatingSystem;
	}

	/**
	 * Never null: a type the computer has no component of gives an empty list.
	 */
	public List<Component> getComponents(String type)
	{
		List<Component> list = _components.get(type);
		return list == null ? new ArrayList<Component>() : list;
	}

	/**
	 * Replaces the components of the given type, which becomes their hardware type (the scan
	 * history reads it before the inventory is stored); null removes them.
	 */
	public void setComponents(String type, List<Component> components)
	{
		if (components == null)
		{
			_components.remove(type);
		}
		else
		{
			for (Component c : components)
			{
				c.setHardwareType(type);
			}
			_components.put(type, components);
		}
	}

	/**
	 * Appends one component to the given type; null is ignored.
	 */
	public void addComponent(String type, Component component)
	{
		if (component == null)
		{
			return;
		}
		List<Component> list = _components.get(type);
		if (list == null)
		{
			list = new ArrayList<Component>();
			_components.put(type, list);
		}
		component.setHardwareType(type);
		list.add(component);
	}

	/**
	 * The first component of the given type, or null.
	 */
	public Component getComponent(String type)
	{
		List<Component> list = _components.get(type);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public List<SoftwareItem> getSoftwares()
	{
		return _softwares;
	}

	public void setSoftwares(List<SoftwareItem> softwares)
	{
		_softwares = softwares;
	}

	public List<PatchItem> getPatches()
	{
		return _patches;
	}

	public void setPatches(List<PatchItem> patches)
	{
		_patches = patches;
	}
}
