/*
 * Builds registration and sign assertions byte by byte from nested TLV elements, Base64URL-encodes
 * them as an ASM would, and checks what the assertion classes extract: the AAID text and the
 * counter. A registration assertion that lacks the element following its inner data must fail to
 * parse.
 */
package com.priretec.fido.uaf.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The assertions an ASM returns, in the UAFV1TLV form of the UAF Authenticator Commands 1.0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssertionParseTest {
    private static final String AAID = "ABCD#0001";

    /** One TLV element: tag and length little-endian, then the value. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag & 0xff);
        out.write((tag >> 8) & 0xff);
        out.write(value.size() & 0xff);
        out.write((value.size() >> 8) & 0xff);
        byte[] v = value.toByteArray();
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** The ASM's Base64URL text of an assertion. */
    static String base64url(byte[] data) {
        // Uses the URL-safe alphabet with no padding, the form that setAssertion is given.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Lets tests write bytes as ints; values above 127 wrap to negative bytes.
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] regAssertion(String aaid) {
        // The inner data holds six elements. 0x100 >> 8 is 1, so one element is the seven bytes
        // 1,0,1,1,0,1,1. The eight bytes 0,0,0,0,7,0,0,0, read as two little-endian four-byte
        // values, give 0 and 7, and the 7 is the counter the test expects back as text.
        byte[] krd = tlv(0x3E03,
                tlv(0x2E0B, aaid.getBytes(StandardCharsets.US_ASCII)),
                tlv(0x2E0E, bytes(1, 0, 1, 1, 0, 0x100 >> 8, 1)),
                tlv(0x2E0A, new byte[32]),
                tlv(0x2E09, bytes(1, 2, 3, 4)),
                tlv(0x2E0D, bytes(0, 0, 0, 0, 7, 0, 0, 0)),
                tlv(0x2E0C, new byte[65]));
        // The outer element holds the inner data followed by one element that nests a 70-byte zero
        // block.
        return tlv(0x3E01, krd, tlv(0x3E08, tlv(0x2E06, new byte[70])));
    }

    @Test
    public void registrationAssertionGivesTheAaid() {
        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
        assertion.setAssertionScheme("UAFV1TLV");
        assertion.setAssertion(base64url(regAssertion(AAID)));

        assertTrue(assertion.parseAssertion());
        assertEquals(AAID, assertion.getRegAssertionString());
        assertEquals("7", assertion.getRegAssertionCounter());
    }

    @Test
    public void registrationAssertionWithoutAttestationIsRefused() {
        // Only the AAID remains inside, nothing follows the inner data, and setAssertionScheme is
        // never called.
        byte[] noAttestation = tlv(0x3E01, tlv(0x3E03, tlv(0x2E0B, AAID.getBytes(StandardCharsets.US_ASCII))));
        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
        assertion.setAssertion(base64url(noAttestation));

        assertFalse(assertion.parseAssertion());
    }

    @Test
    public void signAssertionGivesTheAaid() {
        // Here the counter element is a single four-byte value, 5, which comes back as the text
        // "5".
        byte[] signedData = tlv(0x3E04,
                tlv(0x2E0B, AAID.getBytes(StandardCharsets.US_ASCII)),
                tlv(0x2E0E, bytes(1, 0, 1, 1, 0)),
                tlv(0x2E0F, new byte[8]),
                tlv(0x2E0A, new byte[32]),
                tlv(0x2E09, bytes(1, 2, 3, 4)),
                tlv(0x2E0D, bytes(5, 0, 0, 0)));
        // Unlike in the registration form, the 70-byte element sits directly beside the signed
        // data instead of inside another element.
        byte[] auth = tlv(0x3E02, signedData, tlv(0x2E06, new byte[70]));
        AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
        assertion.setAssertionScheme("UAFV1TLV");
        assertion.setAssertion(base64url(auth));

        assertTrue(assertion.parseAssertion());
        assertEquals(AAID, assertion.getAuthAssertionText());
        assertEquals("5", assertion.getAuthAssertionCounter());
    }
}
