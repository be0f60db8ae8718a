/*
 * Runs ChallengeDataBuilder.buildCommands under Robolectric, with a keystore provider installed
 * once for the class. Each test feeds it an InfoJob whose append-job list is parsed from JSON
 * text. A revokeCert-then-none list is expected to end in an AssertionError caused by
 * UnsupportedEncodingException. An issueCert list is expected to fail with OPException 6075 only
 * after a key pair exists and the bio key alias has been set to that pair's public-key hash.
 */
package com.dalleria.touchen.onepass.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalleria.common.error.OPException;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.UnsupportedEncodingException;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ChallengeDataBuilderTest {

    @BeforeClass
    public static void installKeystore() {
        // Key operations in the builder need this provider registered before the first test runs.
        AndroidKeyStoreProvider.install();
    }

    /**
     * appendJobs must be valid JSON array text; new JSONArray throws otherwise.
     */
    private static InfoJob job(String appendJobs) throws Exception {
        InfoJob job = new InfoJob();
        job.setAppendJobList(new JSONArray(appendJobs));
        return job;
    }

    @Test
    public void commandsStopAtTheHiddenCharsetOfTheBase64Text() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ChallengeDataBuilder.buildCommands(
                    job("[{\"job\":\"revokeCert\",\"certInfo\":[{\"issueType\":\"\"}]},{\"job\":\"none\"}]"), app, null);
            // An AssertionError from fail has no cause, so the check in the catch rejects it.
            fail();
        } catch (AssertionError e) {
            // CustomCmdsContext.toJSONB64 -> Base64Core.encodeToString, whose charset name is hidden
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
    }

    @Test
    public void issueCertMakesTheKeyPairAndStopsAtTheHiddenKeystoreCipher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A checked OPException here, not an AssertionError, is what separates this path from
            // the revokeCert one.
            ChallengeDataBuilder.buildCommands(job("[{\"job\":\"issueCert\",\"issueInfo\":{\"issueType\":\"\"}}]"), app, null);
            fail();
        } catch (OPException e) {
            assertEquals(6075, e.getCode());
        }
        // Read after the failure to show the key pair was made before the step that threw.
        String hash = OPCertManagerHelper.getInstance("", app).getPublicKeyHASH();
        assertNotNull(hash);
        // the token key is registered under the public key hash before the keystore encryption stops it
        assertEquals(hash, OPBioAuthKeyManager.getInstance(app).getKeyAlias());
        // Releasing keeps this alias in the instance from getInstance out of later tests.
        OPBioAuthKeyManager.Release();
    }
}
