package com.dalleria.touchen.onepass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryControllerTest {

    @After
    public void tearDown() {
        // an AAID that is not built in marks the process as needing another client; undo it
        OPDataManager.setReady(false);
        OPDataManager.setValues(null);
    }

    /** isSupportedDevice's discovery goes through OPClientListActivity to the UAF client and the ASM. */
    @Test
    public void discoveryReachesTheUafClientAndComesBack() throws Exception {
        final List<Message> answers = new ArrayList<>();
        DiscoveryController controller = new DiscoveryController();
        controller.responseHandler = new OPHandler() {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                answers.add(copy);
            }
        };
        // the app's AAID list travels under a hidden key, "" in this build
        Intent intent = new Intent().putExtra("", new String[] { "0000#0000" });

        controller.start(intent, RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, answers.size());
        assertEquals(3500, answers.get(0).what);
        assertTrue(answers.get(0).getData().containsKey("resultCode"));
    }

    /** Without the app's AAID list a discovery result matches nothing and is answered, not dropped. */
    @Test
    public void aResultForARequestWithoutTheListIsAnswered() {
        OPDataManager.setValues(new String[] { "0000#0000" });
        DiscoveryController controller = new DiscoveryController();
        controller.start(new Intent(), RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        data.putInt("resultCode", Activity.RESULT_OK);
        data.putString("UAFIntentType", "DISCOVER_RESULT");
        data.putString("discoveryData", "{\"availableAuthenticators\":[{\"aaid\":\"0000#0000\"}]}");
        Message result = new Message();
        result.what = 3500;
        result.setData(data);

        controller.responseHandler.handleMessage(result);
        // the answer went out: sendResponse clears the list that was kept for the request
        assertNull(OPDataManager.getValues());
    }
}
