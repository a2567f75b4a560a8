/*
 * Serializable value that holds an account address, a type and a validated flag, set by the
 * constructors and read back through getters.
 */
package com.brivelor.sync;

import java.io.Serializable;

public class KiiAccount implements Serializable {

    private static final long serialVersionUID = -814397811786060471L;

    String _address;

    String _type;

    boolean _validated;

    /**
     * This constructor leaves _validated at false.
     */
    public KiiAccount(String address, String type) {
        _address = address;
        _type = type;

    }

    public KiiAccount(String address, String type, boolean validated) {
        _address = address;
        _type = type;
        _validated = validated;
    }

    public String getAddress() {
        return _address;
    }

    public String getType() {
        return _type;
    }

    public boolean getValidated() {
        return _validated;
    }

    @Override
    public String toString() {
        // Joins the three fields with spaces; a null field prints as "null".
        return "" + _address + " " + _type + " " + _validated;
    }

}
