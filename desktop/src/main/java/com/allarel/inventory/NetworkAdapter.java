package com.allarel.inventory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A network adapter (Win32_NetworkAdapter) with its configuration
 * (Win32_NetworkAdapterConfiguration, matched by index) and its addresses.
 */
public class NetworkAdapter extends Component
{
	private int _index;

	private String _mac;

	private String _dnsDomain;

	private String _dnsHostname;

	private boolean _dhcpEnabled;

	private Date _dhcpLeaseObtained;

	private Date _dhcpLeaseExpires;

	private String _dhcpServer;

	private String _defaultIPGateway;

	private List<IP> _ips = new ArrayList<IP>();

	public NetworkAdapter()
	{
	}

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int index)
	{
		_index = index;
	}

	public String getMac()
	{
		return _mac;
	}

	public void setMac(String mac)
	{
		_mac = mac;
	}

	public String getDnsDomain()
	{
		return _dnsDomain;
	}

	public void setDnsDomain(String dnsDomain)
	{
		_dnsDomain = dnsDomain;
	}

	public String getDnsHostname()
	{
		return _dnsHostname;
	}

	public void setDnsHostname(String dnsHostname)
	{
		_dnsHostname = dnsHostname;
	}

	public boolean isDhcpEnabled()
	{
		return _dhcpEnabled;
	}

	public void setDhcpEnabled(boolean dhcpEnabled)
	{
		_dhcpEnabled = dhcpEnabled;
	}

	public Date getDhcpLeaseObtained()
	{
		return _dhcpLeaseObtained;
	}

	public void setDhcpLeaseObtained(Date dhcpLeaseObtained)
	{
		_dhcpLeaseObtained = dhcpLeaseObtained;
	}

	public Date getDhcpLeaseExpires()
	{
		return _dhcpLeaseExpires;
	}

	public void setDhcpLeaseExpires(Date dhcpLeaseExpires)
	{
		_dhcpLeaseExpires = dhcpLeaseExpires;
	}

	public String getDhcpServer()
	{
		return _dhcpServer;
	}

	public void setDhcpServer(String dhcpServer)
	{
		_dhcpServer = dhcpServer;
	}

	public String getDefaultIPGateway()
	{
		return _defaultIPGateway;
	}

	public void setDefaultIPGateway(String defaultIPGateway)
	{
		_defaultIPGateway = defaultIPGateway;
	}

	public List<IP> getIps()
	{
		return _ips;
	}

	public void setIps(List<IP> ips)
	{
		_ips = ips;
	}

	/**
	 * Takes the comma-separated IPAddress list of the adapter configuration: one IP per address,
	 * replacing those held. Masks already set are kept in order.
	 */
	public void setIpAddresses(String addresses)
	{
		String[] values = split(addresses);
		List<IP> ips = new ArrayList<IP>();
		for (int i = 0; i < values.length; i++)
		{
			IP ip = new IP();
			ip.setIp(values[i]);
			if (i < _ips.size())
			{
				ip.setMask(_ips.get(i).getMask());
			}
			ips.add(ip);
		}
		_ips = ips;
	}

	/**
	 * Takes the comma-separated IPSubnet list of the adapter configuration: the n-th mask goes to
	 * the n-th address.
	 */
	public void setIpSubnets(String subnets)
	{
		String[] values = split(subnets);
		for (int i = 0; i < values.length; i++)
		{
			if (i >= _ips.size())
			{
				_ips.add(new IP());
			}
			_ips.get(i).setMask(values[i]);
		}
	}

	private static String[] split(String list)
	{
		List<String> values = new ArrayList<String>();
		for (String s : list.split(","))
		{
			s = s.trim();
			if (s.length() > 0)
			{
				values.add(s);
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
