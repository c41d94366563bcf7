package com.fentenia.data;

import java.io.Serializable;

/**
 * Known settings of a mail provider (for example a public webmail service): its SMTP, POP3 and
 * IMAP servers, offered to fill in the mailbox forms.
 */
public class MailConfig implements Serializable {

    /**
     * One server of the provider.
     */
    public static class Mail implements Serializable {

        private String _name;
        private String _server;
        private int _port;
        private boolean _secure;

        public Mail() {
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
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
    }

    private String _name;
    private Mail _smtp;
    private Mail _pop;
    private Mail _imap;

    public MailConfig() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Mail getSmtp() {
        return _smtp;
    }

    public void setSmtp(Mail smtp) {
        _smtp = smtp;
    }

    public Mail getPop() {
        return _pop;
    }

    public void setPop(Mail pop) {
        _pop = pop;
    }

    public Mail getImap() {
        return _imap;
    }

    public void setImap(Mail imap) {
        _imap = imap;
    }
}
