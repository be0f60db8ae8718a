// Stand-in for the commercial TransKey secure-keypad library: the cipher that opens the typed data
// the keypad hands back (AES-128/CBC/PKCS5, the 16-byte IV before the data, Base64 text), with the
// secure key the keypad gave out with it.
package com.softsecurity.transkey;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class h_2 {
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final String mName;
    private byte[] mKey;

    public h_2(String name) {
        this.mName = name;
    }

    /** The secure key the keypad gave out with the data. */
    public void a(byte[] key) {
        this.mKey = key == null ? null : key.clone();
    }

    /** Opens {@code cipherText} into {@code out} (which has the typed length); false when it cannot. */
    public boolean a(String cipherText, byte[] out) {
        if (mKey == null || cipherText == null || out == null) {
            return false;
        }
        try {
            byte[] all = Base64.getDecoder().decode(cipherText);
            if (all.length <= 16) {
                return false;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
            byte[] plain = cipher.doFinal(all, 16, all.length - 16);
            if (plain.length != out.length) {
                Arrays.fill(plain, (byte) 0);
                return false;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            Arrays.fill(plain, (byte) 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Seals typed data the way {@link #a(String, byte[])} opens it (used by the keypad). */
    static String seal(byte[] key, byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] all = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
