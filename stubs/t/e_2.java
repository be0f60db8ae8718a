// Stand-in for the renamed (ProGuard-mangled) androidx FingerprintManagerCompat: one-liners over
// the platform FingerprintManager.
package t;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class e_2 {
    private final FingerprintManager mManager;

    private e_2(Context context) {
        mManager = context.getSystemService(FingerprintManager.class);
    }

    public static e_2 a(Context context) {
        return new e_2(context);
    }

    /** hasEnrolledFingerprints */
    public boolean c() {
        return mManager != null && mManager.hasEnrolledFingerprints();
    }

    /** isHardwareDetected */
    public boolean d() {
        return mManager != null && mManager.isHardwareDetected();
    }
}
