package com.dalleria.touchen.onepass.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.dalleria.common.error.OPException;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AuthKeyManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ChallengeDataBuilderTest {

    @BeforeClass
    public static void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    private static InfoJob job(String appendJobs) throws Exception {
        InfoJob job = new InfoJob();
        job.setAppendJobList(new JSONArray(appendJobs));
        return job;
    }

    @Test
    public void buildsOneCustomCommandPerAppendJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthKeyManager.setAccount("account1", 1);
        OPDataManager.setMessage(app.getPackageName());

        String b64 = ChallengeDataBuilder.buildCommands(
                job("[{\"job\":\"tokenSelect\"},{\"job\":\"revokeCert\",\"certInfo\":[{\"issueType\":\"\"}]},{\"job\":\"none\"}]"),
                app, null);

        JSONArray cmds = new JSONObject(new String(Base64.decode(b64, Base64.URL_SAFE))).getJSONArray("customCmds");
        assertEquals(2, cmds.length());
        assertEquals("tokenSelect", cmds.getJSONObject(0).getString("command"));
        assertEquals("account1", cmds.getJSONObject(0).getString("tokenSN"));
        assertEquals(app.getPackageName(), cmds.getJSONObject(0).getString("packageNm"));
        assertEquals("revokeCert", cmds.getJSONObject(1).getString("command"));
    }

    @Test
    public void issueCertMakesTheKeyPairAndStopsAtTheHiddenKeystoreCipher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ChallengeDataBuilder.buildCommands(job("[{\"job\":\"issueCert\",\"issueInfo\":{\"issueType\":\"\"}}]"), app, null);
            fail();
        } catch (OPException e) {
            assertEquals(6075, e.getCode());
        }
        String hash = OPCertManagerHelper.getInstance("", app).getPublicKeyHASH();
        assertNotNull(hash);
        // the token key is registered under the public key hash before the keystore encryption stops it
        assertEquals(hash, OPBioAuthKeyManager.getInstance(app).getKeyAlias());
        OPBioAuthKeyManager.Release();
    }
}
