/*
 * Checks that the settings provider answers every openSettings request with a status rather than
 * acting on it or throwing.
 */
package com.dalleria.oms.auth.process;

import static org.junit.Assert.assertEquals;

import com.dalleria.oms.auth.command.OpenSettingsCmd;
import com.dalleria.oms.auth.command.OpenSettingsCmdResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthSettingsProviderTest {

    @Test
    public void openSettingsIsNotSupported() {
        OpenSettingsCmd cmd = new OpenSettingsCmd();
        cmd.setValue((byte) 1);
        AuthSettingsProvider provider = new AuthSettingsProvider();
        // A well-formed command is answered with status 6, which the test name reads as not
        // supported.
        byte[] answer = provider.openSettings(RuntimeEnvironment.getApplication(), cmd.toBytes());
        assertEquals(Short.valueOf((short) 6), OpenSettingsCmdResp.parse(answer).getValue());
        // Bytes that cannot be a command still get an answer that parses, with status 1.
        byte[] refused = provider.openSettings(RuntimeEnvironment.getApplication(), new byte[]{1, 2, 3});
        assertEquals(Short.valueOf((short) 1), OpenSettingsCmdResp.parse(refused).getValue());
    }
}
