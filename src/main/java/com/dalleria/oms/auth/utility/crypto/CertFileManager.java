/*
 * Works with certificate storage on the file system: one method removes a directory and its direct
 * entries and reports failure as negative codes, and the other two pass certificate and key bytes
 * to PasswordPolicyChecker for writing.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.command.DeregisterIn;

import java.io.File;

public class CertFileManager {
    /**
     * Returns -301 when the path cannot be listed or the directory itself is not removed. Returns
     * -300 at the first entry that fails to delete, leaving later entries in place, and 0 on
     * success. Entries are not recursed into, so a non-empty subdirectory makes File.delete fail.
     */
    public static int deleteDirectory(String Filename) {
        File C = new File(Filename);
        String[] s_list = null;

        s_list = C.list();
        if (s_list == null) {
            return -301;
        }

        for (int i = 0; i < s_list.length; i++) {
            if (!(new File(Filename + SocketTransport.decode("") + s_list[i])).delete()) {
                return -300;
            }
        }
        if (!C.delete()) {
            return -301;
        }
        return 0;
    }

    public static int saveCertificate(String dir,byte[] certificate, byte[] pkey) throws CryptoException {
        PasswordPolicyChecker frefr = new PasswordPolicyChecker();

        Logger.logBytes(SocketTransport.decode(""), certificate);
        Logger.log(DeregisterIn.decodeXor(""));

        return frefr.writeCertificate(dir, certificate, pkey);
    }

    public static int saveKey(String dir,byte[] pkey) throws CryptoException {
        PasswordPolicyChecker frefr = new PasswordPolicyChecker();

        return frefr.writeKey(dir, pkey);
    }
}
