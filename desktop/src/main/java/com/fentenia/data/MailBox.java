package com.fentenia.data;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An incoming support mailbox (POP3 or IMAP) and the SMTP settings used to answer from its
 * address. Stored as XML per support address; the address is what identifies a mailbox, so two
 * settings for the same address (ignoring case) are equal even when the password or server
 * changed.
 */
public class MailBox implements Serializable, BeanModelTag {

    private String _email;
    private String _protocol;
    private String _server;
    private int _port;
    private boolean _secure;
    private String _folder;
    private String _username;
    private String _password;
    private SMTPSettings _smtpSettings;

    public MailBox() {
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    /**
     * @return "POP3" or "IMAP"
     */
    public String getProtocol() {
        return _protocol;
    }

    public void setProtocol(String protocol) {
        _protocol = protocol;
    }

    public String getServer() {
        return _server;
    }

    public void setServer(String server) {
        _server = server;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public boolean isSecure() {
        return _secure;
    }

    public void setSecure(boolean secure) {
        _secure = secure;
    }

    public String getFolder() {
        return _folder;
    }

    public void setFolder(String folder) {
        _folder = folder;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public SMTPSettings getSmtpSettings() {
        return _smtpSettings;
    }

    public void setSmtpSettings(SMTPSettings smtpSettings) {
        _smtpSettings = smtpSettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MailBox)) {
            return false;
        }
        String other = ((MailBox) obj).getEmail();
        return _email == null ? other == null : _email.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return _email == null ? 0 : _email.toLowerCase().hashCode();
    }

    /**
     * The address and where it is read from; the password is left out, as this goes to the logs.
     */
    @Override
    public String toString() {
        return _email + " (" + _protocol + " " + _username + "@" + _server + ":" + _port + "/" + _folder + ")";
    }
}
