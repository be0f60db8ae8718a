/*
 * Exercises OPBioAuthKeyManager's records through OPBioSQLiteOpenHandler. Rows are inserted per
 * alias for the user set on OPDataManager, filled by update, read back and removed only when alias
 * and user both match. deleteRecordFields leaves a row whose stored fields differ from the ones
 * given.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.util.Base64;

import com.dalleria.touchen.onepass.biocertmanager.OPBioSQLiteOpenHandler;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OPBioAuthKeyManagerTest {

    /**
     * The private-key bytes are encoded URL-safe, on one line and without '=' padding. The 5 bytes
     * below become 7 characters instead of 8.
     */
    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void keepsFindsAndDeletesRowsByKeyAndUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The user is set before the inserts; deleteRecord later compares against it.
        OPDataManager.setUserName("user1");
        OPBioAuthKeyManager mgr = OPBioAuthKeyManager.getInstance(app);
        mgr.insertRecord("aliasA");
        mgr.insertRecord("aliasB");

        OPBioSQLiteOpenHandler db = new OPBioSQLiteOpenHandler(app);
        // A freshly inserted row reads back as "" and no certificate list exists yet.
        assertEquals("", db.select("aliasA")); // "null" until the key is stored
        assertEquals(null, db.getAllCertificateList());
        byte[] encPriv = {1, 2, 3, 4, 5};
        db.update("aliasA", "ZW5j", "1", "cHVi", "ul", b64(encPriv));

        // getEncPrivateKey reads the row of the current alias, so the alias is set first.
        mgr.setKeyAlias("aliasA");
        assertArrayEquals(encPriv, mgr.getEncPrivateKey());
        assertEquals("ZW5j", db.select("aliasA"));

        // A different user leaves the row in place.
        mgr.deleteRecord("aliasA", "someoneElse");
        assertNotEquals("", db.select("aliasA"));
        mgr.deleteRecord("aliasA", "user1");
        assertEquals("", db.select("aliasA"));
        mgr.setKeyAlias("aliasB");
        // The row still holds its initial values, not these fields, so nothing is deleted and
        // db.delete below removes exactly one row.
        mgr.deleteRecordFields("aliasB", "1", "cHVi", "ul"); // fields differ from the row's "null"s: kept
        assertEquals(1, db.delete("aliasB"));
        // Release drops the instance so the alias set here does not reach later tests.
        OPBioAuthKeyManager.Release();
    }
}
