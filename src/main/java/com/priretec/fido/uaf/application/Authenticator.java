/*
 * Builds a list entry from the values an AuthenticatorInfo reports, plus the UAF versions passed
 * in. Scalar values are read once, while arrays are kept as the references the getters return.
 * from is the only code that sets fields and getAaid the only reader here. The three static String
 * methods return their argument untouched and touch no field.
 */
package com.priretec.fido.uaf.application;

import com.priretec.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.priretec.fido.uaf.protocol.Version;

/**
 * One authenticator the UAF client offers (FIDO UAF Application API 1.0, 3.1.2 Authenticator),
 * as listed in DiscoveryData.
 */
public class Authenticator {
    private String title;
    private String aaid;
    private String description;
    private Version[] supportedUAFVersions;
    private String assertionScheme;
    /**
     * Boxed Short and Integer fields can hold null when the info gives none; isSecondFactorOnly is
     * a primitive, so it always has a value.
     */
    private Short authenticationAlgorithm;
    private Short[] attestationTypes;
    private Integer userVerification;
    private Short keyProtection;
    private Short matcherProtection;
    private Integer attachmentHint;
    private boolean isSecondFactorOnly;
    private String[] supportedExtensionIDs;
    private Short tcDisplay;
    private String tcDisplayContentType;
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    private String icon;

    /** The entry for an authenticator an ASM reported. */
    public static Authenticator from(com.priretec.fido.uaf.protocol.AuthenticatorInfo info, Version[] uafVersions) {
        // A null info throws NullPointerException at the first getter. uafVersions is stored as
        // given, null included, and no array is copied, so later changes to the arrays show
        // through this entry.
        Authenticator a = new Authenticator();
        a.title = info.getTitle();
        a.aaid = info.getAaid();
        a.description = info.getDescription();
        a.supportedUAFVersions = uafVersions;
        a.assertionScheme = info.getAssertionScheme();
        a.authenticationAlgorithm = info.getAuthenticationAlgorithm();
        a.attestationTypes = info.getAttestationTypes();
        a.userVerification = info.getUserVerification();
        a.keyProtection = info.getKeyProtection();
        a.matcherProtection = info.getMatcherProtection();
        a.attachmentHint = info.getAttachmentHint();
        a.isSecondFactorOnly = info.isSecondFactorOnly();
        a.supportedExtensionIDs = info.getSupportedExtensionIDs();
        a.tcDisplay = info.getTcDisplay();
        a.tcDisplayContentType = info.getTcDisplayContentType();
        a.tcDisplayPNGCharacteristics = info.getTcDisplayPNGCharacteristics();
        a.icon = info.getIcon();
        return a;
    }

    public String getAaid() {
        return aaid;
    }

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String unscramble(String s) {
        return s;
    }
}
