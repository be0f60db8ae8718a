/*
 * Keeps one SQLiteOpenHelper per application context over four tables: authenticator descriptions
 * keyed by index, per-AAID tokens, a config row holding the next free index, and registrations
 * keyed by AAID and key ID. The authenticator table fills lazily. The first read through
 * loadAuthenticators or findAuthenticator on an empty table runs initDefaults, which copies
 * entries from the authenticator's session store. Registration reads are cached in memory, and
 * every registration write or delete here drops that cache. commit drops it too and closes the
 * database, which the next db() call reopens.
 */
package com.dalleria.oms.asm.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.SessionData;

import java.util.ArrayList;

/**
 * The ASM's SQLite store: the authenticators it offers (mirrored from the authenticator's own
 * store), the ASM token and last user-verification token of each, and the registrations it made.
 */
public class AsmDbHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "asm.db";
    /**
     * onUpgrade is empty, so raising this number leaves the tables of an existing asm.db exactly
     * as they were created.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The table's primary key is AAID plus key ID, so saving the same pair again replaces the
     * earlier row.
     */
    static final String REGISTER_TBL = "asmregistertbl";
    static final String COL_APP_ID = "appid";
    static final String COL_CALLER_ID = "callerid";
    static final String COL_KEY_ID = "keyid";
    static final String COL_PUBLIC_KEY = "publickey";
    static final String COL_PERSONA_ID = "personaid";
    static final String COL_TIMESTAMP = "timestamp";

    /**
     * Shared across callers. getInstance sets it and isOwnAuthenticator reads it, both under the
     * class lock.
     */
    private static AsmDbHelper sInstance;

    private final Context mContext;
    /**
     * Null means not loaded or invalidated. loadRecords hands out copies of the list, but the
     * record objects inside are shared.
     */
    private ArrayList<AsmRegisterRecord> mRecordCache;

    private AsmDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static synchronized AsmDbHelper getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is preferred so the singleton does not hold on to an Activity.
        // The given context is used only when no application context exists.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by identity. An Activity from the same app yields the same application
        // context and reuses the instance, while a different one replaces it.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AsmDbHelper(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTHENTICATOR_INDEX is the integer primary key, so each index has at most one row.
        db.execSQL("CREATE TABLE " + AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL + " ("
                + AuthenticatorInfoColumns.AUTHENTICATOR_INDEX + " INTEGER PRIMARY KEY, "
                + AuthenticatorInfoColumns.AAID + " TEXT, "
                + AuthenticatorInfoColumns.ASSERTION_SCHEME + " TEXT, "
                + AuthenticatorInfoColumns.AUTHENTICATION_ALG + " INTEGER, "
                + AuthenticatorInfoColumns.ATTESTATION_TYPES + " TEXT, "
                + AuthenticatorInfoColumns.USER_VERIFICATION + " INTEGER, "
                + AuthenticatorInfoColumns.KEY_PROTECTION + " INTEGER, "
                + AuthenticatorInfoColumns.MATCHER_PROTECTION + " INTEGER, "
                + AuthenticatorInfoColumns.ATTACHMENT_HINT + " INTEGER, "
                + AuthenticatorInfoColumns.TC_DISPLAY + " INTEGER, "
                + AuthenticatorInfoColumns.ASM_VERSIONS + " TEXT, "
                + AuthenticatorInfoColumns.TITLE + " TEXT, "
                + AuthenticatorInfoColumns.TC_CONTENT_TYPE + " TEXT, "
                + AuthenticatorInfoColumns.AUTHENTICATOR_TYPE + " TEXT, "
                + AuthenticatorInfoColumns.USER_ENROLLED + " INTEGER, "
                + AuthenticatorInfoColumns.SUPPORTED_EXTENSION_IDS + " TEXT, "
                + AuthenticatorInfoColumns.ICON + " TEXT, "
                + AuthenticatorInfoColumns.DESCRIPTION + " TEXT, "
                + AuthenticatorInfoColumns.HAS_SETTINGS + " INTEGER, "
                + AuthenticatorInfoColumns.ROAMING_AUTHENTICATOR + " INTEGER, "
                + AuthenticatorInfoColumns.SECOND_FACTOR_ONLY + " INTEGER)");
        // One row per AAID holds both the user-verification token and the ASM token.
        db.execSQL("CREATE TABLE " + TokenStore.TOKEN_INFO_TBL + " ("
                + TokenStore.AAID + " TEXT PRIMARY KEY, "
                + TokenStore.UV_TOKEN + " BLOB, "
                + TokenStore.ASM_TOKEN + " BLOB)");
        // The config table has no key; initDefaults keeps it at a single row by deleting before it
        // inserts.
        db.execSQL("CREATE TABLE " + ConfigColumns.CONFIG_TBL + " ("
                + ConfigColumns.AUTH_INDEX + " INTEGER)");
        db.execSQL("CREATE TABLE " + REGISTER_TBL + " ("
                + AuthenticatorInfoColumns.AAID + " TEXT, "
                + COL_APP_ID + " TEXT, "
                + COL_CALLER_ID + " TEXT, "
                + COL_KEY_ID + " TEXT, "
                + COL_PUBLIC_KEY + " TEXT, "
                + COL_PERSONA_ID + " TEXT, "
                + COL_TIMESTAMP + " INTEGER, "
                + "PRIMARY KEY (" + AuthenticatorInfoColumns.AAID + ", " + COL_KEY_ID + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Called on every access. getWritableDatabase reuses the open database or opens it again, so
     * access still works after commit has closed it.
     */
    private SQLiteDatabase db() {
        return getWritableDatabase();
    }

    // ---------------------------------------------------------------- authenticators

    /**
     * Mirrors every authenticator installed in the authenticator's store that the ASM does not
     * offer yet, gives each its ASM token, and keeps the next free index in the config table.
     */
    public void initDefaults() {
        AuthDatabase authDb = AuthDatabase.getInstance(mContext);
        SQLiteDatabase db = db();
        // Starts at -1 so that, with no usable session, the config row stores 0 as the next free
        // index.
        int maxIndex = -1;
        // Each index from 0 to 255 is probed; the cast to byte turns 128 to 255 into -128 to -1.
        for (int i = 0; i < 256; i++) {
            SessionData session = authDb.findSession((byte) i);
            // Slots without a session or without challenge bytes are skipped. The challenge bytes,
            // read with the default charset, become the AAID.
            if (session == null || session.getChallenge() == null) {
                continue;
            }
            // Keeps the last usable index. For example, usable sessions at 0 and 3 leave 3 here,
            // so the config stores 4.
            maxIndex = i;
            String aaid = new String(session.getChallenge());
            // Rows are inserted only for indices not yet present, so a row already there keeps its
            // values.
            if (queryAuthenticator((short) i) == null) {
                ContentValues v = new ContentValues();
                v.put(AuthenticatorInfoColumns.AUTHENTICATOR_INDEX, i);
                v.put(AuthenticatorInfoColumns.AAID, aaid);
                // Each column takes the session getter on its line. Assertion scheme, attachment
                // hint, title, extension IDs, icon and description are left null.
                v.put(AuthenticatorInfoColumns.AUTHENTICATION_ALG, session.getSignAlgorithm());
                v.put(AuthenticatorInfoColumns.ATTESTATION_TYPES, attestationTypes(session));
                v.put(AuthenticatorInfoColumns.USER_VERIFICATION, session.getLifetime());
                v.put(AuthenticatorInfoColumns.KEY_PROTECTION, session.getKeyVersion());
                v.put(AuthenticatorInfoColumns.MATCHER_PROTECTION, session.getTokenLength());
                v.put(AuthenticatorInfoColumns.TC_DISPLAY, session.getSeqNo());
                v.put(AuthenticatorInfoColumns.TC_CONTENT_TYPE,
                        session.getAttestation() != null ? new String(session.getAttestation()) : null);
                v.put(AuthenticatorInfoColumns.AUTHENTICATOR_TYPE, String.valueOf(session.getAuthType()));
                // Fixed values for every mirrored authenticator: version "1.0" and zero for the
                // enrolled, settings, roaming and second-factor flags.
                v.put(AuthenticatorInfoColumns.ASM_VERSIONS, "1.0");
                v.put(AuthenticatorInfoColumns.USER_ENROLLED, 0);
                v.put(AuthenticatorInfoColumns.HAS_SETTINGS, 0);
                v.put(AuthenticatorInfoColumns.ROAMING_AUTHENTICATOR, 0);
                v.put(AuthenticatorInfoColumns.SECOND_FACTOR_ONLY, 0);
                db.insert(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null, v);
            }
            // A token is created only when none can be read. A row that saveUvToken made without
            // an ASM token reads as null too, and CONFLICT_REPLACE then rewrites that row whole,
            // dropping its UV token.
            if (getKeyHandleBytes(aaid) == null) {
                String token = TokenStore.newRandomToken();
                // When no token is produced, no row is written, so the next run tries again.
                if (token != null) {
                    ContentValues t = new ContentValues();
                    t.put(TokenStore.AAID, aaid);
                    t.put(TokenStore.ASM_TOKEN, token.getBytes());
                    db.insertWithOnConflict(TokenStore.TOKEN_INFO_TBL, null, t, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
        // The next free index is rewritten on every run from this run's maxIndex.
        db.delete(ConfigColumns.CONFIG_TBL, null, null);
        ContentValues c = new ContentValues();
        c.put(ConfigColumns.AUTH_INDEX, maxIndex + 1);
        db.insert(ConfigColumns.CONFIG_TBL, null, c);
    }

    /**
     * Joins the values for the two session flags with a comma. Both set gives "15879,15880", only
     * the second gives "15880", and neither gives an empty string.
     */
    private static String attestationTypes(SessionData session) {
        StringBuilder sb = new StringBuilder();
        if (session.isEnabled()) {
            sb.append(15879);
        }
        if (session.isVerified()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(15880);
        }
        return sb.toString();
    }

    /** Forgets the authenticators, tokens and registrations of an earlier install. */
    public void clearAll() {
        SQLiteDatabase db = db();
        db.delete(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null, null);
        db.delete(TokenStore.TOKEN_INFO_TBL, null, null);
        db.delete(ConfigColumns.CONFIG_TBL, null, null);
        db.delete(REGISTER_TBL, null, null);
        mRecordCache = null;
    }

    /** True when the ASM's store (once opened) offers an authenticator with this AAID. */
    public static boolean isOwnAuthenticator(String aaid) {
        AsmDbHelper helper;
        synchronized (AsmDbHelper.class) {
            helper = sInstance;
        }
        if (helper == null || aaid == null) {
            return false;
        }
        try (Cursor c = helper.db().query(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null,
                AuthenticatorInfoColumns.AAID + " = ?", new String[]{aaid}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    private boolean hasAuthenticators() {
        try (Cursor c = db().query(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null, null, null, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** Every authenticator the ASM offers, in index order (mirrored first if none is known yet). */
    public ArrayList<AuthenticatorRecord> loadAuthenticators() {
        // Mirroring happens only while the table is empty. Once any row exists, this path adds no
        // later sessions.
        if (!hasAuthenticators()) {
            initDefaults();
        }
        ArrayList<AuthenticatorRecord> list = new ArrayList<>();
        // Rows come back ordered by AUTHENTICATOR_INDEX, ascending.
        try (Cursor c = db().query(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null, null, null, null, null,
                AuthenticatorInfoColumns.AUTHENTICATOR_INDEX)) {
            while (c.moveToNext()) {
                list.add(toRecord(c));
            }
        }
        return list;
    }

    /**
     * Null when no row has this index, even after the lazy fill.
     */
    public AuthenticatorRecord findAuthenticator(short index) {
        if (!hasAuthenticators()) {
            initDefaults();
        }
        return queryAuthenticator(index);
    }

    /**
     * Skips the lazy fill, which is why initDefaults can call it without recursing.
     */
    private AuthenticatorRecord queryAuthenticator(short index) {
        try (Cursor c = db().query(AuthenticatorInfoColumns.AUTHENTICATOR_INFO_TBL, null,
                AuthenticatorInfoColumns.AUTHENTICATOR_INDEX + " = ?", new String[]{String.valueOf(index)},
                null, null, null)) {
            return c.moveToFirst() ? toRecord(c) : null;
        }
    }

    /**
     * Reads the cursor's current row; the caller positions and closes the cursor.
     */
    private static AuthenticatorRecord toRecord(Cursor c) {
        AuthenticatorRecord r = new AuthenticatorRecord();
        r.setAuthenticatorIndex(AuthenticatorInfoColumns.getAuthenticatorIndex(c));
        r.setAaid(c.getString(c.getColumnIndex(AuthenticatorInfoColumns.AAID)));
        r.setAssertionScheme(AuthenticatorInfoColumns.getAssertionScheme(c));
        r.setAttestationTypes(AuthenticatorInfoColumns.getAttestationTypes(c));
        r.setUserVerification(AuthenticatorInfoColumns.getUserVerification(c));
        r.setKeyProtection(AuthenticatorInfoColumns.getKeyProtection(c));
        r.setMatcherProtection(AuthenticatorInfoColumns.getMatcherProtection(c));
        r.setAttachmentHint(AuthenticatorInfoColumns.getAttachmentHint(c));
        r.setTcDisplay(AuthenticatorInfoColumns.getTcDisplay(c));
        r.setAsmVersions(AuthenticatorInfoColumns.getAsmVersions(c));
        r.setTitle(AuthenticatorInfoColumns.getTitle(c));
        r.setTcContentType(AuthenticatorInfoColumns.getTcContentType(c));
        r.setAuthenticatorType(AuthenticatorInfoColumns.getAuthenticatorType(c));
        r.setUserEnrolled(AuthenticatorInfoColumns.isUserEnrolled(c));
        r.setSupportedExtensionIds(AuthenticatorInfoColumns.getSupportedExtensionIds(c));
        r.setIcon(AuthenticatorInfoColumns.getIcon(c));
        r.setDescription(AuthenticatorInfoColumns.getDescription(c));
        r.setHasSettings(AuthenticatorInfoColumns.hasSettings(c));
        r.setRoamingAuthenticator(AuthenticatorInfoColumns.isRoamingAuthenticator(c));
        r.setSecondFactorOnly(AuthenticatorInfoColumns.isSecondFactorOnly(c));
        // the record has no field of its own for the authentication algorithm: it rides in version
        r.setVersion(c.getInt(c.getColumnIndex(AuthenticatorInfoColumns.AUTHENTICATION_ALG)));
        return r;
    }

    // ---------------------------------------------------------------- tokens

    /** The ASM token of an authenticator (part of every KHAccessToken), or null. */
    public byte[] getKeyHandleBytes(String aaid) {
        if (aaid == null) {
            return null;
        }
        try (Cursor c = db().query(TokenStore.TOKEN_INFO_TBL, new String[]{TokenStore.ASM_TOKEN},
                TokenStore.AAID + " = ?", new String[]{aaid}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return TokenStore.readAsmToken(c);
        }
    }

    /** Keeps the user-verification token the authenticator issued for this authenticator. */
    public boolean saveUvToken(String aaid, byte[] uvToken) {
        if (aaid == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(TokenStore.UV_TOKEN, uvToken);
        SQLiteDatabase db = db();
        // AAID is the primary key, so at most one row can match, and a count of 1 means the update
        // took effect.
        if (db.update(TokenStore.TOKEN_INFO_TBL, v, TokenStore.AAID + " = ?", new String[]{aaid}) == 1) {
            return true;
        }
        v.put(TokenStore.AAID, aaid);
        // insert returns -1 on failure, which becomes false here.
        return db.insert(TokenStore.TOKEN_INFO_TBL, null, v) != -1;
    }

    /** Drops the user-verification tokens left by a request that did not finish. */
    public void clearPending() {
        ContentValues v = new ContentValues();
        v.putNull(TokenStore.UV_TOKEN);
        db().update(TokenStore.TOKEN_INFO_TBL, v, null, null);
    }

    // ---------------------------------------------------------------- registrations

    public boolean saveRecord(AsmRegisterRecord record) {
        if (record == null || record.getAaid() == null || record.getKeyId() == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put(AuthenticatorInfoColumns.AAID, record.getAaid());
        v.put(COL_APP_ID, record.getAppId());
        v.put(COL_CALLER_ID, record.getCallerId());
        v.put(COL_KEY_ID, record.getKeyId());
        v.put(COL_PUBLIC_KEY, record.getPublicKey());
        v.put(COL_PERSONA_ID, record.getPersonaId());
        v.put(COL_TIMESTAMP, record.getTimestamp());
        // The cache is dropped before the write, so even a failed insert leads to a fresh read.
        mRecordCache = null;
        return db().insertWithOnConflict(REGISTER_TBL, null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Every registration the ASM holds (kept in memory until {@link #clearCache}). */
    public ArrayList<AsmRegisterRecord> loadRecords() {
        // A copy of the cached list, so callers adding or removing entries leave the cache intact.
        if (mRecordCache != null) {
            return new ArrayList<>(mRecordCache);
        }
        ArrayList<AsmRegisterRecord> list = new ArrayList<>();
        // Ordered by timestamp, oldest first.
        try (Cursor c = db().query(REGISTER_TBL, null, null, null, null, null, COL_TIMESTAMP)) {
            while (c.moveToNext()) {
                AsmRegisterRecord r = new AsmRegisterRecord();
                r.setAaid(c.getString(c.getColumnIndex(AuthenticatorInfoColumns.AAID)));
                r.setAppId(c.getString(c.getColumnIndex(COL_APP_ID)));
                r.setCallerId(c.getString(c.getColumnIndex(COL_CALLER_ID)));
                r.setKeyId(c.getString(c.getColumnIndex(COL_KEY_ID)));
                r.setPublicKey(c.getString(c.getColumnIndex(COL_PUBLIC_KEY)));
                r.setPersonaId(c.getString(c.getColumnIndex(COL_PERSONA_ID)));
                r.setTimestamp(c.getLong(c.getColumnIndex(COL_TIMESTAMP)));
                list.add(r);
            }
        }
        mRecordCache = list;
        return new ArrayList<>(list);
    }

    /** The key IDs registered with an authenticator. */
    public String[] getKeyIds(String aaid) {
        ArrayList<String> ids = new ArrayList<>();
        for (AsmRegisterRecord r : loadRecords()) {
            if (aaid != null && aaid.equals(r.getAaid())) {
                ids.add(r.getKeyId());
            }
        }
        return ids.toArray(new String[0]);
    }

    /** Removes the registrations of an app with an authenticator: one key, or every key when keyId is empty. */
    public int deleteRecords(String aaid, String appId, String keyId) {
        mRecordCache = null;
        // For example, keyId "" removes every key the app registered with that authenticator,
        // while "k1" removes only that row.
        if (keyId == null || keyId.isEmpty()) {
            return db().delete(REGISTER_TBL, AuthenticatorInfoColumns.AAID + " = ? AND " + COL_APP_ID + " = ?",
                    new String[]{aaid, appId});
        }
        return db().delete(REGISTER_TBL, AuthenticatorInfoColumns.AAID + " = ? AND " + COL_APP_ID + " = ? AND "
                + COL_KEY_ID + " = ?", new String[]{aaid, appId, keyId});
    }

    public void clearCache() {
        mRecordCache = null;
    }

    /** Ends the request's use of the store: the cache goes and the database is closed. */
    public void commit() {
        mRecordCache = null;
        close();
    }
}
