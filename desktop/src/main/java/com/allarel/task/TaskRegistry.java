package com.allarel.task;

import com.allarel.web.common.Reg;

import java.util.List;

/**
 * Changes registry keys and values.
 */
@SuppressWarnings("serial")
public class TaskRegistry extends Task
{
	private List<Reg> regs;

	public TaskRegistry()
	{
	}

	public List<Reg> getRegs()
	{
		return regs;
	}

	public void setRegs(List<Reg> regs)
	{
		this.regs = regs;
	}

	public static final String[] HKEYS = {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE",
			"HKEY_USERS", "HKEY_CURRENT_CONFIG"};

	public static final String[] DATA_TYPES = {"REG_SZ", "REG_EXPAND_SZ", "REG_MULTI_SZ", "REG_DWORD", "REG_BINARY"};

	public static final String[] DATA_DISPLAY_TYPES = {"String", "Expandable string", "Multi-string", "DWORD",
			"Binary"};

}
