/*
 * Describes one authenticator as a JSON-mapped bean: boxed Short and Integer fields stay null when
 * unset, boolean flags default to false, and arrays are held by reference. toJson10 and fromJson2
 * each build their own pretty-printing Gson instead of using the shared instance, so JSON keys are
 * the field names exactly as declared. fromJson2 copies every field from a parsed temporary
 * object, so a JSON key that is missing resets that field to its default rather than keeping the
 * old value.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthenticatorInfo implements UAFObject
{
    /**
     * Boxed so the value can be absent: Gson leaves it null when the key is missing and, with
     * default settings, omits it from output.
     */
    private Short authenticatorIndex;
    private Version[] asmVersions;
    /**
     * Serialized under the key isUserEnrolled, not userEnrolled, because Gson uses the field name
     * and not the getter.
     */
    private boolean isUserEnrolled;
    private boolean hasSettings;
    private String aaid;
    private String assertionScheme;
    /**
     * Boxed like the other code fields; its values are defined outside this class and are passed
     * through without checks.
     */
    private Short authenticationAlgorithm;
    private Short[] attestationTypes;
    /**
     * Integer rather than Short, unlike the neighbouring code fields, so values above
     * Short.MAX_VALUE fit.
     */
    private Integer userVerification;
    private Short keyProtection;
    private Short matcherProtection;
    private Integer attachmentHint;
    /**
     * Like isUserEnrolled, this field and isRoamingAuthenticator keep their is prefix as JSON
     * keys.
     */
    private boolean isSecondFactorOnly;
    private boolean isRoamingAuthenticator;
    private String[] supportedExtensionIDs;
    private Short tcDisplay;
    /**
     * Stored as given; no code ties it to tcDisplay or tcDisplayPNGCharacteristics.
     */
    private String tcDisplayContentType;
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    private String title;
    private String description;
    private String icon;
    /**
     * The setter and getter pass the same array reference, so callers share the array with this
     * object.
     */
    private String[] keyID;

    /**
     * Leaves every field at its default. Gson also uses this constructor when parsing, so parsed
     * objects start from the same state.
     */
    public AuthenticatorInfo() {
    }

    public Short getAuthenticatorIndex() {
        return authenticatorIndex;
    }
    public void setAuthenticatorIndex(Short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }
    @Override
    public void validate() {

    }
    public String getTitle() {
        return this.title;
    }
    public String getAssertionScheme() {
        return this.assertionScheme;
    }
    public void setKeyProtection(Short keyProtection) {
        this.keyProtection = keyProtection;
    }
    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }
    public boolean isUserEnrolled() {
        return isUserEnrolled;
    }
    public String getIcon() {
        return this.icon;
    }
    public String[] getKeyID() {
        return this.keyID;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public Short getKeyProtection() {
        return this.keyProtection;
    }
    public void setSecondFactorOnly(boolean isSecondFactorOnly) {
        this.isSecondFactorOnly = isSecondFactorOnly;
    }
    public String getAaid() {
        return this.aaid;
    }
    public Short getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }
    public void setKeyID(String[] keyID) {
        this.keyID = keyID;
    }
    public void setTcDisplay(Short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }
    public boolean isRoamingAuthenticator() {
        return isRoamingAuthenticator;
    }
    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }
    public void setUserVerification(Integer userVerification) {
        this.userVerification = userVerification;
    }
    public Version[] getAsmVersions() {
        return this.asmVersions;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public Short getTcDisplay() {
        return tcDisplay;
    }
    public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }
    public Integer getAttachmentHint() {
        return attachmentHint;
    }
    /**
     * Stores the supported-ASM-versions array under asmVersions, which is the name used in JSON.
     */
    public void setAsmVersions(Version[] supportedASMVersions) {
        this.asmVersions = supportedASMVersions;
    }
    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }
    public boolean isSecondFactorOnly() {
        return isSecondFactorOnly;
    }
    public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
        this.isRoamingAuthenticator = isRoamingAuthenticator;
    }
    public void setUserEnrolled(boolean isUserEnrolled) {
        this.isUserEnrolled = isUserEnrolled;
    }
    public void setTcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
    }
    public String[] getSupportedExtensionIDs() {
        return supportedExtensionIDs;
    }
    public boolean hasSettings() {
        return hasSettings;
    }
    public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
    }
    public Short[] getAttestationTypes() {
        return attestationTypes;
    }
    public String getDescription() {
        return this.description;
    }
    public void setAttestationTypes(Short[] attestationTypes) {
        this.attestationTypes = attestationTypes;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public Integer getUserVerification() {
        return userVerification;
    }
    public Short getMatcherProtection() {
        return matcherProtection;
    }
    public void setMatcherProtection(Short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }
    public void setAttachmentHint(Integer attachmentHint) {
        this.attachmentHint = attachmentHint;
    }
    public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
        return this.tcDisplayPNGCharacteristics;
    }
    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
    /**
     * Parses into a temporary object, then copies fields one by one into this instance. keyID is
     * in the copy list, so a value read from JSON replaces this object's previous keyID.
     * Pretty printing affects only output, not parsing.
     */
    @Override
    public void fromJson2(String json) {
        Gson gson=new GsonBuilder().setPrettyPrinting().create();
        // Parsing into this.getClass() means a subclass instance reads its own extra fields into
        // the temporary object, but only the fields below are copied back.
        AuthenticatorInfo info = gson.fromJson(json, this.getClass());
        this.authenticatorIndex=info.getAuthenticatorIndex();
        // Arrays are taken by reference from the temporary object, which is then discarded, so
        // nothing else holds them.
        this.asmVersions=info.getAsmVersions();
        // Primitive booleans read as false when the key is missing from the JSON.
        this.isUserEnrolled=info.isUserEnrolled();
        this.hasSettings=info.hasSettings();
        this.aaid=info.getAaid();
        this.assertionScheme=info.getAssertionScheme();
        this.authenticationAlgorithm=info.getAuthenticationAlgorithm();
        this.attestationTypes=info.getAttestationTypes();
        this.userVerification=info.getUserVerification();
        this.keyProtection=info.getKeyProtection();
        this.matcherProtection=info.getMatcherProtection();
        this.attachmentHint=info.getAttachmentHint();
        this.isSecondFactorOnly=info.isSecondFactorOnly();
        this.isRoamingAuthenticator=info.isRoamingAuthenticator();
        this.supportedExtensionIDs=info.getSupportedExtensionIDs();
        this.tcDisplay=info.getTcDisplay();
        this.tcDisplayContentType=info.getTcDisplayContentType();
        this.tcDisplayPNGCharacteristics=info.getTcDisplayPNGCharacteristics();
        this.title=info.getTitle();
        this.description=info.getDescription();
        this.icon=info.getIcon();
        this.keyID=info.getKeyID();
    }

    /**
     * Pretty-printed JSON of every non-transient field, including keyID, so toJson10 and fromJson2
     * round-trip keyID.
     */
    @Override
    public String toJson10() {
        // Nulls are omitted with these builder settings, so unset boxed fields and arrays do not
        // appear in the output.
        Gson gson=new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

}
