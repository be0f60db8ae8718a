/*
 * Parses UAF registration requests with RegReq.parseRequest and checks the codes that prepare
 * throws for a version without a minor, a missing challenge, a facet outside the trusted list and
 * an unreadable trusted list. It also checks the parse error for input that is not a message
 * array. Each request's policy accepts a single AAID, which parsed installs as the only
 * authenticator, so only the check under test can refuse the request.
 */
package com.priretec.fido.uaf.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The checks RegReq and AuthReq make on a request before any authenticator is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegReqTest {
    private static final String FACET = "https://rp.example";

    private static String regRequest(String upv, String challenge) {
        // upv is inserted as raw JSON, so a test can pass a partial version; a null challenge
        // leaves the challenge member out entirely.
        return "[{\"header\":{\"upv\":" + upv + ",\"op\":\"Reg\",\"appID\":\"" + FACET + "\",\"serverData\":\"sd\"},"
                + (challenge == null ? "" : "\"challenge\":\"" + challenge + "\",")
                + "\"username\":\"alice\",\"policy\":{\"accepted\":[[{\"aaid\":[\"AAAA#0001\"]}]]}}]";
    }

    private static RegReq parsed(String request) throws UAFException {
        RegReq req = new RegReq();
        req.parseRequest(request);
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.setAaid("AAAA#0001");
        req.setAuthInfos(new AuthenticatorInfo[] { info });
        return req;
    }

    /**
     * The trailing return is never reached because fail throws, but the compiler needs it; any
     * other UAFException type propagates and fails the test.
     */
    private static int invalidCode(RegReq req, String facet) throws UAFException {
        try {
            req.prepare(facet, null);
        } catch (InvalidException e) {
            return e.getErrorCode();
        }
        fail("no InvalidException");
        return 0;
    }

    @Test
    public void versionWithoutMinorIsRefused() throws Exception {
        assertEquals(-9, invalidCode(parsed(regRequest("{\"major\":1,\"minor\":null}", "Y2hhbGxlbmdlMTIz")), FACET));
    }

    @Test
    public void missingChallengeIsRefused() throws Exception {
        assertEquals(-9, invalidCode(parsed(regRequest("{\"major\":1,\"minor\":0}", null)), FACET));
    }

    @Test
    public void facetOutsideTheTrustedListIsRefused() throws Exception {
        RegReq req = parsed(regRequest("{\"major\":1,\"minor\":0}", "Y2hhbGxlbmdlMTIz"));
        // The list names only FACET, so any other facet falls outside it.
        req.setTrustedFacets("{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"" + FACET + "\"]}]}");

        try {
            req.prepare("https://other.example", null);
            fail("untrusted facet accepted");
        } catch (UAFException e) {
            assertEquals(-14, e.getErrorCode());
        }
    }

    @Test
    public void unreadableTrustedListRefusesEveryFacet() throws Exception {
        RegReq req = parsed(regRequest("{\"major\":1,\"minor\":0}", "Y2hhbGxlbmdlMTIz"));
        // A trusted list that cannot be parsed gives the same -14 as an unlisted facet, even for
        // FACET itself.
        req.setTrustedFacets("{not json");

        try {
            req.prepare(FACET, null);
            fail("unreadable list accepted");
        } catch (UAFException e) {
            assertEquals(-14, e.getErrorCode());
        }
    }

    @Test
    public void unparsableRequestGives1400() {
        try {
            // An object is given where a message array is expected.
            new RegReq().parseRequest("{}");
            fail("parsed");
        } catch (UAFException e) {
            assertEquals(1400, e.getErrorCode());
        }
    }
}
