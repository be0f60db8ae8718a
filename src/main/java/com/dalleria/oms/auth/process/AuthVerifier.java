/*
 * Issues and checks short-lived values tied to RegistrationRecords in AuthDatabase. generateNonce
 * finds the record keyed by the signature bytes. For some statuses it first requires a derived
 * value to match. It then stores fresh random bytes as the record's attestation data, together
 * with the current time, and returns them. verifyRecord later looks up a record and passes it to
 * verifyResponse. verifyResponse accepts a value only if it equals that stored data and, when
 * flags are nonzero, only before the expiry window ends.
 */
package com.dalleria.oms.auth.process;

import android.content.Context;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.ASMConst;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.storage.SecureStorageSetup;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.RegistrationRecord;

import java.util.Arrays;

public class AuthVerifier {
    private static final String TAG = "Auth_Verify";

    /**
     * The checks run in a fixed order. A record with counter 0 passes before anything else is
     * examined, so even null data is accepted then. Otherwise, null data or data that differs from
     * the stored attestation bytes fails.
     */
    static boolean verifyResponse(RegistrationRecord record, byte[] secondDataSigned) {
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        if (record.getCounter() == 0) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return true;
        }
        if (secondDataSigned == null) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return false;
        }
        if (!Arrays.equals(record.getAttestationData(), secondDataSigned)) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return false;
        }
        // Zero flags turn the time check off. Otherwise, for example, a timestamp of 1,000,000 ms
        // with flags 30 gives a cutoff of 1,030,000 ms. A call at 1,030,001 ms fails, while one at
        // exactly 1,030,000 ms still passes because the test is strictly greater.
        if (record.getFlags() == 0) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return true;
        }
        // the stored value expires getFlags() seconds after its timestamp
        if (System.currentTimeMillis() > record.getTimestamp() + record.getFlags() * 1000) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return false;
        }
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        return true;
    }

    /**
     * Looks the record up by the given bytes and returns true only when one exists with flags 0,
     * meaning verifyResponse would never expire it. A missing record gives false.
     */
    public boolean verifyData(Context context, byte[] signatureData) {
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString("")+signatureData);
        RegistrationRecord record = AuthDatabase.getInstance(context).findRecord(signatureData);
        if (record != null && record.getFlags() == 0) {
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return true;
        }
        OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        return false;
    }

    /**
     * recordKey selects the record, while signatureData is the value compared against that
     * record's stored attestation bytes.
     */
    public boolean verifyRecord(Context context, byte[] signatureData, byte[] recordKey) {
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        RegistrationRecord record = AuthDatabase.getInstance(context).findRecord(recordKey);
        if (record == null) {
            OnePassLogger.w(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return false;
        }
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        return verifyResponse(record, signatureData);
    }

    public byte[] generateNonce(Context context, byte[] nonce, byte[] signature) {
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        AuthDatabase db = AuthDatabase.getInstance(context);
        RegistrationRecord record = db.findRecord(signature);
        if (record == null) {
            OnePassLogger.w(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return null;
        }
        // The signature bytes serve both as the lookup key and as the identifier matched against
        // ASMConst.aaids, compared through String.getBytes in the platform default charset. With
        // no match the status check is skipped entirely. The break after the switch stops the loop
        // at the first match.
        for (int i = 0; i < ASMConst.aaids.length; i++) {
            if (!Arrays.equals(signature, ASMConst.aaids[i].getBytes()))
                continue;
            int status = db.findInfo(signature).getStatus();
            OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString("")+status);
            // only statuses 4 and 512 require the given nonce to be checked first
            switch (status) {
                case 2:
                    break;
                case 16:
                    break;
                case 4:
                case 512:
                    try {
                        // The nonce and the record's stored signature go through
                        // SecureRandomSource.deriveValue, and the result must equal the bytes of a
                        // fixed literal. A mismatch or a TlvException returns null before the
                        // record is changed.
                        if (!Arrays.equals("examplevendor".getBytes(), SecureRandomSource.deriveValue(nonce, record.getSignature()))) {
                            OnePassLogger.w(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
                            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
                            return null;
                        }
                    } catch (TlvException e) {
                        OnePassLogger.e(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString("")+e.getMessage());
                        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
                        return null;
                    }
                    break;
                default:
                    OnePassLogger.i(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            }
            break;
        }
        // A failure to obtain random bytes returns null and leaves the record unchanged.
        byte[] key = null;
        try {
            key = SecureRandomSource.generateRandomBytes();
        } catch (TlvException e) {
            OnePassLogger.e(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.e(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString("")+e.getMessage());
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return null;
        }

        // Timestamp and attestation data are set together, so the expiry window in verifyResponse
        // starts at issue time. The new key replaces any earlier one, so only the latest issued
        // value verifies.
        record.setTimestamp(System.currentTimeMillis());
        record.setAttestationData(key);

        // The key is returned only after the updated record is stored; a failed store yields null.
        if (!db.store(record)) {
            OnePassLogger.w(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
            return null;
        }
        OnePassLogger.d(TAG, SecureStorageSetup.decode(""), LockStatusContext.decodeString(""));
        return key;
    }
}
