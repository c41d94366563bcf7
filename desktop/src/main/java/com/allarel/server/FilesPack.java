/*
 * Collects uploaded file items for one call id, keyed by request parameter name.
 */
package com.allarel.server;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class FilesPack
{
    private Map<String, FileItem> fileItems = new Hashtable<String, FileItem>();
    private String callID;

    public FilesPack(String callID)
    {
        this.callID = callID;
    }

    /**
     * Removes the item as it returns it, so a second call with the same name returns null, and
     * isEmpty turns true once every item has been taken.
     */
    public FileItem getFileItem(String paramName)
    {
        return this.fileItems.remove(paramName);
    }

    public void addFileItem(String paramName, FileItem fileItem)
    {
        this.fileItems.put(paramName, fileItem);
    }

    public String getCallID()
    {
        return this.callID;
    }

    public boolean isEmpty()
    {
        return this.fileItems.isEmpty();
    }
}
