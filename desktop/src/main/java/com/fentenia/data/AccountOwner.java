package com.fentenia.data;

import java.io.Serializable;

/**
 * Billing contact of a hosted customer account.
 */
public class AccountOwner implements Serializable {

    private long _customerId = -1;
    private String _email;
    private String _phone;
    private String _country;
    private String _vat;
    private String _address;
    private String _companyName;
    private String _companyUrl;

    public AccountOwner() {
    }

    public long getCustomerId() {
        return _customerId;
    }

    public void setCustomerId(long customerId) {
        _customerId = customerId;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        _phone = phone;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry(String country) {
        _country = country;
    }

    public String getVat() {
        return _vat;
    }

    public void setVat(String vat) {
        _vat = vat;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public String getCompanyName() {
        return _companyName;
    }

    public void setCompanyName(String companyName) {
        _companyName = companyName;
    }

    public String getCompanyUrl() {
        return _companyUrl;
    }

    public void setCompanyUrl(String companyUrl) {
        _companyUrl = companyUrl;
    }

}
