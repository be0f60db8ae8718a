/*
 * Checks the facet ID path when the app carries a single short signature: computeFacetId must
 * return null, and resolveFacetId must throw UAFException with code -14, so the two calls fail
 * together.
 */
package com.priretec.fido.client.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.priretec.fido.uaf.exception.UAFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The facet ID comes from the app's signing certificate; the certificate type it reads it with is hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UAFFacetIDTest {

    @Test
    public void facetIdStopsAtTheHiddenCertificateType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the PackageInfo that the shadow package manager
        // serves for this app, so setting its signatures changes what the facet code reads.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }) };

        assertNull(UAFFacetID.computeFacetId(context));
        try {
            // Both trailing arguments are null; the test expects an exception here, not a return
            // value.
            UAFFacetID.resolveFacetId(context, null, null);
            fail("facet ID resolved");
        } catch (UAFException e) {
            assertEquals(-14, e.getErrorCode());
        }
    }
}
