/*
 * Wraps a Deployment so GXT can treat it as a bean model, turning its numeric type and status
 * codes into localized labels and joining per-agent error messages into HTML. Every getter reads
 * the wrapped Deployment when it is called, so the model shows later changes to that object rather
 * than a copy taken at construction. The restriction labels are static finals read from AppGlobal
 * constants during class initialization, so those constants must be available before DeployModel
 * is first used.
 */
package com.allarel.web.client.task;

import com.allarel.task.Deployment;
import com.allarel.task.Task4Agent;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Date;
import java.util.List;

public class DeployModel implements BeanModelTag
{
    /**
     * Evaluated once, during static initialization; if AppGlobal.getConstants() throws here, class
     * initialization fails.
     */
    public final static String PROGRAME_RESTRICTION = (AppGlobal.getConstants().software_restrictions());
    public final static String REGISTRY_RESTRICTION = (AppGlobal.getConstants().registry_restrictions());
    public final static String USB_RESTRICTION = (AppGlobal.getConstants().usb_restrictions());
    public final static String CDROM_RESTRICTION = (AppGlobal.getConstants().cd_rom_restriction());
    public final static String FLOPPY_RESTRICTION = (AppGlobal.getConstants().floppy_restrictions());

    /**
     * Property keys; each one equals the bean property name of a getter below (deployName from
     * getDeployName, status from getStatus, and so on), so columns bound by these keys find the
     * values.
     */
    public final static String DEPLOY_NAME = "deployName"; //$NON-NLS-1$ 
    public final static String STATUS = "status"; //$NON-NLS-1$ 
    public final static String OWNER = "owner"; //$NON-NLS-1$
    public final static String LAST_MODIFIED = "lastModified"; //$NON-NLS-1$

    protected Deployment _deployment;

    public DeployModel(Deployment deployment)
    {
        _deployment = deployment;
    }

    public String getDeployName()
    {
        return _deployment.getName();
    }

    public long getDeploymentID()
    {
        return _deployment.getId();
    }

    public String getOwner()
    {
        return _deployment.getOwner();
    }

    public Date getLastModified()
    {
        return _deployment.getLastModified();
    }

    public Deployment getDeployment()
    {
        return _deployment;
    }

    public String getStatus()
    {
        return getStatus(_deployment.getStatus());
    }

    /**
     * Only type codes 4, 6, 7, 8 and 9 have labels; for example, type 7 gives the USB label, and
     * any other code gives an empty string rather than an unknown label.
     */
    public String getType()
    {
        switch (_deployment.getType())
        {
            case 4:
                return PROGRAME_RESTRICTION;
            case 6:
                return REGISTRY_RESTRICTION;
            case 7:
                return USB_RESTRICTION;
            case 8:
                return CDROM_RESTRICTION;
            case 9:
                return FLOPPY_RESTRICTION;
        }

        return "";
    }

    /**
     * Static, so other views can label a raw status code without building a model. Codes 1 and 5
     * both read as in progress, and code 4 falls to unknown along with anything outside 0 to 6.
     */
    public static String getStatus(int item)
    {
        switch (item)
        {
            case 0:
                return AppGlobal.getConstants().ready();
            case 1:
                return AppGlobal.getConstants().in_progress();
            case 2:
                return AppGlobal.getConstants().failed();
            case 3:
                return AppGlobal.getConstants().okay();
            case 5:
                return AppGlobal.getConstants().in_progress();
            case 6:
                return AppGlobal.getConstants().executed();

        }
        return AppGlobal.getConstants().unknown();
    }

    /**
     * Builds one HTML line per agent status entry: the escaped agent name in bold, a colon, then
     * the escaped message with newlines turned into <br/>. Escaping runs before the replacement,
     * so the inserted <br/> tags stay markup. For example, agent A with message x\ny yields
     * <b>A:</b>x<br/>y<br/>. An empty status list gives an empty string.
     */
    public String getErrorMessage()
    {
        StringBuilder sb = new StringBuilder();
        List<Task4Agent> taskStatus = _deployment.getTasksStatus();
        String errorMessage;
        for (Task4Agent task4Agent : taskStatus)
        {
            errorMessage = task4Agent.getErrorMessage() == null ? null : escapeHtml(task4Agent
                .getErrorMessage()).replaceAll("\n", "<br/>");
            sb.append("<b>").append(escapeHtml(task4Agent.getAgentName())).append(":</b>").append(errorMessage)
                .append("<br/>");
        }

        return sb.toString();
    }

    /**
     * Returns null for null input instead of passing it to SafeHtmlUtils.htmlEscape.
     */
    private static String escapeHtml(String text)
    {
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }
}
