/*
 * Answers a sign request that arrives as a TLV-encoded payload. It parses the payload into a
 * SignCommand, looks up session and registration data in AuthDatabase, keeps only the key entries
 * whose public key equals the command's sign data, and returns an encoded SignCmdResponse. With
 * one match it builds and signs a DataBlock, either with a software private key (processRequest,
 * then buildResponse) or through a TEE object (processRequestTee, then buildResponseTee), and then
 * raises the stored counter. With two or more matches it returns the user-name/key-handle list
 * instead. Depending on the job type in additionalInfo, a single-match sign may also fill the
 * signature, countersignature or multi-sign fields, which callers read through the getters
 * afterwards.
 */
package com.dalleria.oms.auth.process;

import android.content.Context;
import android.util.Base64;

import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.file.FileUtils;
import com.priretec.fido.core.util.Hex;
import com.priretec.fido.error.TagFlags;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.crypto.SecureRandomSource;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;
import com.dalleria.common.context.data.ResponseMultiSignDataContext;
import com.dalleria.common.crypto.OPSha256;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.ASMConst;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.tee.TEE;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.command.SignCommand;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.utility.crypto.HexCodec;
import com.dalleria.oms.auth.utility.KeyEntry;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.storage2.AuthRecord2;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.touchen.onepass.biocertmanager.OPPrivateCertManager;
import com.dalleria.touchen.onepass.biocertmanager.util.OPCertManagerUtil;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Results of a request are kept in instance fields rather than returned: signature,
 * countersignature, responseMultiSignData and cachedKey. Each field is only written by the path
 * that produces it, so a value can remain from an earlier request on the same instance. The
 * getters should be read right after the sign call whose output they belong to.
 */
public class SignHandler {

    private static final String LOG_TAG = "Auth_Sign";

    /**
     * Assigned at the start of processRequest and processRequestTee once the payload parses.
     * signMultiData reads it later to construct OPPrivateCertManager, so it must be set before any
     * multi-sign runs.
     */
    private Context context;
    /**
     * First signature made by signTwice over the public key bytes. It stays null until a double
     * sign has happened on this instance.
     */
    private byte[] signature;
    /**
     * Second signature made by signTwice, over the public key bytes followed by the first
     * signature.
     */
    private byte[] countersignature;
    /**
     * Supplied through setAdditionalInfo. buildResponse and buildResponseTee read its job type
     * without a null check, and the signing helpers read its cert info and multi-sign list.
     */
    private AdditionalInfoContext additionalInfo;
    /**
     * One slot per multi-sign entry of additionalInfo, filled in list order by signMultiData.
     */
    private ResponseMultiSignDataContext[] responseMultiSignData;
    /**
     * Public key bytes decoded from the matching cert info entry. Both getPublicKeyForAaid and the
     * double-sign branch of buildResponse set it.
     */
    private byte[] cachedKey = null;

    public byte[] getSignature() {

        // Returns the field's array reference itself, so changes made by a caller show up in later
        // reads.
        return signature;
    }

    public byte[] getCountersignature() {

        return countersignature;
    }

    /**
     * Returns encoded response bytes on every path handled here. Status 1 covers parse, session,
     * registration and encoding failures, status 2 covers a failed verification or an empty match
     * set, and status 8 means no certificate matched. When tid is non-null it replaces the session
     * certificate as the identifier handed to findMatchingCerts. TlvException can still escape
     * from the signing helpers that buildResponse calls.
     */
    public byte[] processRequest(Context context, byte[] requestSignPayload, byte[] tid) throws TlvException {
        OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
        OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                + Hex.toHexString(requestSignPayload));

        // requestSignPayload tlv to parsing
        SignCommand signCommand = null;

        try {
            // A malformed payload stops here, before the database is opened, and yields a status-1
            // error response.
            signCommand = SignCommand.parse(requestSignPayload);
        } catch (TlvException e) {
            byte[] err = buildErrorResponse((short)1);
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
            return err;
        }
        SignCmdResponse response = new SignCmdResponse();

        // Stored before signing because signMultiData needs the Context later in the same request.
        this.context = context;
        // Open database and query for session data

        AuthDatabase db = AuthDatabase.open(context);
        SessionData sessionData = null;
        // Session data is found by the single byte value of the command's flags. A missing session
        // ends the request with status 1.
        sessionData = db.findSessionData(signCommand.getFlags().byteValue());

        if (sessionData == null) {
            byte[] err = buildErrorResponse((short)1);
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + signCommand.getFlags()
                    + SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        }

        // Find registration record
        RegistrationRecord regRecord = db.findRegistrationRecord(sessionData
                .getChallenge());

        // A missing registration record for the session challenge gives status 1. A record that
        // AuthVerifier rejects against the command's extra data gives status 2. Both happen before
        // any key material is read.
        if (regRecord == null) {
            byte[] err = buildErrorResponse((short)1);
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        } else if (AuthVerifier.verifyResponse(regRecord, signCommand.getExtraData()) == false) {
            byte[] err = buildErrorResponse((short)2);
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        }

        byte[][] certs = signCommand.getSignatures();
        AuthInfoHolder holder = null;
        // A caller-supplied tid takes priority. Without one, the session certificate serves as the
        // identifier passed to KeyEntry.create for every certificate.
        if (tid != null) {
            holder = findMatchingCerts(tid, certs, signCommand.getSignData());
        } else {
            holder = findMatchingCerts(sessionData.getCertificate(), certs, signCommand.getSignData());
        }

        // A null holder means that none of the command's certificates produced an entry whose
        // public key equals the sign data.
        if (holder == null) {
            byte[] err = buildErrorResponse((short)8);
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        }


        KeyEntry[] records = holder.getRecords();
        int recordCount = records.length;

        // findMatchingCerts returns null rather than an empty holder, so this branch only guards
        // against a holder that is empty anyway.
        if (recordCount == 0) {
            byte[] err = buildErrorResponse((short)2);
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        }

        // Exactly one match is signed right away. Two or more give a status-0 response listing
        // user-name/key-handle entries, so the caller can choose one. In that case no signature is
        // made and no counter changes.
        if (recordCount == 1) {
            response = buildResponse(signCommand, db, sessionData,
                    records[0]);
        } else if (recordCount >= 2) {
            UserNameKeyHandle[] userNameKeys = holder.getConfigs();
            response.setStatus((short) 0);
            response.setEntries(userNameKeys);
        }

        byte[] buffer = null;

        try {
            // Encoding the final response can still fail. That failure replaces the whole answer
            // with a status-1 error.
            buffer = response.toBytes();
        } catch (TlvException e) {
            byte[] err = buildErrorResponse((short)1);
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return err;
        }

        if (response.getStatus() == 0) {
            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(buffer));
        } else {
            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + Hex.toHexString(buffer));
        }

        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        return buffer;
    }

    /**
     * Builds and signs the authentication packet for one key entry and records the use in the
     * database. Known failures give a status-1 response rather than an exception. TlvException
     * raised by getPublicKeyForAaid, signTwice or signMultiData still propagates to the caller.
     */
    private SignCmdResponse buildResponse(SignCommand signCommand,
                                          AuthDatabase db, SessionData sessionData, KeyEntry record)
            throws TlvException {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        SignCmdResponse response = new SignCmdResponse();
        PrivateKey key = null;

        // Find the authentication record for this key
        AuthRecord2 authRecord = db.findAuthRecord(
                sessionData.getChallenge(), record.getKeyHandle());

        if (authRecord == null) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return response;
        }

        // Packet fields come from the session (challenge, pin length, sign algorithm), the command
        // (extra info, auth data) and the key entry (key handle). The signature is attached last.
        DataBlock pkt = new DataBlock();

        pkt.setClientId(sessionData.getChallenge());
        pkt.setOpCode(Short.valueOf(sessionData.getPinLength()));

        // Without extra info the packet uses version modeOne and no extra data. With extra info it
        // uses keyModeDefault and the decoded extra info. A decode failure ends with status 1.
        if (signCommand.getExtraInfo() == null) {
            pkt.setVersion(TagFlags.modeOne);
            pkt.setExtraData(null);
        } else {
            pkt.setVersion(TagFlags.keyModeDefault);

            byte[] extraData = null;

            try {
                extraData = SecureRandomSource.decode(signCommand.getExtraInfo());
            } catch (TlvException e) {
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());

                response.setStatus((short) 1);
                OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
                return response;
            }

            pkt.setExtraData(extraData);
        }

        // The session's sign algorithm is stored in the result code field. The same value later
        // selects how the private key is built and how it signs.
        pkt.setResultCode(Short.valueOf(sessionData.getSignAlgorithm()));

        // Twenty fresh random bytes are generated for each call and placed in the packet's
        // key-handle field. If random generation fails, the response has status 1.
        byte[] keyHandle = new byte[20];

        try {
            SecureRandomSource.fillRandom(keyHandle);
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return response;
        }

        pkt.setKeyHandle(keyHandle);
        pkt.setAppId(signCommand.getAuthData());
        // The entry's own key handle goes in the device-info field, because the key-handle field
        // already holds the random bytes.
        pkt.setDeviceInfo(record.getKeyHandle());
        // The counter is signed before it is incremented. For example, a stored value of 5 puts 5
        // in the packet, and the database then holds 6.
        pkt.setCounter(Integer.valueOf(authRecord.getCounter()));

        short signAlgorithm;

        try {
            // The body is serialized before setSignature is called, so the signature covers every
            // field except the signature itself.
            byte[] packetData = pkt.serializeBody();

            signAlgorithm = sessionData.getSignAlgorithm();
            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            // The private key is rebuilt from the entry's key bytes for the session algorithm. The
            // same key object is reused below for any multi-sign or double sign.
            key = SecureRandomSource.toPrivateKey(
                    record.getPrivateKey(), signAlgorithm);

            byte[] signatureData = SecureRandomSource.sign(key, packetData,
                    signAlgorithm);
            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            pkt.setSignature(signatureData);
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return response;
        }

        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                + additionalInfo.getJobType());
        // The job type is compared with two fixed strings. The first triggers multi-sign and the
        // second triggers a double sign over the public key from cert info. Either runs only when
        // ASMUtility.isPrivateCertAuthnr accepts the challenge as a string. A null additionalInfo
        // fails at this point.
        if (RegisterCmdResp.decode("").equals(additionalInfo.getJobType())) {
            if (ASMUtility.isPrivateCertAuthnr(new String(sessionData
                    .getChallenge()))) {

                signMultiData(key, signAlgorithm,
                        sessionData.getChallenge(), null);
            }
        } else if (SignCmdResponse.decode("").equals(additionalInfo.getJobType())) {

            if (ASMUtility.isPrivateCertAuthnr(new String(sessionData
                    .getChallenge()))) {

                // Fails with a TlvException when no cert info matches the challenge. Through
                // SneakyThrows, that exception leaves buildResponse without reaching the status-1
                // handling.
                byte[] pubkey = getPublicKeyForAaid(sessionData.getChallenge());
                cachedKey = pubkey;
                // The same key and the same public key bytes are used for both passes. The
                // countersignature therefore covers the public key followed by the first
                // signature.
                signTwice(key, pubkey, key, pubkey);
            }
        }

        response.setStatus((short) 0);
        response.setPayload(pkt);

        // Update auth record counter and store updated record in database
        authRecord.setCounter(authRecord.getCounter() + 1);

        if (db.updateAuthRecord(authRecord) == false) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                    + authRecord.toString());

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            return response;
        }

        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        return response;
    }

    /**
     * Builds the same packet as buildResponse, but tee.Sign produces the signature. No double-sign
     * branch exists here, and multi-sign receives a null key together with the TEE object.
     */
    private SignCmdResponse buildResponseTee(SignCommand signCommand,
                                             AuthDatabase db, SessionData sessionData, KeyEntry record, TEE tee)
            throws TlvException {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        SignCmdResponse response = new SignCmdResponse();
        // Find the authentication record for this key
        AuthRecord2 authRecord = db.findAuthRecord(
                sessionData.getChallenge(), record.getKeyHandle());

        if (authRecord == null) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            return response;
        }

        DataBlock pkt = new DataBlock();

        pkt.setClientId(sessionData.getChallenge());
        pkt.setOpCode(Short.valueOf(sessionData.getPinLength()));

        if (signCommand.getExtraInfo() == null) {
            pkt.setVersion(TagFlags.modeOne);
            pkt.setExtraData(null);
        } else {
            pkt.setVersion(TagFlags.keyModeDefault);

            byte[] extraData = null;

            try {
                extraData = SecureRandomSource.decode(signCommand.getExtraInfo());
            } catch (TlvException e) {
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

                response.setStatus((short) 1);
                OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
                return response;
            }

            pkt.setExtraData(extraData);
        }

        pkt.setResultCode(Short.valueOf(sessionData.getSignAlgorithm()));

        byte[] keyHandle = new byte[20];

        try {
            SecureRandomSource.fillRandom(keyHandle);
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return response;
        }

        pkt.setKeyHandle(keyHandle);
        pkt.setAppId(signCommand.getAuthData());
        pkt.setDeviceInfo(record.getKeyHandle());
        pkt.setCounter(Integer.valueOf(authRecord.getCounter()));

        // Unlike buildResponse, serialization is not wrapped here, so a TlvException from it
        // reaches the caller.
        byte[] packetData = pkt.serializeBody();

        short signAlgorithm = sessionData.getSignAlgorithm();
        byte[] signatureData = null;
        // readyToSign with the entry's key handle is only called when the challenge equals the
        // fixed literal's bytes. Other challenges sign with whatever state the TEE object already
        // has.
        if (Arrays.equals(sessionData.getChallenge(), "".getBytes())) {
            tee.readyToSign(record.getKeyHandle());
        }
        signatureData = tee.Sign(packetData);

        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                + HexCodec.toHexUpper(tee.getPublicKey(record.getKeyHandle())
                .getEncoded()));
        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                + HexCodec.toHexUpper(signatureData));

        pkt.setSignature(signatureData);
        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                + additionalInfo.getJobType());
        // Only the multi-sign job type is handled on the TEE path. signMultiData then signs
        // through tee.Sign instead of a software key.
        if (RegisterCmdResp.decode("").equals(additionalInfo.getJobType())) {
            if (ASMUtility.isPrivateCertAuthnr(new String(sessionData
                    .getChallenge()))) {

                signMultiData(null, signAlgorithm, sessionData.getChallenge(),
                        tee);
            }
        }

        response.setStatus((short) 0);
        response.setPayload(pkt);

        // Update auth record counter and store updated record in database
        authRecord.setCounter(authRecord.getCounter() + 1);

        if (db.updateAuthRecord(authRecord) == false) {
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + authRecord.toString());

            response.setStatus((short) 1);
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return response;
        }

        OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

        return response;
    }

    /**
     * Serializes the whole packet, signature included, and writes two external files: the raw
     * bytes and their URL-safe Base64 text. Each file name is the given name plus a fixed suffix.
     * If serialization fails, nothing is written.
     */
    private static void dumpPayload(DataBlock packet, String filename) {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        byte[] rawData = null;

        try {
            rawData = packet.serialize();
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            return;
        }

        FileUtils.writeExternalBytes(rawData, filename + RegisterCmdResp.decode(""));

        String encString = Base64Wrapper.encodeUrlSafeToString(rawData);

        FileUtils.writeExternalText(encString, filename + SignCmdResponse.decode(""), "UTF-8");

        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
    }

    /**
     * Encodes a response that carries only a status. The shown callers pass codes 1, 2 and 8. If
     * encoding fails it returns null, which callers then hand back unchanged as their own result.
     */
    private static byte[] buildErrorResponse(final short err) {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + err);
        SignCmdResponse response = new SignCmdResponse();

        response.setStatus(err);

        byte[] result = null;

        try {
            result = response.toBytes();
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
        }
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        return result;
    }

    /**
     * Tries each certificate with KeyEntry.create and the given identifier. Entries that are null
     * or throw TlvException are skipped, and an entry is kept only when its public key equals
     * signData byte for byte. Records and configs are parallel arrays in input order. For example,
     * with three certs where the second fails and only the third matches, the holder gets one
     * record and one UserNameKeyHandle pairing that entry's app data with the third cert's bytes.
     */
    private AuthInfoHolder findMatchingCerts(byte[] aaid, byte[][] certs,
                                             byte[] signData) {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        int len = certs.length;
        ArrayList<KeyEntry> entries = new ArrayList<KeyEntry>();
        ArrayList<UserNameKeyHandle> userNameKeys = new ArrayList<UserNameKeyHandle>();
        int index = 0;

        for (int i = 0; i < len; i++) {
            KeyEntry entry = null;

            try {
                entry = KeyEntry.create(aaid, certs[i]);
                if (entry == null) {
                    OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
                    continue;
                } else {
                    if (Arrays.equals(entry.getPublicKey(), signData)) {
                        entries.add(entry);
                        userNameKeys.add(new UserNameKeyHandle(entry.getAppData(), certs[i]));
                        index++;
                    }
                }
            } catch (TlvException ex) {
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                        + ex.getMessage());
            }
        }

        // index counts the kept entries, so it always equals the size of both lists.
        len = index;

        if (len <= 0) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            return null;
        }

        // Both arrays are sized exactly to the list size, so toArray fills them in place instead
        // of allocating new ones.
        KeyEntry[] records = new KeyEntry[len];
        entries.toArray(records);
        UserNameKeyHandle[] usernameKeys = new UserNameKeyHandle[len];

        userNameKeys.toArray(usernameKeys);

        AuthInfoHolder holder = new AuthInfoHolder(this);

        holder.setRecords(records);
        holder.setConfigs(usernameKeys);
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        return holder;
    }

    /**
     * Follows processRequest with several differences. There is no AuthVerifier check, a new
     * 16-byte array serves as the identifier for KeyEntry.create, and a failed match gives status
     * 1 instead of 8. tid is an in/out slot. A single match with tid[0] empty copies the key
     * handle into tid[0] and returns null without signing, and a second call with tid[0] set goes
     * on to buildResponseTee.
     */
    public byte[] processRequestTee(Context context, byte[] requestSignPayload,
                                    TEE tee, byte[][] tid) throws TlvException {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                + Hex.toHexString(requestSignPayload));
        // requestSignPayload tlv to parsing

        SignCommand signCommand = null;

        try {
            signCommand = SignCommand.parse(requestSignPayload);
        } catch (TlvException e) {
            byte[] err = buildErrorResponse((short)1);

            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                    + Hex.toHexString(err));
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

            return err;
        }

        SignCmdResponse response = new SignCmdResponse();

        this.context = context;
        // Open database and query for session data
        AuthDatabase db = AuthDatabase.open(context);
        SessionData sessionData = db.findSessionData(signCommand.getFlags()
                .byteValue());

        if (sessionData == null) {
            byte[] err = buildErrorResponse((short)1);

            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                    + signCommand.getFlags() + RegisterCmdResp.decode("") + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return err;
        }

        // Find registration record
        RegistrationRecord regRecord = db.findRegistrationRecord(sessionData
                .getChallenge());

        if (regRecord == null) {
            byte[] err = buildErrorResponse((short)1);

            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                    + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return err;
        }

        byte[][] certs = signCommand.getSignatures();
        AuthInfoHolder holder = null;

        // Neither tid nor the session certificate is used for matching on this path. Only the
        // certificates and the sign data decide which entries are kept.
        holder = findMatchingCerts(new byte[16], certs, signCommand.getSignData());

        if (holder == null) {
            byte[] err = buildErrorResponse((short)1);

            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                    + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return err;
        }

        KeyEntry[] records = holder.getRecords();
        int recordCount = records.length;

        if (recordCount == 0) {
            byte[] err = buildErrorResponse((short)2);

            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                    + Hex.toHexString(err));
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return err;
        }

        if (recordCount == 1) {
            // The copy means later changes to the entry's key handle do not reach the caller's
            // slot. The null return tells the caller that nothing was signed yet.
            if (tid[0] == null) {
                tid[0] = new byte[records[0].getKeyHandle().length];
                System.arraycopy(records[0].getKeyHandle(), 0, tid[0], 0,
                        records[0].getKeyHandle().length);

                OnePassLogger.w(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                return null;
            }

            response = buildResponseTee(signCommand, db, sessionData,
                    records[0], tee);

            // When the session retry count is 3 or 4, this checks that the TEE object holds a
            // public key for the key handle and logs an error if it does not. The response is not
            // changed either way.
            if ((sessionData.getRetryCount() == 4) || (sessionData.getRetryCount() == 3)) {
                if (tee.getPublicKey(records[0].getKeyHandle()) != null) {
                    tee.getPublicKey(records[0].getKeyHandle()).getEncoded();
                } else {
                    OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                }
            }

        } else if (recordCount >= 2) {
            UserNameKeyHandle[] userNameKeys = holder.getConfigs();
            response.setStatus((short) 0);
            response.setEntries(userNameKeys);
        }
        byte[] buffer = null;

        try {
            buffer = response.toBytes();
        } catch (TlvException e) {
            byte[] err = buildErrorResponse((short)1);

            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                    + Hex.toHexString(err));
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

            return err;
        }

        if (response.getStatus() == 0) {
            OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + Hex.toHexString(buffer));
        } else {
            OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("") + Hex.toHexString(buffer));
        }

        OnePassLogger.d(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));

        return buffer;
    }

    /**
     * Must be called before any single-match sign request, since both response builders
     * dereference this value. The reference is stored as given.
     */
    public void setAdditionalInfo(AdditionalInfoContext additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Finds the first cert info entry whose aaid string bytes, in the platform default charset,
     * equal aaid. It checks that entry's status code, requires issue info, and decodes its
     * URL-safe Base64 public key into cachedKey. Failures throw TlvException through SneakyThrows:
     * 6099 when cert info is missing, 6067 when nothing matches, the status code parsed as an int
     * when the status check fails, and 6090 when issue info is missing.
     */
    @SneakyThrows
    private byte[] getPublicKeyForAaid(byte[] aaid) {
        if ((additionalInfo == null)
                || (additionalInfo.getCertInfoContext() == null)) {
            OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
            throw new TlvException(6099, SignCmdResponse.decode(""));
        }

        AdditionalCertInfoContext[] addCertInfos = additionalInfo
                .getCertInfoContext();
        AdditionalCertInfoContext addCertInfo = null;

        // The loop stops at the first match, so if entries share an aaid, later ones are ignored.
        for (AdditionalCertInfoContext certInfo : addCertInfos) {
            if (Arrays.equals(certInfo.getAaid().getBytes(), aaid)) {
                addCertInfo = certInfo;
                break;
            }
        }

        if (addCertInfo == null) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            throw new TlvException(6067, RegisterCmdResp.decode(""));
        }

        String additionalResult = addCertInfo.getStatusCode();

        if (additionalResult.isEmpty()
                || !additionalResult.equals("")) {
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode("")
                    + additionalResult);
            throw new TlvException(Integer.valueOf(additionalResult).intValue(),
                    SignCmdResponse.decode(""));
        }

        if (additionalInfo.getIssueInfoContext() == null) {
            OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            throw new TlvException(6090, RegisterCmdResp.decode(""));
        }
        cachedKey = Base64Wrapper.decodeUrlSafeFromString(addCertInfo.getPublicKey());

        return cachedKey;
    }

    /**
     * 이중서명을 한다.
     *
     * @param priv1       첫번째 서명시 사용할 개인키
     * @param toBeSigned1 첫번째 서명할 데이터
     * @param priv2       두번째 서명시 사용할 개인키
     * @param toBeSigned2 두번째 서명할 데이터
     * @throws TlvException
     */
    private void signTwice(PrivateKey priv1, byte[] toBeSigned1,
                           PrivateKey priv2, byte[] toBeSigned2) throws TlvException {
        OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
        try {
            // One Signature instance serves both passes, because initSign resets it for the second
            // key.
            Signature sig = Signature.getInstance("", "");
            sig.initSign(priv1);

            sig.update(toBeSigned1);
            // The first result is written to the signature field before the second pass, so it
            // remains set even if the second pass throws.
            signature = sig.sign();

            // The second input is toBeSigned2 with the first signature appended. For example, a
            // 65-byte key and a 71-byte signature give 136 bytes, with the signature starting at
            // offset 65.
            byte[] toBeSigned2Updated = new byte[toBeSigned2.length + signature.length];

            System.arraycopy(toBeSigned2, 0, toBeSigned2Updated, 0, toBeSigned2.length);
            System.arraycopy(signature, 0, toBeSigned2Updated, toBeSigned2.length, signature.length);

            sig.initSign(priv2);

            sig.update(toBeSigned2Updated);
            countersignature = sig.sign();

        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), e.toString());
            // Any failure, including provider lookup, becomes TlvException 6039 carrying the
            // original message.
            throw new TlvException(6039, e.getMessage());
        }
    }

    /**
     * 멀티 서명을 한다.
     *
     * @param key
     * @param algorithm
     * @param aaid
     * @param tee
     */
    @SneakyThrows
    private void signMultiData(PrivateKey key, short algorithm, byte[] aaid,
                               TEE tee) {
        OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

        boolean isCarrosPriv = false;

        // Multi-sign runs only when aaid equals the bytes of an entry in ASMConst.aaidsPrivAuthnr.
        // Otherwise the method just logs and leaves responseMultiSignData as it was.
        for (String aaidStr : ASMConst.aaidsPrivAuthnr) {
            if (Arrays.equals(aaidStr.getBytes(), aaid)) {
                isCarrosPriv = true;
                break;
            }
        }

        if (isCarrosPriv) {

            // The checks below run in order and throw TlvException through SneakyThrows: 6099 when
            // cert info is missing, 6067 when no aaid match exists, the parsed status code when
            // the status check fails, 6067 when there is no certificate, and 6098 when the
            // multi-sign list is empty.
            if ((additionalInfo == null)
                    || (additionalInfo.getCertInfoContext() == null)) {
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
                throw new TlvException(6099, RegisterCmdResp.decode(""));
            }

            // A null TEE object is only logged. Each signing step below then uses the software key
            // and algorithm instead.
            if (tee == null) {
                OnePassLogger.i(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
            }

            AdditionalCertInfoContext[] addCertInfos = additionalInfo
                    .getCertInfoContext();
            AdditionalCertInfoContext addCertInfo = null;

            for (AdditionalCertInfoContext certInfo : addCertInfos) {
                if (Arrays.equals(certInfo.getAaid().getBytes(), aaid)) {
                    addCertInfo = certInfo;
                    break;
                }
            }

            if (addCertInfo == null) {
                OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                throw new TlvException(6067, SignCmdResponse.decode(""));
            }

            String additionalResult = addCertInfo.getStatusCode();

            if (additionalResult.isEmpty()
                    || !additionalResult.equals("")) {
                OnePassLogger.e(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                        + additionalResult);
                throw new TlvException(Integer
                        .valueOf(additionalResult).intValue(),
                        RegisterCmdResp.decode(""));
            }

            // The certificate is Base64 text without line wraps. Its decoded bytes go into every
            // attribute set and wrapped signature built below.
            byte[] cert = Base64.decode(addCertInfo.getCertificate(),
                    Base64.NO_WRAP);

            if (cert == null) {
                OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                throw new TlvException(6067, SignCmdResponse.decode(""));
            } else {
                OnePassLogger.printHex(LOG_TAG, RegisterCmdResp.decode(""), "certificate", cert);
            }

            if ((additionalInfo.getMultiSignData() != null)
                    && (additionalInfo.getMultiSignData().length > 0)) {
                OnePassLogger.d(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
            } else {
                OnePassLogger.e(LOG_TAG, SignCmdResponse.decode(""), RegisterCmdResp.decode(""));
                throw new TlvException(6098, SignCmdResponse.decode(""));
            }

            // OPPrivateCertManager 초기화
            OPPrivateCertManager manager = new OPPrivateCertManager(
                    this.context);

            // The array has one slot per request entry and is assigned before the loop. An
            // exception partway through leaves later slots null in the field.
            responseMultiSignData = new ResponseMultiSignDataContext[additionalInfo
                    .getMultiSignData().length];

            int count = 0;

            for (MultiSignDataContext msdc : additionalInfo
                    .getMultiSignData()) {
                // an entry matching no sign type carries empty signed data
                byte[] ret = new byte[0];
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + msdc.toString());

                String signType = msdc
                        .getSignType();
                String tranType = msdc
                        .getTranType();
                byte[] dn = msdc
                        .getSignReqDtToByte();
                byte[] trandata = msdc
                        .getTranDataToByte();

                try {
                    // signType picks the path. The first branch returns the raw signature over
                    // authenticated attributes. The second uses tranType to choose between the PDF
                    // and CMS wrappers.
                    if ("".equals(signType)) {
                        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

                        // Attributes are built from the transaction data, certificate and
                        // sign-request bytes, and are signed by the TEE object when one is given,
                        // otherwise by the key with the algorithm.
                        byte[] pkcsAuthicatedAttributes = OPCertManagerUtil
                                .getAthenticatedAttributes(trandata, null,
                                        cert, dn);

                        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                                + HexCodec.toHexUpper(pkcsAuthicatedAttributes));
                        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                                + HexCodec.toHexUpper(OPSha256
                                .digest(pkcsAuthicatedAttributes)));

                        if (tee == null) {
                            ret = SecureRandomSource.sign(key,
                                    pkcsAuthicatedAttributes, algorithm);
                        } else {
                            ret = tee
                                    .Sign(pkcsAuthicatedAttributes);
                        }
                    } else if ("".equals(signType)) {
                        OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                                + tranType);

                        if ("".equalsIgnoreCase(tranType)) {
                            // PDFSign
                            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

                            // On this path the transaction data is hex text, converted to bytes
                            // first. The converted bytes are passed in the attribute builder's
                            // second argument, with null as the first.
                            byte[] hex = HexCodec.fromHexBytes(trandata);
                            byte[] pkcsAuthicatedAttributes = OPCertManagerUtil
                                    .getAthenticatedAttributes(null, hex,
                                            cert, dn);

                            byte[] sig = null;

                            if (tee == null) {
                                sig = SecureRandomSource.sign(key,
                                        pkcsAuthicatedAttributes, algorithm);
                            } else {
                                sig = tee
                                        .Sign(pkcsAuthicatedAttributes);
                            }

                            boolean rsapss = false;

                            // Algorithm values 3 and 4 set the rsapss flag passed to the manager,
                            // and any other value clears it. For example, algorithm 4 gives true.
                            if ((algorithm == 3)
                                    || (algorithm == 4)) {
                                rsapss = true;
                            } else {
                                rsapss = false;
                            }

                            // The manager combines the raw signature with the converted data,
                            // certificate and sign-request bytes to produce the PDF signature
                            // bytes.
                            ret = manager.pdfSignFromP1Sign(sig, hex, cert,
                                    dn, rsapss);
                            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                                    + HexCodec.toHexUpper(ret));
                        } else { // PlainCMS
                            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));

                            byte[] pkcsAuthicatedAttributes = OPCertManagerUtil
                                    .getAthenticatedAttributes(trandata, null,
                                            cert, dn);

                            byte[] sig = null;

                            if (tee == null) {
                                sig = SecureRandomSource.sign(key,
                                        pkcsAuthicatedAttributes, algorithm);
                            } else {
                                sig = tee
                                        .Sign(pkcsAuthicatedAttributes);
                            }

                            boolean rsapss = false;

                            if ((algorithm == 3)
                                    || (algorithm == 4)) {
                                rsapss = true;
                            } else {
                                rsapss = false;
                            }

                            // Unlike the PDF path, the CMS wrapper gets the original transaction
                            // data rather than a hex conversion.
                            ret = manager.p7SignFromP1Sign(sig, trandata,
                                    cert, dn, rsapss);
                        }
                    }
                } catch (OPException e) {
                    // The manager's OPException is converted to TlvException with the same code
                    // and message, which leaves the loop and the method.
                    throw new TlvException(e.getCode(), e.getMessage());
                }

                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + signType);
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("") + tranType);
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                        + HexCodec.toHexUpper(trandata));
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                        + HexCodec.toHexUpper(cert));
                OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode("")
                        + HexCodec.toHexUpper(ret));

                // Each result copies the request's sign id, sign type and transaction type, and
                // stores ret as Base64 without wraps. An empty ret gives an empty string.
                ResponseMultiSignDataContext rMultiSignDataContext = new ResponseMultiSignDataContext();

                rMultiSignDataContext.setSignReqId(msdc
                        .getSignReqId());
                rMultiSignDataContext.setSignType(signType);
                rMultiSignDataContext.setTranType(tranType);
                rMultiSignDataContext.setSignedData(Base64.encodeToString(
                        ret, Base64.NO_WRAP));

                // count follows the request order, so slot n always answers the n-th request
                // entry.
                responseMultiSignData[count] = rMultiSignDataContext;
                count++;

            }
        } else {
            OnePassLogger.i(LOG_TAG, RegisterCmdResp.decode(""), SignCmdResponse.decode(""));
        }
    }

    /**
     * @see #signMultiData(PrivateKey, short, byte[], TEE)
     */
    public ResponseMultiSignDataContext[] getMultiSignResponses() {

        // Returns the array from the latest multi-sign run, or null if none has run on this
        // instance.
        return responseMultiSignData;
    }

    public byte[] getCachedKey() {

        // Holds the public key from the latest double sign, or from any getPublicKeyForAaid call,
        // and null before either.
        return cachedKey;
    }
}
