/*
 * Turns a text block of blank-line-separated name=value records into a list of PatchItem objects
 * with duplicates dropped. parse splits the text into records with parseApps, then fills a Patch
 * and the PatchItem that wraps it through assignProperties, which uses JavaBeans introspection, a
 * map from bean property names to record keys, and getValue for type conversion. A record whose
 * assignment throws is logged and skipped, so the remaining records still become items.
 */
package com.allarel.server;

import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Patch;
import com.allarel.inventory.PatchItem;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class PatchesParser
{
  
  static Log _logger = LogFactory.getLog(PatchesParser.class);

  public static List<PatchItem> parse(String text)
  { 
    List<Properties> patchesProperties = parseApps(text);
    System.out.println("#############patchesProperties.length:"+patchesProperties.size());
    List<PatchItem> patchItems = new ArrayList<PatchItem>();
    
    // Keys are bean property names and values are record keys; the same map serves both Patch and
    // PatchItem, so any writable property of either with one of these names is filled.
    Map<String, String> java2wmiPropsMap = new HashMap<String, String>();
    java2wmiPropsMap.put("hotfixID", "HotfixID");
    java2wmiPropsMap.put("description", "Description");
    java2wmiPropsMap.put("servicePack", "ServicePack");
    java2wmiPropsMap.put("installDate", "InstallDate");
    
    for(Properties props: patchesProperties)
    {
      try {
      Patch patch = new Patch();
      patch = (Patch)assignProperties(patch, props, java2wmiPropsMap);
      
      // Initialize CustomerPatchInfo
      CustomerPatchInfo info = new CustomerPatchInfo();
      info.setPatch(patch);
      
      PatchItem item = new PatchItem();
      item.setCustomerPatchInfo(info);
      
      item = (PatchItem)assignProperties(item, props, java2wmiPropsMap);
      // Duplicates are found through List.contains, so PatchItem's equals decides them; the first
      // occurrence is kept and each check scans the whole list.
      if(!patchItems.contains(item)) patchItems.add(item);
      } catch (Exception e)
      {
        _logger.error("", e);
      }
    }
    return patchItems;
  }

  /**
   * Splits on "\n" and trims each line, which also strips a trailing "\r"; the key is the text
   * before the first "=", the value everything after it, and a later line with the same key in one
   * record overwrites the earlier one.
   */
  private static List<Properties> parseApps(String text)
  {
    Properties prop = null;
    ArrayList<Properties> ret = new ArrayList<Properties>();
    String line = null;
    while(true)
    {
      int pos = text.indexOf("\n");
      if(pos < 0) break;
      line = text.substring(0, pos).trim();
      if(line.length() == 0) // Empty line as separator
      {
        if(prop != null && prop.size() > 0)
          ret.add(prop);
        prop = null;
      }else
      {
        int epos = line.indexOf("=");
        // Requiring epos > 0 skips lines with no "=" and lines that begin with "=", since those
        // have no key.
        if(epos > 0)
        {
          String name = line.substring(0, epos);
          String value = line.substring(epos + 1);
          if(prop == null) prop = new Properties();
          prop.setProperty(name, value);
        }
      }
      text = text.substring(pos + 1);
    } // End of while
  
    // Flushes the last record when the text does not end with a blank line; blank-only input gives
    // an empty list because prop stays null.
    if(prop != null && prop.size() > 0)
      ret.add(prop);
    
    return ret;
  }
  
  /**
   * For each bean property with a setter, a mapped record key and a non-empty value, converts the
   * string to the setter's parameter type and invokes it on the same object, which is returned; a
   * NumberFormatException from getValue is not a ParseException, so it escapes this method and
   * parse drops the whole record.
   */
  public static InventoryObject assignProperties(InventoryObject object, Map<?, ?> props, Map<String, String> java2wmiPropsMap)
  throws Exception
  {
    BeanInfo bi = Introspector.getBeanInfo(object.getClass());
    PropertyDescriptor[] properties = bi.getPropertyDescriptors();
    for(PropertyDescriptor property: properties)
    {
      Class<?> propertyType = property.getPropertyType();
      if(propertyType == null) continue;
      Method writeMethod = property.getWriteMethod();
      if(writeMethod == null) continue;
      String jname = property.getName();
      String wname = java2wmiPropsMap.get(jname);
      if(wname == null) continue;
      String value = (String)props.get(wname);
      if(value == null || value.length() == 0) continue;
      // The setter's own parameter type drives conversion, so the value matches what invoke
      // expects.
      Class<?> type = writeMethod.getParameterTypes()[0];
      try 
      {
      Object converted = getValue(type, value);
      writeMethod.invoke(object, converted);
      } catch (ParseException e)
      {
        _logger.error("", e);
      }
    }
    return object;
  }
  
  private static Object getValue(Class<?> type, String value)
    throws ParseException
  {
    // Only primitive int, long and boolean are converted; Boolean.valueOf gives true only for
    // "true" in any case, and any type not handled below receives the raw string.
    if(type == int.class) return Integer.valueOf(value);
    else if(type == long.class) return Long.valueOf(value);
    else if(type == boolean.class) return Boolean.valueOf(value);
    else if(type == Date.class)
    {
      // Try "M/dd/yyyy" format first, then the default locale format
      try {
      SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy");
      return format.parse(value);
      }catch(ParseException e)
      {
        try {
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern.
        SimpleDateFormat format = new SimpleDateFormat();
        return format.parse(value);
        }catch(ParseException ex)
        {
          // An unparseable date yields null, and assignProperties then calls the setter with null.
          return null;
        }
      }
    }else
      return value;
  }
}
