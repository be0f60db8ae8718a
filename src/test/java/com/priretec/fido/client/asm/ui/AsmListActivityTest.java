/*
 * Builds the intent AsmListActivity expects, carrying the operation type, the appID and a
 * ResultReceiver. The test checks that the three extras share a single key, so each put replaces
 * the one before. It then expects creating the activity to throw NullPointerException.
 */
package com.priretec.fido.client.asm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.ResultReceiver;

import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chooser reads the operation, the appID and the ResultReceiver under hidden keys; with the
 * keys hidden they are one key, so it is left with the receiver and no operation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsmListActivityTest {

    @Test
    public void chooserStopsAtItsHiddenExtraKeys() {
        // The intent is explicit, so Robolectric creates AsmListActivity directly with these
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AsmListActivity.class);
        intent.putExtra(AsmListActivity.uiUAFType, "Reg");
        intent.putExtra(AsmListActivity.uiUAFAppID, "https://rp.example");
        intent.putExtra(SignatureVerifier.decode(""), new ResultReceiver(null));

        // A size of 1 after three puts shows that all three used the same key and only the
        // receiver remains.
        assertEquals(1, intent.getExtras().size());
        try {
            // create runs onCreate, where the missing operation value leads to the expected
            // NullPointerException.
            Robolectric.buildActivity(AsmListActivity.class, intent).create();
            fail("chooser started");
        } catch (NullPointerException e) {
            // the operation read from the shared key is null
        }
    }
}
