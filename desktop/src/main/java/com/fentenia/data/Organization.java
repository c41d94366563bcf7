/*
 * Holds one organization as a serializable record that XStream maps to an organization element,
 * with the customer id left out of the XML. The name is stored lowercased. The domains live in a
 * list of Domain objects that can also be written and read as one comma-separated string through
 * setDomain and getDomain. Equality rests on the id alone.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("organization")
public class Organization implements Serializable
{
	@XStreamAlias("id")
	private long _id = -1;
	/**
	 * Left out of XStream output, so an organization read from XML keeps -1 here until
	 * setCustomerId is called.
	 */
	@XStreamOmitField
	private long _customerId = -1;
	@XStreamAlias("name")
	private String _name;
	@XStreamAlias("description")
	private String _description;
	@XStreamAlias("group")
	private Group _group;
	@XStreamAlias("domains")
	List <Domain> domains;
	@XStreamAlias("public")
	private boolean _shared;

	public void setId(long id)
	{
		_id = id;
	}
	
	public long getId()
	{
		return _id;
	}
	
	public void setCustomerId(long customerId)
	{
		_customerId = customerId;
	}

	public long getCustomerId()
	{
		return _customerId;
	}

	public void setName(String name)
	{
		// The name is kept lowercase, so "Acme" comes back from getName as "acme"; null stays
		// null.
		if (name != null) {
			_name = name.toLowerCase();
		} else {
			_name = null;
		}
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setDescription(String description)
	{
		_description = description;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public void setGroup(Group group)
	{
		_group = group;
	}
	
	public Group getGroup()
	{
		return _group;
	}
	
	/**
	 * Adds to the existing list rather than replacing it: the string is split on commas, each
	 * piece is trimmed, and blank pieces and pieces already in the list (by Domain equals) are
	 * skipped, so "a.com, ,b.com,a.com" adds a.com and b.com once each. A null argument changes
	 * nothing.
	 */
	public void setDomain(String strDomains) {

	    if (strDomains == null) {
	        return;
	    }

	    if (domains == null) {
	        domains = new ArrayList<Domain>();
	    }

        // This local array hides the field of the same name, which is why the loop below reaches
        // the list through this.domains.
        String [] domains = strDomains.split(",");

        for (String domain : domains) {
            Domain d = new Domain();
            domain = domain.trim();
            d.setDomain(domain);
            if (domain.length() > 0 && !this.domains.contains(d)) {
                this.domains.add(d);
            }
        }
    }

	public void setDomains(List<Domain> domains) {
	    this.domains = domains;
    }


	/**
	 * Joins the domains with commas and cuts the trailing comma, so a list of a.com and b.com
	 * gives "a.com,b.com"; a null or empty list gives "".
	 */
	public String getDomain() {

        if (domains == null || domains.size() == 0) {
            return "";
        }

        String s = "";
        for (Domain domain:domains) {
            s += domain.getDomain() + ",";
        }

	    return s.substring(0, s.length()-1);
	}
	
	public List<Domain> getDomains() {
        return domains;
    }


	public void setShared(boolean shared)
	{
		_shared = shared;
	}
	
	public boolean shared()
	{
		return _shared;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj instanceof Organization && ((Organization)obj).getId() == getId();
	}

	@Override
	public String toString()
	{
		return _id + ":" + _name;
	}
}
