/*
 * Describes one authenticator's capabilities and display data as a record that Gson converts to
 * and from JSON, with toString listing every field. Most numeric and flag fields are boxed, so a
 * value missing from parsed JSON stays null and toJson leaves it out. Their getters, however,
 * return primitives and unbox on every call, while their setters take primitives and box them.
 * Array getters return the stored arrays themselves, not copies.
 */
package com.dalleria.oms.asm.command;

import com.priretec.fido.model.RecordHeader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.auth.utility.crypto.DocumentParser;

import java.util.Arrays;

public class AuthenticatorInfo {
    private String aaid;
    private Version[] asmVersions;
    private String assertionScheme;
    /**
     * Boxed so that a missing attachmentHint stays null instead of 0; getAttachmentHint unboxes
     * it.
     */
    private Integer attachmentHint;
    /**
     * An array of boxed Shorts, so single entries can be null when the JSON list contains null
     * members.
     */
    private Short[] attestationTypes;
    private Short authenticationAlgorithm;
    /**
     * Boxed here but read as a primitive through getAuthenticatorIndex, so a parsed record without
     * an index throws NullPointerException there.
     */
    private Short authenticatorIndex;
    private String description;
    /**
     * Each Boolean flag is read through a boolean getter, so an unset flag throws
     * NullPointerException on read instead of reading false.
     */
    private Boolean hasSettings;
    private String icon;
    private Boolean isRoamingAuthenticator;
    private Boolean isSecondFactorOnly;
    private Boolean isUserEnrolled;
    private Short keyProtection;
    private Short matcherProtection;
    private String[] supportedExtensionIDs;
    private Short tcDisplay;
    private String tcDisplayContentType;
    /**
     * Gson maps each JSON object in this list onto a RecordHeader.
     */
    private RecordHeader[] tcDisplayPNGCharacteristics;
    private String title;
    private Integer userVerification;

    /**
     * Gson builds the object through the default constructor and checks nothing beyond JSON
     * syntax, so any field may be null afterwards; null or empty input returns null.
     */
    public static AuthenticatorInfo fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, AuthenticatorInfo.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(DocumentParser.decodeString(""));
        }
    }

    public String getTcDisplayContentType() {
        return this.tcDisplayContentType;
    }

    /**
     * Unboxes authenticationAlgorithm, so calling this while the field is null, as after parsing
     * JSON without it, throws NullPointerException.
     */
    public short getAuthenticationAlgorithm() {
        return this.authenticationAlgorithm;
    }

    /**
     * Unboxes matcherProtection, with the same NullPointerException when it is unset.
     */
    public short getMatcherProtection() {
        return this.matcherProtection;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public String getAaid() {
        return this.aaid;
    }

    public String getAssertionScheme() {
        return this.assertionScheme;
    }

    @Override
    public String toString() {
        // The print order differs from the declaration order: index, versions and flags come
        // first, and title, description and icon come last; arrays go through Arrays.toString and
        // nulls print as "null".
        StringBuilder insert = new StringBuilder().insert(0, FieldSeparators.decode(""));
        insert.append(this.authenticatorIndex);
        insert.append(DocumentParser.decodeString(""));
        insert.append(Arrays.toString(this.asmVersions));
        insert.append(FieldSeparators.decode(""));
        insert.append(this.isUserEnrolled);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.hasSettings);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.aaid);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.assertionScheme);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.authenticationAlgorithm);
        insert.append(DocumentParser.decodeString(""));
        insert.append(Arrays.toString(this.attestationTypes));
        insert.append(FieldSeparators.decode(""));
        insert.append(this.userVerification);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.keyProtection);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.matcherProtection);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.attachmentHint);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.isSecondFactorOnly);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.isRoamingAuthenticator);
        insert.append(FieldSeparators.decode(""));
        insert.append(Arrays.toString(this.supportedExtensionIDs));
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.tcDisplay);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.tcDisplayContentType);
        insert.append(DocumentParser.decodeString(""));
        insert.append(Arrays.toString(this.tcDisplayPNGCharacteristics));
        insert.append(FieldSeparators.decode(""));
        insert.append(this.title);
        insert.append(DocumentParser.decodeString(""));
        insert.append(this.description);
        insert.append(FieldSeparators.decode(""));
        insert.append(this.icon);
        insert.append(DocumentParser.decodeString(""));
        return insert.toString();
    }

    public String getDescription() {
        return this.description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    /**
     * Unboxes tcDisplay, so it needs the field to have been set or parsed.
     */
    public short getTcDisplay() {
        return this.tcDisplay;
    }

    public short getKeyProtection() {
        return this.keyProtection;
    }

    /**
     * Unboxes the Boolean field, so an unset value throws NullPointerException instead of reading
     * false.
     */
    public boolean isUserEnrolled() {
        return this.isUserEnrolled;
    }

    /**
     * Takes a primitive and boxes it, so no setter can put a field back to null; only a new
     * instance or parsed JSON leaves it null.
     */
    public void setKeyProtection(short keyProtection) {
        this.keyProtection = keyProtection;
    }

    /**
     * Unboxes the Integer field to int, with the same NullPointerException when userVerification
     * is unset.
     */
    public int getUserVerification() {
        return this.userVerification;
    }

    public boolean hasSettings() {
        return this.hasSettings;
    }

    public Version[] getAsmVersions() {
        return this.asmVersions;
    }

    public void setMatcherProtection(short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public boolean isRoamingAuthenticator() {
        return this.isRoamingAuthenticator;
    }

    public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }

    /**
     * Unboxes attachmentHint; a record parsed without it cannot be read through this method.
     */
    public int getAttachmentHint() {
        return this.attachmentHint;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The setter name drops the "is" prefix but writes the isSecondFactorOnly field, and that
     * field name is also the JSON key Gson uses.
     */
    public void setSecondFactorOnly(boolean isSecondFactorOnly) {
        this.isSecondFactorOnly = isSecondFactorOnly;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Short[] getAttestationTypes() {
        return this.attestationTypes;
    }

    public void setUserEnrolled(boolean isUserEnrolled) {
        this.isUserEnrolled = isUserEnrolled;
    }

    public void setTcDisplay(short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }

    /**
     * Unboxes authenticatorIndex; it throws NullPointerException until the index has been set or
     * parsed.
     */
    public short getAuthenticatorIndex() {
        return this.authenticatorIndex;
    }

    public void setTcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
    }

    public String[] getSupportedExtensionIDs() {
        return this.supportedExtensionIDs;
    }

    public void setUserVerification(int userVerification) {
        this.userVerification = userVerification;
    }

    /**
     * Returns the stored array itself, so changes to its entries change this record.
     */
    public RecordHeader[] getTcDisplayPNGCharacteristics() {
        return this.tcDisplayPNGCharacteristics;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isSecondFactorOnly() {
        return this.isSecondFactorOnly;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAsmVersions(Version[] asmVersions) {
        this.asmVersions = asmVersions;
    }

    public void setAttachmentHint(int attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    public void setAttestationTypes(Short[] attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    /**
     * Boxes the value, after which getAuthenticatorIndex returns it without throwing.
     */
    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
        this.isRoamingAuthenticator = isRoamingAuthenticator;
    }

    public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
    }

    public void setTcDisplayPNGCharacteristics(RecordHeader[] tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
}
