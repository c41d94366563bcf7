package com.allarel.web.common;

/**
 * Input checks shared by client and server.
 */
public class ValidateUtils
{
	/**
	 * A MAC address is six pairs of hex digits, separated by ':' or '-' or written together.
	 */
	public static boolean validateMacAddr(String macAddr)
	{
		if (macAddr == null)
		{
			return false;
		}
		String mac = macAddr.trim();
		return mac.matches("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$") || mac.matches("^[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}$")
				|| mac.matches("^[0-9A-Fa-f]{12}$");
	}
}
