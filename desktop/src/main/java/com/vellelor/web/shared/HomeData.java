/*
 * Carries the values a home page is built from as one serializable object: login state, a role
 * code, header branding, customer and user names, locale, edition flags, the HomeConfig switches,
 * a logout URL, a URL tail and an SSL flag. Each field has a plain setter and getter with no
 * validation. The exception is role, which has no getter and is read only through the isRoot,
 * isAdmin, isAgent and isEnd tests. A fresh instance is not logged in, has role -1 and customerId
 * -1, and every object field is null.
 */
package com.vellelor.web.shared;

import java.io.Serializable;

public class HomeData implements Serializable {
    
    private boolean login = false;
    /**
     * -1 matches none of the codes 0 to 3 listed below, so all four role tests return false until
     * setRole is called.
     */
    private int role = -1;
    
    //role values:
    //  Root = 0;
    //  Admin = 1;
    //  Agent= 2;
    //  End = 3;
    
    private String logo;
    private String headerBackgroundColor;
    private String headerTextColor;
    /**
     * Stays -1 until setCustomerId supplies a value.
     */
    private long customerId = -1;
    
    private boolean binding = false;
    
    //locale language like en_US zh_CN
    private String language;
    private String user;
    private String customer;
    
    /**
     * Read and written through getUrlTail and setUrlTail, and stored exactly as given.
     */
    private String _urlTail;
    
    private boolean msp = false;
    private String title;
    
    private boolean hostEdition = false;
    
    /**
     * Starts null, unlike the parts inside HomeConfig, so getHomeConfig returns null until
     * setHomeConfig is called.
     */
    private HomeConfig homeConfig;
    
    private String logoutURL;

    // for web session ssl
    private boolean _isSslEnabled;

    public void setLogin(boolean login) {
        this.login = login;
    }
    
    public boolean isLogin() {
        return this.login;
    }
    
    /**
     * Stores any int without a range check. A value outside 0 to 3, for example 7, leaves all four
     * role tests false.
     */
    public void setRole(int role) {
        this.role = role;
    }
    
    /**
     * Each role test compares the stored code with one value from the list above. At most one test
     * is true at a time, and none is true for -1.
     */
    public boolean isRoot() {
        return this.role == 0;
    }
    
    public boolean isAdmin() {
        return this.role == 1;
    }
    
    public boolean isAgent() {
        return this.role == 2;
    }
    
    public boolean isEnd() {
        return this.role == 3;
    }
    
    public void setLogo(String logo) {
        this.logo = logo;
    }
    
    public String getLogo() {
        return this.logo;
    }
    
    public void setHeaderBackgroundColor(String backgroundColor) {
        this.headerBackgroundColor = backgroundColor;
    }
    
    public String getHeaderBackgroundColor() {
        return this.headerBackgroundColor;
    }
    
    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }
    
    public String getHeaderTextColor() {
        return this.headerTextColor;
    }
    
    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }
    
    public long getCustomerId() {
        return this.customerId;
    }
    
    public void setBinding(boolean binding) {
        this.binding = binding;
    }
    
    public boolean isBinding() {
        return this.binding;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
    
    public String getLanguage() {
        return this.language;
    }

    public void setUser(String user) {
        this.user = user;
    }
    
    public String getUser() {
        return this.user;
    }
    
    public void setCustomer(String customer) {
        this.customer = customer;
    }
    
    public String getCustomer() {
        return this.customer;
    }
    
    public void setMsp(boolean msp) {
        this.msp = msp;
    }
    
    public boolean isMsp() {
        return this.msp;
    }
 
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return title;
    }

    public void setHostEdition(boolean hostEdition) {
        this.hostEdition = hostEdition;
    }
    
    public boolean isHostEdition() {
        return this.hostEdition;
    }

    public void setHomeConfig(HomeConfig config) {
        this.homeConfig = config;
    }
    
    public HomeConfig getHomeConfig() {
        return this.homeConfig;
    }
    
    public void setLogoutURL(String url) {
        this.logoutURL = url;
    }
    
    public String getLogoutURL() {
        return this.logoutURL;
    }

    public String getUrlTail() {
        return _urlTail;
    }

    public void setUrlTail(String urlTail) {
        this._urlTail = urlTail;
    }

    /**
     * Returns false unless setSslEnabled(true) has been called, because the field has no
     * initializer and defaults to false.
     */
    public boolean isSslEnabled() {
        return _isSslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this._isSslEnabled = sslEnabled;
    }

}
