// Stand-in for a renamed zip library's parameters class: a thin class over
// net.lingala.zip4j.model.ZipParameters (net.lingala.zip4j:zip4j:1.3.3).
package K2;

import net.lingala.zip4j.model.ZipParameters;

public class l_2 extends ZipParameters {
    /** setCompressionMethod */
    public void o(int method) {
        setCompressionMethod(method);
    }

    /** setCompressionLevel */
    public void n(int level) {
        setCompressionLevel(level);
    }

    /** setAesKeyStrength */
    public void m(int strength) {
        setAesKeyStrength(strength);
    }

    /** setEncryptFiles */
    public void p(boolean encrypt) {
        setEncryptFiles(encrypt);
    }

    /** setEncryptionMethod */
    public void q(int method) {
        setEncryptionMethod(method);
    }

    /** setPassword */
    public void s(String password) {
        setPassword(password);
    }
}
