package com.fentenia.data;

import java.io.Serializable;

/**
 * Number of tickets of one client (end user).
 */
public class ClientWithTicket implements Serializable {

    private User _client;
    private int _number;

    public ClientWithTicket() {
    }

    public User getClient() {
        return _client;
    }

    public void setClient(User client) {
        _client = client;
    }

    public int getNumber() {
        return _number;
    }

    public void setNumber(int number) {
        _number = number;
    }

}
