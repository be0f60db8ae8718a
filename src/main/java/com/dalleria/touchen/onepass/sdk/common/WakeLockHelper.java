/*
 * Keeps one process-wide screen wake lock in a static field. Acquiring does nothing while that
 * lock is still held; otherwise it creates and acquires a new lock, with or without a timeout.
 * Releasing frees the lock only if it is held. Acquires do not stack, so a single release ends the
 * lock however many acquires came before.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.content.Context;
import android.os.PowerManager;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

public class WakeLockHelper {

    private static final String TAG = "RaonWakeLock";

    private static PowerManager.WakeLock wakeLock;

    private static boolean held = false;

    public static void acquireWakeLockFor(Context context, long time) {
        OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
        OnePassLogger.i(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
        OnePassLogger.i(TAG, AesCrypter.unscramble(""), StatusCode.d("") + wakeLock);
        if (wakeLock != null && wakeLock.isHeld()) {
            // 이미 WakeLock 획득함.
            OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(AesCrypter.unscramble(""));
        // The flags turn the screen on when the lock is acquired and keep it bright.
        // ON_AFTER_RELEASE resets the user activity timer on release, so the screen stays on
        // briefly afterwards. The tag is the caller context's class name.
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                context.getClass().getName()
        );
        // A positive time is a timeout in milliseconds, after which the system releases the lock;
        // zero or a negative value holds the lock until releaseWakeLock is called.
        if (time > 0) {
            wakeLock.acquire(time);
        }
        else {
            wakeLock.acquire();
        }
        OnePassLogger.d(TAG, StatusCode.d(""), AesCrypter.unscramble(""));

    }

    public static void acquireWakeLock(Context context) {
            OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
            acquireWakeLockFor(context, 0);
            OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
        }

    public static void releaseWakeLock() {
        OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
        OnePassLogger.i(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
        OnePassLogger.i(TAG, AesCrypter.unscramble(""), StatusCode.d("") + wakeLock);
        // A timed lock that has already expired is no longer held, so it is skipped here and the
        // field keeps it until the next acquire replaces it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        OnePassLogger.d(TAG, AesCrypter.unscramble(""), StatusCode.d(""));
    }
}
