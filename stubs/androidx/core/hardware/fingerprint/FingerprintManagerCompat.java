// Stand-in for androidx.core's FingerprintManagerCompat (Google's repository only): one-liners over the
// platform FingerprintManager.
package androidx.core.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintManagerCompat {
    private final FingerprintManager mManager;

    private FingerprintManagerCompat(Context context) {
        // getSystemService(Class) needs API 23; androidx instead reports no hardware on older
        // releases.
        mManager = context.getSystemService(FingerprintManager.class);
    }

    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context);
    }

    public boolean hasEnrolledFingerprints() {
        return mManager != null && mManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mManager != null && mManager.isHardwareDetected();
    }
}
