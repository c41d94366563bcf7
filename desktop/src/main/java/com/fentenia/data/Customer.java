package com.fentenia.data;

import java.util.Date;

/**
 * A help-desk tenant. On top of the common customer it knows its place in an MSP tree (a super
 * customer manages sub customers; superCustomerID is -1 until the super customer is known), its
 * limits (staff count, storage, service deadline) and usage counts.
 */
public class Customer extends com.common.client.data.Customer {

    private boolean _super;
    private boolean _sub;
    private long _superCustomerID = -1;
    /**
     * Display names of the four priorities, "a,b,c,d"; null keeps the built-in names.
     */
    private String _priorityAlias;
    private short _maxStaffCount;
    private long _usedStorage;
    private int _additionalStorage;
    private Date _deadLine;
    private int _numUsers;
    private int _numTickets;

    public Customer() {
    }

    public boolean isSuper() {
        return _super;
    }

    public void setSuper(boolean isSuper) {
        _super = isSuper;
    }

    public boolean isSub() {
        return _sub;
    }

    public void setSub(boolean sub) {
        _sub = sub;
    }

    public long getSuperCustomerID() {
        return _superCustomerID;
    }

    public void setSuperCustomerID(long superCustomerID) {
        _superCustomerID = superCustomerID;
    }

    public String getPriorityAlias() {
        return _priorityAlias;
    }

    public void setPriorityAlias(String priorityAlias) {
        _priorityAlias = priorityAlias;
    }

    public short getMaxStaffCount() {
        return _maxStaffCount;
    }

    public void setMaxStaffCount(short maxStaffCount) {
        _maxStaffCount = maxStaffCount;
    }

    public long getUsedStorage() {
        return _usedStorage;
    }

    public void setUsedStorage(long usedStorage) {
        _usedStorage = usedStorage;
    }

    public int getAdditionalStorage() {
        return _additionalStorage;
    }

    public void setAdditionalStorage(int additionalStorage) {
        _additionalStorage = additionalStorage;
    }

    public Date getDeadLine() {
        return _deadLine;
    }

    public void setDeadLine(Date deadLine) {
        _deadLine = deadLine;
    }

    public int getNumUsers() {
        return _numUsers;
    }

    public void setNumUsers(int numUsers) {
        _numUsers = numUsers;
    }

    public int getNumTickets() {
        return _numTickets;
    }

    public void setNumTickets(int numTickets) {
        _numTickets = numTickets;
    }
}
