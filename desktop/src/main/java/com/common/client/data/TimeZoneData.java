/*
 * Serializable time zone description: an id, an integer offset and a JSON string. Equality uses
 * the id alone, so objects with the same id and different offsets compare equal.
 * DEFAULT_TIME_ZONE_DATA is one shared instance with id America/New_York and offset 0, and
 * Customer and User start from it.
 */
package com.common.client.data;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TimeZoneData implements Serializable
{

    private String _id;

    private int _offset;

    private String _json;

    public static final TimeZoneData DEFAULT_TIME_ZONE_DATA;

    
    public TimeZoneData()
    {

    }
    
    public TimeZoneData(String id){
        this._id = id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public String getId()
    {
        return _id;
    }

    public void setOffset(int offset)
    {
        _offset = offset;
    }

    public int getOffset()
    {
        return _offset;
    }

    public void setJson(String json)
    {
        _json = json;
    }

    public String getJson()
    {
        return _json;
    }
    
    public String toString(){
        // Positive offsets print with "+"; zero and negatives print "-" and the magnitude, so
        // offset 0 gives "America/New_York GMT: -0" and -5 gives "GMT: -5".
        return getId() + " GMT: " + (getOffset() > 0 ? "+" + getOffset() : "-" + (-getOffset()));
    }

    static
    {
        DEFAULT_TIME_ZONE_DATA = new TimeZoneData("America/New_York");
    }
    

    /**
     * Hash code consistent with equals: based on the id only.
     */
    public int hashCode()
    {
        if (this.getId() == null)
        {
            return 0;
        }
        else
        {
            return this.getId().hashCode();
        }
    }

    public boolean equals(Object object)
    {
        if (object == null || !(object instanceof TimeZoneData))
        {
            return false;
        }
        else
        {
            TimeZoneData tzd = (TimeZoneData) object;
            // Only the other object's id is null-checked, so two objects with null ids, even the
            // same object, are not equal.
            if (tzd.getId() != null && tzd.getId().equals(this.getId()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

}
