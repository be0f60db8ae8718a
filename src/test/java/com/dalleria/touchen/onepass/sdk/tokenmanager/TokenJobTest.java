/*
 * Robolectric tests of the token store, run against an AndroidKeyStore provider that is installed
 * once for the class. checkToken is expected to return a fixed error code. saveKeyMaterial is
 * expected to throw an OPException with a fixed code. Even after that throw, the keystore must
 * hold an RSA key under the alias and the account id must be recorded. The last test turns on
 * writable logging around storeTokenRecord and checks that no log line contains the token value
 * passed in.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.touchen.onepass.sdk.OnePassManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class TokenJobTest {

    /**
     * Runs once before every test, so KeyStore.getInstance("AndroidKeyStore") and the managers
     * below can resolve that keystore type.
     */
    @BeforeClass
    public static void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void checkTokenStopsAtTheHiddenTableSql() {
        // TokenDbHelper's CREATE TABLE text is hidden: the token DB cannot be opened
        assertEquals(6039, new OnePassManager(RuntimeEnvironment.getApplication()).checkToken("account1"));
    }

    @Test
    public void keyMaterialMakesTheKeystoreKeyAndStopsAtTheHiddenCipher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            new AuthKeyManager(app).saveKeyMaterial("account1", "token".getBytes("UTF-8"));
            fail();
        } catch (OPException e) {
            assertEquals(6075, e.getCode()); // RSA encryption with the keystore key: transformation hidden
        }
        // A separate keystore instance, loaded with a null parameter, shows the key created during
        // the failed save is still there.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(ks.containsAlias("onepassalias"));
        RSAPublicKey key = new OPKeyStoreHandler(app).getPublicKey2();
        // The public key read back through OPKeyStoreHandler must be a 2048-bit RSA key.
        assertEquals(2048, key.getModulus().bitLength());
        // The static account id reads back as the one passed to saveKeyMaterial.
        assertEquals("account1", AuthKeyManager.getAccountId());
    }

    @Test
    public void storingATokenLeavesItOutOfTheLog() {
        // Logging is switched on so the call writes lines to inspect; the finally block switches
        // it off again even if the call throws.
        OPLoggerManager.SetIsWritableLog(true);
        try {
            new AuthKeyManager(RuntimeEnvironment.getApplication()).storeTokenRecord("account1", "alg", "ref", "token-secret", "zone");
        } catch (RuntimeException e) {
            // the token table's SQL is hidden
        } finally {
            OPLoggerManager.SetIsWritableLog(false);
        }
        // A non-empty log makes sure the loop below checks real output instead of passing with
        // nothing to look at.
        assertFalse(ShadowLog.getLogs().isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log line itself is the assertion message, so a failure shows which line held the
            // token.
            assertFalse(item.msg, item.msg.contains("token-secret"));
        }
    }
}
