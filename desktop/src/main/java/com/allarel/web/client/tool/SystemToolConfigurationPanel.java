package com.allarel.web.client.tool;

import com.allarel.web.client.ActionSettingPanel;

/**
 * Base of the disk tool panels (check, clean, defragment).
 */
public abstract class SystemToolConfigurationPanel extends ActionSettingPanel {
	/**
	 * Volume labels C: to Z:. The check panel stores the position + 1 as the volume index, the
	 * defragment panel pairs each label with the drive letter at the same position.
	 */
	public static final String[] DISPLAY_VOLUME = new String[] { "C:", "D:", "E:", "F:", "G:", "H:", "I:",
			"J:", "K:", "L:", "M:", "N:", "O:", "P:", "Q:", "R:", "S:", "T:", "U:", "V:", "W:", "X:", "Y:", "Z:" };
}
