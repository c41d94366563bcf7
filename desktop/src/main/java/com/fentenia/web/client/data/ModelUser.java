/*
 * Wraps a User for GXT lists and grids, turning nullable fields into display strings. Most text
 * getters return "" for null, and getLastLogin returns "-". Lists of emails, groups and
 * organizations are joined into single strings. Role codes and dates go through AppGlobal for
 * localized text. Ordering is delegated to User.compareTo.
 */
package com.fentenia.web.client.data;

import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;
import java.util.List;

public class ModelUser implements Serializable, BeanModelTag , Comparable
{
	private User _user;

	public void setUser(User user)
	{
		_user = user;
	}

	public User getUser()
	{
		return _user;
	}

	public String getDisplayName()
	{
		return _user.getDisplayName() == null ? "" : _user.getDisplayName();
	}

	public String getName()
	{
		String displayName = _user.getDisplayName();
		// A blank or null display name falls back to the user name. Otherwise both are shown, so
		// display name "Help Desk" with user name "hd" gives "Help Desk(hd)".
		return (displayName == null || displayName.trim().length() == 0) ? getUserName() : (displayName + "(" + getUserName() + ")");
	}

	public String getUserName()
	{
		return _user.getName();
	}

	public String getEmail()
	{
		return (_user.getPrimaryEmail() == null || _user.getPrimaryEmail().getEmail() == null) ? "" : _user.getPrimaryEmail().getEmail();
	}

	public String getEmails()
	{
		String emails = "";
		if(_user.getEmails() != null && _user.getEmails().size() > 0)
		{
			for(UserEmail email : _user.getEmails())
			{
				emails += email.getEmail() + ",";
			}
			// Drops the trailing comma left by the loop, so addresses a@x and b@y give "a@x,b@y".
			// This only runs when the list is non-empty.
			emails = emails.substring(0, emails.length() - 1);
		}
		return emails;
	}

	public String getLanguage()
	{
		return _user.getLanguage();
	}
	public String getPhone()
	{
		return (_user.getPhone() == null) ? "" : _user.getPhone();
	}
	public String getRole()
	{
		// Each known role constant maps to its localized label, and any other value gives the
		// unknown text.
		switch (_user.getRole())
		{
			case User.ROLE_ROOT: return AppGlobal.getAppConstants().txtRoot();
			case User.ROLE_ADMIN: return AppGlobal.getAppConstants().txtAdmin();
			case User.ROLE_TECHNICIAN: return AppGlobal.getAppConstants().labelTechnician();
			case User.ROLE_ENDUSER: return AppGlobal.getAppConstants().txtEndUser();
			default: return AppGlobal.getAppConstants().unknown();				
		}
	}
	public boolean getValidated()
	{
		return _user.isValidated();
	}
	public String getRegisterDate()
	{
		if(_user.getRegisterDate() == null)
		{
			return "";
		}
		return AppGlobal.formatDate(_user.getRegisterDate(), AppGlobal.DateFormat.YMD);
	}
	public String getGroups()
	{
		List<Group> groups = _user.getGroups();
		if(groups == null || groups.size() == 0)
		{
			return "";
		}
		else
		{
			String strGroups = "";
			int n = groups.size();
			// Adds ", " between names but not after the last one, so groups A and B give "A, B".
			for(int i = 0 ; i < n ; i++)
			{
				strGroups += groups.get(i).getName();
				if( i < n - 1) {strGroups += ", ";}
			}
			return strGroups;
		}
	}
	public String getOrganizations()
	{
		List<Organization> organizations = _user.getOrganizations();
		if(organizations == null || organizations.size() == 0)
		{
			return "";
		}
		else
		{
			String strOrganizations = "";
			int n = organizations.size();
			for(int i = 0 ; i < n ; i++)
			{
				strOrganizations += organizations.get(i).getName();
				if( i < n - 1) {strOrganizations += ", ";}
			}
			return strOrganizations;
		}
	}
	public String getAddress()
	{
		return (_user.getAddress() == null) ? "" : _user.getAddress();
	}
	public String getPostCode()
	{
		return (_user.getPostCode() == null) ? "" : _user.getPostCode();
	}
	public String getPostLocalCode()
	{
		return (_user.getPostLocalCode() == null) ? "" : _user.getPostLocalCode();
	}
	public String getPostCode2()
	{
		String p = getPostCode();
		// The hyphen and local code are appended only when a local code exists, so "1000" and
		// "123" give "1000-123", while "1000" alone stays "1000".
		if (getPostLocalCode().length() > 0) p += "-" + getPostLocalCode(); 
		return p;		
	}
	
	public boolean getSuspended() 
	{
		return _user.isSuspended();
	}
	
	
	public String getLastLogin()
	{
		return _user.getLastLogin()==null?"-":AppGlobal.formatDate(_user.getLastLogin(), AppGlobal.DateFormat.YMD);
	}


	@Override
	public int compareTo(Object o)
	{
		// A null argument sorts this user after it. Any non-null argument is cast to ModelUser, so
		// other types throw ClassCastException.
		if(o == null)
		{
			return 1;
		}
		return _user.compareTo(((ModelUser)o)._user);
	}
}
