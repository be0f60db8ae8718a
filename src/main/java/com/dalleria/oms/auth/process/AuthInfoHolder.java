/*
 * Holds an array of KeyEntry and an array of UserNameKeyHandle alongside the SignHandler given at
 * construction, and renders both arrays for logging.
 */
package com.dalleria.oms.auth.process;

import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.utility.KeyEntry;
import com.dalleria.oms.auth.utility.crypto.SocketTransport;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.util.Arrays;

class AuthInfoHolder {
    /**
     * Both arrays stay null until a setter runs. Getters and setters pass the same array
     * reference, so changes made on either side are shared.
     */
    private KeyEntry[] records;
    private UserNameKeyHandle[] configs;
    final SignHandler owner;

    AuthInfoHolder(SignHandler signHandler) {
        owner = signHandler;
    }

    public KeyEntry[] getRecords() {
        return records;
    }

    @Override
    public String toString() {
        return SocketTransport.decode("")+Arrays.toString(records)+TlvParser.xorDecode("")+Arrays.toString(configs)+SocketTransport.decode("");
    }

    public UserNameKeyHandle[] getConfigs() {
        return configs;
    }

    public void setRecords(KeyEntry[] records) {
        this.records = records;
    }

    public void setConfigs(UserNameKeyHandle[] configs) {
        this.configs = configs;
    }
}
