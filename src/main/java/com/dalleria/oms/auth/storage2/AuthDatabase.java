/*
 * Keeps the authenticator's state in one SQLite file, reached through a per-application singleton.
 * Each authenticator has one row keyed by AAID, and its token, key and certificate rows are tied
 * to it by that same AAID. Each method opens the writable database on demand, builds ContentValues
 * or a hex() WHERE clause, and maps cursor columns onto fields of SessionData,
 * AuthenticatorDetails, AuthRecord, RegistrationRecord or AuthRecord2; those field names do not
 * follow the column names. resetSession, commitChanges and closeStore let a caller wrap several
 * calls in one transaction, and storeAuthenticator nests its own transaction inside. The schema
 * declares no foreign keys, so removeAuthenticator deletes the dependent rows itself.
 */
package com.dalleria.oms.auth.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalleria.common.logger.OnePassLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The authenticator's SQLite store: the authenticators (authenticatortbl), their user verification
 * tokens (configtble), the registered keys (keyinfotbl) and the attestation certificate chunks
 * (certtble). Byte keys are matched through hex() so that every value goes in as a parameter.
 */
public class AuthDatabase {
    private static final String TAG = "AuthDatabase";
    /**
     * Package-private, so other storage2 code can name the file. A different name makes the helper
     * create a new, empty file.
     */
    static final String DATABASE_NAME = "authenticator.db";
    /**
     * onUpgrade is empty, so raising this number changes no table in an existing file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * SQLite's hex() renders a BLOB as uppercase hex digits, which is why hex(byte[]) below also
     * emits uppercase. A lowercase argument would match no row.
     */
    private static final String WHERE_AAID = "hex(aaid) = ?";

    /**
     * Read and replaced only inside the class-locked getInstance; it is replaced whenever a
     * different application context asks.
     */
    private static AuthDatabase instance;

    /**
     * Holds the application context where one exists, so the singleton does not keep a
     * shorter-lived context alive. getInstance compares it by identity.
     */
    private final Context appContext;
    private final Helper helper;

    /**
     * Creates all four tables only when the file is first made. Because onUpgrade does nothing, an
     * existing file keeps the schema it was created with.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The AAID is the primary key, so storeAuthenticator's CONFLICT_REPLACE swaps a whole
            // row per AAID. The index and max-key-handle columns are BLOBs that hold one byte
            // each, as storeAuthenticator writes them.
            db.execSQL("CREATE TABLE " + AuthenticatorColumns.AUTHENTICATOR_TBL + " ("
                    + AuthenticatorColumns.AAID + " BLOB PRIMARY KEY, "
                    + AuthenticatorColumns.AUTHENTICATOR_INDEX + " BLOB, "
                    + AuthenticatorColumns.AUTHENTICATOR_TYPE + " INTEGER, "
                    + AuthenticatorColumns.AUTHENTICATOR_VERSION + " INTEGER, "
                    + AuthenticatorColumns.KEY_PROTECTION + " INTEGER, "
                    + AuthenticatorColumns.MATCHER_PROTECTION + " INTEGER, "
                    + AuthenticatorColumns.TC_DISPLAY + " INTEGER, "
                    + AuthenticatorColumns.CONTENT_TYPE + " BLOB, "
                    + AuthenticatorColumns.MAX_KEY_HANDLES + " BLOB, "
                    + AuthenticatorColumns.PUBLIC_KEY_ALG + " INTEGER, "
                    + AuthenticatorColumns.AUTHENTICATION_ALG + " INTEGER, "
                    + AuthenticatorColumns.ATTEST_FULL + " INTEGER, "
                    + AuthenticatorColumns.ATTEST_SURROGATE + " INTEGER, "
                    + AuthenticatorColumns.ATTEST_PRIV_KEY + " BLOB, "
                    + AuthenticatorColumns.REG_COUNTER + " INTEGER, "
                    + AuthenticatorColumns.USER_VERIFICATION + " INTEGER, "
                    + AuthenticatorColumns.WRAP_KEY + " BLOB)");
            // One token row per AAID; store() replaces that row whole.
            db.execSQL("CREATE TABLE " + TokenColumns.CONFIG_TABLE + " ("
                    + TokenColumns.AAID + " BLOB PRIMARY KEY, "
                    + TokenColumns.PASSCODE + " BLOB, "
                    + TokenColumns.TOKEN_VALUE + " BLOB, "
                    + TokenColumns.TOKEN_CREATION_TIME + " INTEGER, "
                    + TokenColumns.TOKEN_LIFETIME + " INTEGER, "
                    + TokenColumns.USER_VERIFY + " INTEGER)");
            // The composite key (aaid, keyid) makes a second insert of the same pair fail, which
            // storeAuthRecord reports as false.
            db.execSQL("CREATE TABLE " + KeyInfoColumns.KEY_INFO_TABLE + " ("
                    + KeyInfoColumns.AAID + " BLOB, "
                    + KeyInfoColumns.KEY_ID + " BLOB, "
                    + KeyInfoColumns.KH_ACCESS_TOKEN + " BLOB, "
                    + KeyInfoColumns.SIGN_COUNTER + " INTEGER, "
                    + "PRIMARY KEY (" + KeyInfoColumns.AAID + ", " + KeyInfoColumns.KEY_ID + "))");
            // Certificate chunks are ordered by seq within one AAID. storeAuthenticator writes 0,
            // 1, 2 and so on, and loadKeyChunks reads them back in that order.
            db.execSQL("CREATE TABLE " + CertificateColumns.CERT_TABLE + " ("
                    + CertificateColumns.AAID + " BLOB, "
                    + CertificateColumns.SEQ + " INTEGER, "
                    + CertificateColumns.CERT + " BLOB, "
                    + "PRIMARY KEY (" + CertificateColumns.AAID + ", " + CertificateColumns.SEQ + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Falls back to the given context when getApplicationContext() returns null. getInstance
     * applies the same rule, so its identity test compares like with like.
     */
    AuthDatabase(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        helper = new Helper(appContext);
    }

    /** The store of the application that context belongs to. */
    public static synchronized AuthDatabase getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Any other application context drops the cached store and builds a new one. The new one's
        // helper opens the same file name.
        if (instance == null || instance.appContext != app) {
            instance = new AuthDatabase(context);
        }
        return instance;
    }

    /**
     * Alias of getInstance: it returns the shared store, not a separate connection.
     */
    public static AuthDatabase open(Context context) {
        return getInstance(context);
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper opens or creates the file on first use and then returns the same open
        // database. Every method therefore shares one connection and runs inside whatever
        // transaction a caller has open.
        return helper.getWritableDatabase();
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; e.g. {0x0A, (byte) 0xF3} gives "0AF3",
     * matching SQLite's hex(). The & 0x0F mask removes the sign extension of negative bytes. A
     * null array throws, which is why the public methods check for null first.
     */
    private static String hex(byte[] value) {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- transactions

    /** Begins the transaction that {@link #commitChanges} keeps and {@link #closeStore} otherwise drops. */
    public void resetSession() {
        // Calls nest: calling this again before a commit or close opens an inner transaction on
        // the same connection.
        db().beginTransactionWithListener(new LoggingTransactionListener(this));
    }

    /**
     * Marks and ends only the innermost transaction. If an outer one is still open, nothing
     * reaches the file until that one also ends as successful. With no transaction open, this
     * method does nothing.
     */
    public void commitChanges() {
        SQLiteDatabase db = db();
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Ends every open level without marking it successful, so all work since the outermost
     * resetSession is rolled back, including levels already passed through commitChanges. The
     * connection itself stays open.
     */
    public void closeStore() {
        SQLiteDatabase db = db();
        while (db.inTransaction()) {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- authenticators

    private static SessionData readSession(Cursor c) {
        SessionData s = new SessionData();
        s.setChallenge(AuthenticatorColumns.getAaid(c));
        s.setFlags(AuthenticatorColumns.getAuthenticatorIndex(c));
        s.setAuthType(AuthenticatorColumns.getAuthenticatorType(c));
        s.setPinLength(AuthenticatorColumns.getAuthenticatorVersion(c));
        s.setKeyVersion(AuthenticatorColumns.getKeyProtection(c));
        s.setTokenLength(AuthenticatorColumns.getMatcherProtection(c));
        s.setSeqNo(AuthenticatorColumns.getTcDisplay(c));
        s.setAttestation(AuthenticatorColumns.getContentType(c));
        s.setStatus(AuthenticatorColumns.getMaxKeyHandles(c));
        s.setRetryCount(AuthenticatorColumns.getPublicKeyAlg(c));
        s.setSignAlgorithm(AuthenticatorColumns.getAuthenticationAlg(c));
        // Both attestation columns hold 0 or 1; any non-zero value reads back as true.
        s.setEnabled(AuthenticatorColumns.getAttestFull(c) != 0);
        s.setVerified(AuthenticatorColumns.getAttestSurrogate(c) != 0);
        s.setPublicKey(AuthenticatorColumns.getAttestPrivKey(c));
        s.setTimestamp(AuthenticatorColumns.getRegCounter(c));
        s.setLifetime(AuthenticatorColumns.getUserVerification(c));
        s.setCertificate(AuthenticatorColumns.getWrapKey(c));
        return s;
    }

    /**
     * Returns the first matching row, or null when none matches. try-with-resources closes the
     * cursor on both paths.
     */
    private SessionData querySession(String where, String arg) {
        try (Cursor c = db().query(AuthenticatorColumns.AUTHENTICATOR_TBL, null, where,
                new String[]{arg}, null, null, null)) {
            return c.moveToFirst() ? readSession(c) : null;
        }
    }

    /** The authenticator with this index. */
    public SessionData findSession(byte index) {
        // The index is stored as a one-byte BLOB, so it is hex-encoded the same way; e.g. 5
        // becomes "05" and (byte) -1 becomes "FF". The column is not unique, and with no ORDER BY,
        // SQLite decides which row comes back when two authenticators share an index.
        return querySession("hex(" + AuthenticatorColumns.AUTHENTICATOR_INDEX + ") = ?", hex(new byte[]{index}));
    }

    public SessionData findSessionData(byte index) {
        return findSession(index);
    }

    /** The authenticator with this AAID. */
    public SessionData findSession(byte[] aaid) {
        // A null AAID returns null before hex() is reached.
        if (aaid == null) {
            return null;
        }
        return querySession(WHERE_AAID, hex(aaid));
    }

    /** Adds an authenticator (or replaces the one with its AAID) with its attestation certificate chunks. */
    public boolean storeAuthenticator(SessionData s, byte[][] certChunks) {
        // The AAID travels in SessionData's challenge field and is the primary key, so a record
        // without one is refused before anything is written.
        if (s == null || s.getChallenge() == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(AuthenticatorColumns.AAID, s.getChallenge());
        // Single bytes are wrapped as one-byte arrays so they are stored as BLOBs, which the hex()
        // lookup in findSession(byte) relies on.
        v.put(AuthenticatorColumns.AUTHENTICATOR_INDEX, new byte[]{s.getFlags()});
        v.put(AuthenticatorColumns.AUTHENTICATOR_TYPE, s.getAuthType());
        v.put(AuthenticatorColumns.AUTHENTICATOR_VERSION, s.getPinLength());
        v.put(AuthenticatorColumns.KEY_PROTECTION, s.getKeyVersion());
        v.put(AuthenticatorColumns.MATCHER_PROTECTION, s.getTokenLength());
        v.put(AuthenticatorColumns.TC_DISPLAY, s.getSeqNo());
        v.put(AuthenticatorColumns.CONTENT_TYPE, s.getAttestation());
        v.put(AuthenticatorColumns.MAX_KEY_HANDLES, new byte[]{s.getStatus()});
        v.put(AuthenticatorColumns.PUBLIC_KEY_ALG, s.getRetryCount());
        v.put(AuthenticatorColumns.AUTHENTICATION_ALG, s.getSignAlgorithm());
        v.put(AuthenticatorColumns.ATTEST_FULL, s.isEnabled() ? 1 : 0);
        v.put(AuthenticatorColumns.ATTEST_SURROGATE, s.isVerified() ? 1 : 0);
        v.put(AuthenticatorColumns.ATTEST_PRIV_KEY, s.getPublicKey());
        v.put(AuthenticatorColumns.REG_COUNTER, s.getTimestamp());
        v.put(AuthenticatorColumns.USER_VERIFICATION, s.getLifetime());
        v.put(AuthenticatorColumns.WRAP_KEY, s.getCertificate());
        SQLiteDatabase db = db();
        // The row replace, the removal of old chunks and the new inserts commit together or not at
        // all. If a resetSession transaction is open, this one nests inside it and takes effect
        // only when that outer transaction commits.
        db.beginTransaction();
        try {
            // CONFLICT_REPLACE deletes any row with the same AAID and inserts the new one; -1
            // means the insert failed. Returning before setTransactionSuccessful makes the finally
            // block roll back.
            if (db.insertWithOnConflict(AuthenticatorColumns.AUTHENTICATOR_TBL, null, v,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }
            // Old chunks are cleared first so that a shorter chain leaves no stale rows; e.g.
            // replacing three chunks with two leaves only seq 0 and 1.
            db.delete(CertificateColumns.CERT_TABLE, WHERE_AAID, new String[]{hex(s.getChallenge())});
            // A null or empty array stores the authenticator with no certificate rows.
            if (certChunks != null) {
                for (int i = 0; i < certChunks.length; i++) {
                    ContentValues cv = new ContentValues();
                    cv.put(CertificateColumns.AAID, s.getChallenge());
                    // seq is the array index, which loadKeyChunks uses to restore the order.
                    cv.put(CertificateColumns.SEQ, i);
                    cv.put(CertificateColumns.CERT, certChunks[i]);
                    if (db.insert(CertificateColumns.CERT_TABLE, null, cv) == -1) {
                        // Rolls back the authenticator row and every chunk already inserted in
                        // this call.
                        return false;
                    }
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            // Runs on every path; unless the transaction was marked successful, it rolls back
            // here.
            db.endTransaction();
        }
    }

    /** Removes an authenticator with its certificates, token row and keys. */
    public boolean removeAuthenticator(byte[] aaid) {
        if (aaid == null) {
            return false;
        }
        // These four deletes run inside the caller's transaction if one is open; otherwise each
        // commits on its own. Dependent rows are deleted even when no authenticator row matched.
        String[] args = {hex(aaid)};
        SQLiteDatabase db = db();
        int rows = db.delete(AuthenticatorColumns.AUTHENTICATOR_TBL, WHERE_AAID, args);
        db.delete(CertificateColumns.CERT_TABLE, WHERE_AAID, args);
        db.delete(TokenColumns.CONFIG_TABLE, WHERE_AAID, args);
        db.delete(KeyInfoColumns.KEY_INFO_TABLE, WHERE_AAID, args);
        // Reports only whether an authenticator row was deleted; the counts from the other tables
        // are ignored.
        return rows > 0;
    }

    /** The first installed authenticator, or null before the install. */
    public AuthenticatorDetails getAuthenticator() {
        // Ordered by the one-byte index BLOB, so the lowest index comes first. BLOBs compare byte
        // by byte as unsigned, so (byte) 0x80 sorts after 0x7F.
        try (Cursor c = db().query(AuthenticatorColumns.AUTHENTICATOR_TBL, null, null, null, null, null,
                AuthenticatorColumns.AUTHENTICATOR_INDEX)) {
            if (!c.moveToFirst()) {
                return null;
            }
            AuthenticatorDetails d = new AuthenticatorDetails();
            d.setWrapKey(AuthenticatorColumns.getWrapKey(c));
            d.setMaxKeys(AuthenticatorColumns.getMaxKeyHandles(c));
            d.setIndex(AuthenticatorColumns.getAuthenticatorIndex(c));
            d.setMatcherMode(AuthenticatorColumns.getMatcherProtection(c));
            // Integer columns are narrowed to byte, which keeps only the low 8 bits; e.g. 300
            // becomes 44.
            d.setDisplayMode((byte) AuthenticatorColumns.getTcDisplay(c));
            d.setVerification((byte) AuthenticatorColumns.getAuthenticationAlg(c));
            d.setUserVerif((byte) AuthenticatorColumns.getUserVerification(c));
            d.setProtection((byte) AuthenticatorColumns.getKeyProtection(c));
            // A bit set: 1 when attestfull is set, 2 when attestsurrogate is, 3 for both and 0 for
            // neither.
            d.setAttestType((byte) ((AuthenticatorColumns.getAttestFull(c) != 0 ? 1 : 0)
                    | (AuthenticatorColumns.getAttestSurrogate(c) != 0 ? 2 : 0)));
            return d;
        }
    }

    /** The authenticator's status row: its user verification methods, type and registration counter. */
    public AuthRecord findInfo(byte[] aaid) {
        if (aaid == null) {
            return null;
        }
        try (Cursor c = db().query(AuthenticatorColumns.AUTHENTICATOR_TBL, null, WHERE_AAID,
                new String[]{hex(aaid)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            AuthRecord r = new AuthRecord();
            r.setPayload(AuthenticatorColumns.getAaid(c));
            r.setCounter(AuthenticatorColumns.getRegCounter(c));
            r.setSize(AuthenticatorColumns.getMaxKeyHandles(c));
            // The user verification int is narrowed to short, which keeps its low 16 bits.
            r.setStatus((short) AuthenticatorColumns.getUserVerification(c));
            r.setKind(AuthenticatorColumns.getAuthenticatorType(c));
            return r;
        }
    }

    /** Moves the registration counter to the given value; refused unless it goes up. */
    public boolean isCounterAllowed(byte[] aaid, int counter) {
        if (aaid == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(AuthenticatorColumns.REG_COUNTER, counter);
        // The check and the write are one UPDATE, so the counter moves only when the stored value
        // is strictly lower. SQLite applies the column's INTEGER affinity to the text argument, so
        // the comparison is numeric. E.g. with 4 stored, 5 is written and returns true, while 4 or
        // 3 changes nothing and returns false. An unknown AAID also returns false.
        return db().update(AuthenticatorColumns.AUTHENTICATOR_TBL, v,
                WHERE_AAID + " AND " + AuthenticatorColumns.REG_COUNTER + " < ?",
                new String[]{hex(aaid), String.valueOf(counter)}) == 1;
    }

    /** The attestation certificate chunks of an authenticator, in order. */
    public byte[][] loadKeyChunks(byte[] aaid) {
        // Never returns null: a null AAID, or no rows, gives an empty array.
        List<byte[]> chunks = new ArrayList<>();
        if (aaid != null) {
            try (Cursor c = db().query(CertificateColumns.CERT_TABLE, null, WHERE_AAID,
                    new String[]{hex(aaid)}, null, null, CertificateColumns.SEQ)) {
                while (c.moveToNext()) {
                    chunks.add(CertificateColumns.getCert(c));
                }
            }
        }
        return chunks.toArray(new byte[0][]);
    }

    // ---------------------------------------------------------------- user verification tokens

    /** Gives every installed authenticator its token row (user verification required, no lifetime). */
    public void initDefaults() {
        // AAIDs are collected and the cursor is closed before any insert is made.
        List<byte[]> aaids = new ArrayList<>();
        try (Cursor c = db().query(AuthenticatorColumns.AUTHENTICATOR_TBL, new String[]{AuthenticatorColumns.AAID},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                aaids.add(AuthenticatorColumns.getAaid(c));
            }
        }
        for (byte[] aaid : aaids) {
            // Existing token rows are left as they are, so a second call adds rows only for
            // authenticators that still have none.
            if (findRegistration(aaid) != null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(TokenColumns.AAID, aaid);
            // New rows get creation time 0, the lifetime from zeroValue() and the verify flag from
            // oneValue(); passcode and token value stay NULL.
            v.put(TokenColumns.TOKEN_CREATION_TIME, 0L);
            v.put(TokenColumns.TOKEN_LIFETIME, TokenColumns.zeroValue());
            v.put(TokenColumns.USER_VERIFY, TokenColumns.oneValue());
            db().insert(TokenColumns.CONFIG_TABLE, null, v);
        }
        // Logs how many authenticators were found, not how many rows were added.
        OnePassLogger.d(TAG, "initDefaults", String.valueOf(aaids.size()));
    }

    /**
     * Pairs each token column with a RegistrationRecord setter by position: aaid goes to
     * certificate, passcode to signature, token value to attestationData, creation time to
     * timestamp, lifetime to flags and user verify to counter. store() reads the record back with
     * the same pairing.
     */
    public RegistrationRecord findRegistration(byte[] aaid) {
        if (aaid == null) {
            return null;
        }
        try (Cursor c = db().query(TokenColumns.CONFIG_TABLE, null, WHERE_AAID,
                new String[]{hex(aaid)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            RegistrationRecord r = new RegistrationRecord();
            r.setCertificate(TokenColumns.getAaid(c));
            r.setSignature(TokenColumns.getPasscode(c));
            r.setAttestationData(TokenColumns.getTokenValue(c));
            r.setTimestamp(TokenColumns.getTokenCreationTime(c));
            r.setFlags(TokenColumns.getTokenLifetime(c));
            r.setCounter(TokenColumns.getUserVerify(c));
            return r;
        }
    }

    /**
     * One of four aliases of findRegistration, together with findRecord, getRecord and
     * getRegistrationRecord.
     */
    public RegistrationRecord findRegistrationRecord(byte[] aaid) {
        return findRegistration(aaid);
    }

    public RegistrationRecord findRecord(byte[] aaid) {
        return findRegistration(aaid);
    }

    public RegistrationRecord getRecord(byte[] aaid) {
        return findRegistration(aaid);
    }

    public RegistrationRecord getRegistrationRecord(byte[] aaid) {
        return findRegistration(aaid);
    }

    /** Writes a token row (keyed by its AAID), adding it if it is not there yet. */
    public boolean store(RegistrationRecord record) {
        // The AAID travels in the record's certificate field and is the key, so a record without
        // one writes nothing.
        if (record == null || record.getCertificate() == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(TokenColumns.AAID, record.getCertificate());
        v.put(TokenColumns.PASSCODE, record.getSignature());
        v.put(TokenColumns.TOKEN_VALUE, record.getAttestationData());
        v.put(TokenColumns.TOKEN_CREATION_TIME, record.getTimestamp());
        v.put(TokenColumns.TOKEN_LIFETIME, record.getFlags());
        v.put(TokenColumns.USER_VERIFY, record.getCounter());
        // CONFLICT_REPLACE rewrites every column of an existing row, so fields left null in the
        // record clear what was stored. -1 means the write failed.
        return db().insertWithOnConflict(TokenColumns.CONFIG_TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Like updateRegistrationRecord below, this also inserts when no row exists yet, because both
     * only call store().
     */
    public boolean saveRecord(RegistrationRecord record) {
        return store(record);
    }

    public boolean updateRegistrationRecord(RegistrationRecord record) {
        return store(record);
    }

    // ---------------------------------------------------------------- registered keys

    /** Adds a key row; refused if the authenticator already has a key with this KeyID. */
    public boolean storeAuthRecord(AuthRecord2 record) {
        // The AAID comes from the record's attestation field and the KeyID from its publicKey
        // field. Together they form the primary key, so neither may be null.
        if (record == null || record.getAttestation() == null || record.getPublicKey() == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(KeyInfoColumns.AAID, record.getAttestation());
        v.put(KeyInfoColumns.KEY_ID, record.getPublicKey());
        v.put(KeyInfoColumns.KH_ACCESS_TOKEN, record.getKeyHandle());
        v.put(KeyInfoColumns.SIGN_COUNTER, record.getCounter());
        // A plain insert: a duplicate (aaid, keyid) pair returns -1 and this method returns false
        // instead of overwriting. The AAID is not checked against the authenticator table.
        return db().insert(KeyInfoColumns.KEY_INFO_TABLE, null, v) != -1;
    }

    public AuthRecord2 findAuthRecord(byte[] aaid, byte[] keyId) {
        if (aaid == null || keyId == null) {
            return null;
        }
        // Both key parts are matched through hex(), so at most one row can match; that row is
        // mapped back with the same field pairing storeAuthRecord uses.
        try (Cursor c = db().query(KeyInfoColumns.KEY_INFO_TABLE, null,
                WHERE_AAID + " AND hex(" + KeyInfoColumns.KEY_ID + ") = ?",
                new String[]{hex(aaid), hex(keyId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            AuthRecord2 r = new AuthRecord2();
            r.setAttestation(KeyInfoColumns.getAaid(c));
            r.setPublicKey(KeyInfoColumns.getKeyId(c));
            r.setKeyHandle(KeyInfoColumns.getKhAccessToken(c));
            r.setCounter(KeyInfoColumns.getSignCounter(c));
            return r;
        }
    }

    /** Writes the sign counter of a key row. */
    public boolean updateAuthRecord(AuthRecord2 record) {
        if (record == null || record.getAttestation() == null || record.getPublicKey() == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(KeyInfoColumns.SIGN_COUNTER, record.getCounter());
        // Only the sign counter is written; the key handle and other record fields are ignored.
        // Returns true only when exactly one row matched, so an unknown key returns false and adds
        // nothing.
        return db().update(KeyInfoColumns.KEY_INFO_TABLE, v,
                WHERE_AAID + " AND hex(" + KeyInfoColumns.KEY_ID + ") = ?",
                new String[]{hex(record.getAttestation()), hex(record.getPublicKey())}) == 1;
    }
}
