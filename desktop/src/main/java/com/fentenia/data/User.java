/*
 * Extends the common user with desktop data: register date, groups, reply emails, organizations,
 * photo, plain password, remote IP, rate and a super flag. XStream writes it as "user" and leaves
 * out the reply emails. A user's identity is its id plus its name, and both equals and hashCode
 * use that pair. Shared instances with negative ids, such as SYSTEM and RULE, stand for actors
 * that are not real accounts; each gets its id and name once, in the static block.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("user")
public class User extends com.common.client.data.User
{
    @XStreamAlias("register-date")
    private Date                 _registerDate;

    @XStreamAlias("groups")
    private List<Group> _groups;

    @XStreamOmitField
    private List<ReplyEmail>    _replyEmails;
    
    @XStreamAlias("organization")
    private List<Organization>          _organizations;

    private String              _photo;
    
    private String _plainPassword;
    
    private String _remoteIP;

    private float _rate = 0;
    /**
     * Text form of _rate, kept in step only by setRate; it is "" until setRate runs, even though
     * _rate starts at 0.
     */
    private String _srate = "";
    
    private boolean _super;
    
    public User(){}

    public void setPhoto(String photo)
    {
        _photo = photo;
    }
    
    public String getPhoto()
    {
        return _photo;
    }
    
    public void setRegisterDate(Date date)
    {
        _registerDate = date;
    }
    
    public Date getRegisterDate()
    {
        return _registerDate;
    }
    
    public void setGroups(List<Group> groups)
    {
        _groups = groups;
    }
    
    public List<Group> getGroups()
    {
        return _groups;
    }

    public void setReplyEmails(List<ReplyEmail> emails)
    {
        _replyEmails = emails;
    }
    
    public List<ReplyEmail> getReplyEmails()
    {
        return _replyEmails;
    }
        
    public float getRate(){
    	return _rate;
    }

    public void setRate(float rate){
    	_rate = rate;
    	// For example, setRate(2.5f) stores "2.5" and setRate(3) stores "3.0".
    	_srate = String.valueOf(_rate);
    }

    public String getRateStr(){
    	return _srate;
    }
    
    public void setOrganizations(List<Organization> organization)
    {
        _organizations = organization;
    }

    public void setOrganizations(ArrayList<Organization> organization) 
    {
        _organizations = organization;   
    }
    
    public List<Organization> getOrganizations()
    {
        return _organizations;
    }
    
    public boolean inOrganization(Organization org)
    {
        // Returns false when no organization list is set; otherwise membership is decided through
        // Organization.equals.
        return (_organizations != null && _organizations.contains(org));
    }

    public void setPlainPassword(String plainPassword)
    {
        _plainPassword = plainPassword;
    }
    
    public String getPlainPassword()
    {
        return _plainPassword;
    }
    
    public void setRemoteIP(String ip)
    {
        _remoteIP = ip;
    }
    
    public String getRemoteIP()
    {
        return _remoteIP;
    }
    
    public void setSuper(boolean isSuper)
    {
        _super = isSuper;
    }
    
    public boolean isSuper()
    {
        return _super;
    }

    public String toString()
    {
        return getName();
    }

    public int hashCode()
    {
        // Concatenates the id and name into one string and hashes that, so id 7 with name "ann"
        // hashes as "7ann"; users that are equal therefore hash alike.
        String idName = String.valueOf(getId() + getName());
        
        return idName.hashCode();
    }
    public boolean equals(Object obj)
    {
        if(obj == null || (!(obj instanceof User)))
            return false;
        
        // Both the id and the name must match; the other user's name must not be null here.
        return (((User)obj).getId() == getId() && ((User)obj).getName().equals(getName()));
    }
    
    /**
     * Reserved ids for the pseudo-users below, each paired with one instance in the static block;
     * SUPER's id sits well apart from the rest.
     */
    public static final long SYSTEM_ID = -100;
    public static final long RULE_ID = -101;
    public static final long REQUEST_ID = -102;
    public static final long ASSIGNEE_ID = -103;
    public static final long EMAIL_ID = -104;
    public static final long SUPER_ID = -10000;
    public static final User SYSTEM = new User();
    public static final User RULE = new User();
    public static final User EMAIL = new User();
    public static final User SUPER = new User();
    public static final User REQUESTER = new User();
    public static final User ASSIGNEE = new User();
    
    static
    {
        SYSTEM.setId(SYSTEM_ID);
        SYSTEM.setName("system");
        
        RULE.setId(RULE_ID);
        RULE.setName("rule");
        
        EMAIL.setId(EMAIL_ID);
        EMAIL.setName("email");
        
        SUPER.setId(SUPER_ID);
        SUPER.setName("super");
        
        REQUESTER.setId(REQUEST_ID);
        REQUESTER.setName("[requester]");
        
        ASSIGNEE.setId(ASSIGNEE_ID);
        ASSIGNEE.setName("[assignee]");
    }
}
