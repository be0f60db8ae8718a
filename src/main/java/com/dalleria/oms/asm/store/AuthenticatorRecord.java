/*
 * Mutable in-memory copy of one authenticator info row. Each of its twenty-one fields has a getter
 * and a setter, with types matching what AuthenticatorInfoColumns reads: short for index, display,
 * hint and protection values, int for user verification, booleans for flag columns and strings for
 * the rest. Nothing here validates values, so fields never set stay at the Java defaults of null,
 * 0 or false.
 */
package com.dalleria.oms.asm.store;

import com.priretec.fido.util.Base64Helper;
import com.dalleria.oms.asm.FieldSeparators;

public class  AuthenticatorRecord {

    private short authenticatorIndex;
    private boolean secondFactorOnly;
    private String description;
    private String title;
    private int userVerification;
    private String tcContentType;
    private String asmVersions;
    /**
     * Unlike the other fields, version has no column name or cursor reader in
     * AuthenticatorInfoColumns.
     */
    private int version;
    private short tcDisplay;
    private boolean roamingAuthenticator;
    private String authenticatorType;
    private String attestationTypes;
    /**
     * Mirrors AuthenticatorInfoColumns.isUserEnrolled, which maps only a stored 1 to true.
     */
    private boolean userEnrolled;
    private short attachmentHint;
    private String icon;
    private String supportedExtensionIds;
    private String aaid;
    private String assertionScheme;
    private boolean hasSettings;
    private short keyProtection;
    private short matcherProtection;

    // reverses the alternating two-key XOR applied to embedded strings
    public static String decode(String s) {
        char[] a = s.toCharArray();

        for(int i = s.length()-1; i >= 0; i--) {
            a[i] = (char)(a[i] ^ 0x50);

            if(i - 1 >= 0) {
                a[i-1] = (char)(a[i-1] ^ 0x47);
                i--;
            }
            else {
                break;
            }
        }

        return new String(a);
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public String getSupportedExtensionIds()
    {
        return supportedExtensionIds;
    }

    public String getDescription()
    {
        return description;
    }

    public short getTcDisplay() {
        return tcDisplay;
    }

    public String getTitle() {
        return title;
    }

    public String getAttestationTypes() {
        return attestationTypes;
    }

    public String getIcon() {
        return icon;
    }

    public String getAuthenticatorType()
    {
        return authenticatorType;
    }

    public short getAttachmentHint() {
        return attachmentHint;
    }

    @Override
    public String toString()
    {
        // Prints all twenty-one fields in an order that differs from the declarations. Each field
        // is preceded by separator text that alternates between Base64Helper.xorDecode and
        // FieldSeparators.decode, and one more separator follows aaid. Null strings appear as null
        // and booleans as true or false.
        return Base64Helper.xorDecode("")+icon+
                FieldSeparators.decode("")+authenticatorIndex+
                Base64Helper.xorDecode("")+authenticatorType+
                FieldSeparators.decode("")+secondFactorOnly+
                Base64Helper.xorDecode("")+roamingAuthenticator+
                FieldSeparators.decode("")+attestationTypes+
                Base64Helper.xorDecode("")+matcherProtection+
                FieldSeparators.decode("")+description+
                Base64Helper.xorDecode("")+userVerification+
                FieldSeparators.decode("")+attachmentHint+
                Base64Helper.xorDecode("")+tcDisplay+
                FieldSeparators.decode("")+version+
                Base64Helper.xorDecode("")+hasSettings+
                FieldSeparators.decode("")+userEnrolled+
                Base64Helper.xorDecode("")+assertionScheme+
                FieldSeparators.decode("")+keyProtection+
                Base64Helper.xorDecode("")+asmVersions+
                FieldSeparators.decode("")+title+
                Base64Helper.xorDecode("")+tcContentType+
                FieldSeparators.decode("")+supportedExtensionIds+
                Base64Helper.xorDecode("")+aaid+
                FieldSeparators.decode("");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public void setAsmVersions(String asmVersions) {
        this.asmVersions = asmVersions;
    }

    public short getKeyProtection() {
        return keyProtection;
    }

    public String getAsmVersions() {
        return asmVersions;
    }

    public void setTcContentType(String tcContentType) {
        this.tcContentType = tcContentType;

    }

    public void setAttestationTypes(String attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    public short getMatcherProtection() {
        return matcherProtection;
    }

    /**
     * Returns the tcContentType field; there is no plain getTcContentType here, so callers must
     * use this name.
     */
    public String getTcContentTypeValue() {
        return tcContentType;
    }

    public boolean isUserEnrolled() {
        return userEnrolled;
    }

    public void setUserEnrolled(boolean userEnrolled) {
        this.userEnrolled = userEnrolled;
    }

    public int getUserVerification() {
        return userVerification;
    }

    /**
     * Shares its name with the cursor helper AuthenticatorInfoColumns.hasSettings but only returns
     * the stored field.
     */
    public boolean hasSettings() {
        return hasSettings;
    }

    public String getAaid()
    {
        return aaid;
    }

    public void setMatcherProtection(short matcherProtection)
    {
        this.matcherProtection = matcherProtection;
    }

    public void setAttachmentHint(short attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    public boolean isRoamingAuthenticator() {
        return roamingAuthenticator;
    }

    public boolean isSecondFactorOnly() {
        return secondFactorOnly;
    }

    public void setSecondFactorOnly(boolean secondFactorOnly) {
        this.secondFactorOnly = secondFactorOnly;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setKeyProtection(short keyProtection) {
        this.keyProtection = keyProtection;

    }

    public void setUserVerification(int userVerification) {
        this.userVerification = userVerification;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored as short, matching what AuthenticatorInfoColumns.getAuthenticatorIndex reads.
     */
    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setTcDisplay(short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }

    public void setAaid(String aaid)
    {
        this.aaid = aaid;
    }

    public void setAuthenticatorType(String authenticatorType)
    {
        this.authenticatorType = authenticatorType;

    }

    public void setRoamingAuthenticator(boolean roamingAuthenticator) {
        this.roamingAuthenticator = roamingAuthenticator;
    }

    public void setSupportedExtensionIds(String supportedExtensionIds)
    {
        this.supportedExtensionIds = supportedExtensionIds;
    }

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

}
