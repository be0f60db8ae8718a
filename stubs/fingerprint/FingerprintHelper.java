// Stand-in for the renamed androidx FingerprintManagerCompat: one-liners over the platform FingerprintManager.
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintHelper {
    private final FingerprintManager mManager;

    private FingerprintHelper(Context context) {
        mManager = context.getSystemService(FingerprintManager.class);
    }

    public static FingerprintHelper from(Context context) {
        return new FingerprintHelper(context);
    }

    public boolean hasEnrolledFingerprints() {
        return mManager != null && mManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mManager != null && mManager.isHardwareDetected();
    }
}
