/*
 * Adds no state or behaviour: its one constructor passes keyHandle and appData to TlvEntry's
 * constructor.
 */
package com.dalleria.oms.auth.command;

/**
 * The UserNameAndKeyHandle TLV under the name the sign path uses; the codec is {@link TlvEntry}.
 */
public class UserNameKeyHandle extends TlvEntry {

    public UserNameKeyHandle(byte[] keyHandle, byte[] appData) {
        super(keyHandle, appData);
    }
}
