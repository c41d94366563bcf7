package com.allarel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Finds the server's own IP address, the one other computers reach it on: the IPv4 address of the
 * interface that carries the default route (from the route table), else of the first interface
 * that is up and not loopback, else the address of the local host name.
 */
public class ParseRoute
{
	static Log _logger = LogFactory.getLog(ParseRoute.class);

	private static final String ROUTE_TABLE = "/proc/net/route";
	private static final ParseRoute _instance = new ParseRoute();

	private ParseRoute()
	{
	}

	public static ParseRoute getInstance()
	{
		return _instance;
	}

	public String getLocalIPAddress()
	{
		try
		{
			String name = getDefaultRouteInterface();
			String ip = name == null ? null : getAddress(NetworkInterface.getByName(name));
			if (ip != null)
			{
				return ip;
			}
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements())
			{
				NetworkInterface ni = nis.nextElement();
				if (ni.isUp() && !ni.isLoopback())
				{
					ip = getAddress(ni);
					if (ip != null)
					{
						return ip;
					}
				}
			}
		}
		catch (SocketException e)
		{
			_logger.warn("Can't list network interfaces", e);
		}
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (IOException e)
		{
			_logger.warn("Can't resolve local host", e);
			return "127.0.0.1";
		}
	}

	/**
	 * The interface of the default route (destination 00000000) in the kernel's route table, or null.
	 */
	private String getDefaultRouteInterface()
	{
		File table = new File(ROUTE_TABLE);
		if (!table.canRead())
		{
			return null;
		}
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(table));
			String line = reader.readLine(); // header
			while ((line = reader.readLine()) != null)
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length > 1 && "00000000".equals(fields[1]))
				{
					return fields[0];
				}
			}
		}
		catch (IOException e)
		{
			_logger.warn("Can't read the route table", e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					_logger.warn("", e);
				}
			}
		}
		return null;
	}

	private String getAddress(NetworkInterface ni)
	{
		if (ni == null)
		{
			return null;
		}
		Enumeration<InetAddress> addresses = ni.getInetAddresses();
		while (addresses.hasMoreElements())
		{
			InetAddress address = addresses.nextElement();
			if (address instanceof Inet4Address && !address.isLoopbackAddress())
			{
				return address.getHostAddress();
			}
		}
		return null;
	}
}
