/*
 * Checks Policy.match, which takes a policy parsed by Gson and an array of AuthenticatorInfo and
 * returns groups of authenticators that satisfy it. An accepted entry with one criteria gives one
 * group per matching authenticator. An entry with several criteria gives a single group only if
 * each criteria finds an authenticator. Disallowed criteria drop the authenticators they match,
 * down to a single key id. getAaids returns the AAID named in the criteria even when nothing
 * matches.
 */
package com.priretec.fido.uaf.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import org.junit.Test;

public class PolicyTest {

    /**
     * Every test authenticator gets the UAFV1TLV scheme, so a criteria on assertionSchemes matches
     * all of them; they differ only in AAID and userVerification.
     */
    private static AuthenticatorInfo info(String aaid, int userVerification) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.setAaid(aaid);
        info.setUserVerification(userVerification);
        info.setAssertionScheme("UAFV1TLV");
        return info;
    }

    /**
     * FINGER and OTHER_FINGER share userVerification 2 under different AAIDs, and PIN alone has 4.
     */
    private static final AuthenticatorInfo FINGER = info("AAAA#0001", 2);
    private static final AuthenticatorInfo PIN = info("BBBB#0002", 4);
    private static final AuthenticatorInfo OTHER_FINGER = info("CCCC#0003", 2);
    private static final AuthenticatorInfo[] ALL = { FINGER, PIN, OTHER_FINGER };

    private static Policy policy(String json) {
        return GsonHolder.GSON.fromJson(json, Policy.class);
    }

    @Test
    public void acceptedCriteriaGiveOneGroupPerMatchingAuthenticator() {
        Policy p = policy("{\"accepted\":[[{\"userVerification\":2,\"assertionSchemes\":[\"UAFV1TLV\"]}],"
                + "[{\"aaid\":[\"BBBB#0002\"]}]]}");

        // The first entry matches FINGER and OTHER_FINGER in the order of ALL, one group each, and
        // the second entry adds PIN, giving three groups.
        AuthenticatorInfo[][] groups = p.match(ALL);

        assertEquals(3, groups.length);
        assertArrayEquals(new AuthenticatorInfo[] { FINGER }, groups[0]);
        assertArrayEquals(new AuthenticatorInfo[] { OTHER_FINGER }, groups[1]);
        assertArrayEquals(new AuthenticatorInfo[] { PIN }, groups[2]);
    }

    @Test
    public void combinationNeedsAnAuthenticatorForEachCriteria() {
        Policy both = policy("{\"accepted\":[[{\"aaid\":[\"AAAA#0001\"]},{\"userVerification\":4}]]}");
        // No authenticator has userVerification 16, so the whole combination gives no group even
        // though FINGER meets its first criteria.
        Policy missing = policy("{\"accepted\":[[{\"aaid\":[\"AAAA#0001\"]},{\"userVerification\":16}]]}");

        assertArrayEquals(new AuthenticatorInfo[][] { { FINGER, PIN } }, both.match(ALL));
        assertEquals(0, missing.match(ALL).length);
    }

    @Test
    public void disallowedAuthenticatorsAreLeftOut() {
        // userVerification 2 picks FINGER and OTHER_FINGER, and the disallowed AAID then removes
        // FINGER.
        Policy p = policy("{\"accepted\":[[{\"userVerification\":2}]],\"disallowed\":[{\"aaid\":[\"AAAA#0001\"]}]}");

        assertArrayEquals(new AuthenticatorInfo[][] { { OTHER_FINGER } }, p.match(ALL));
    }

    @Test
    public void disallowedKeyOnlyLeavesOutTheAuthenticatorHoldingIt() {
        // Both authenticators share an AAID. Only the one holding key1 is excluded, and the one
        // with no key ids still matches.
        AuthenticatorInfo registered = info("AAAA#0001", 2);
        registered.setKeyID(new String[] { "key1" });
        Policy p = policy("{\"accepted\":[[{\"aaid\":[\"AAAA#0001\"]}]],"
                + "\"disallowed\":[{\"aaid\":[\"AAAA#0001\"],\"keyIDs\":[\"key1\"]}]}");

        assertEquals(0, p.match(new AuthenticatorInfo[] { registered }).length);
        assertEquals(1, p.match(new AuthenticatorInfo[] { info("AAAA#0001", 2) }).length);
    }

    @Test
    public void anAlgorithmMatchesOnlyItsOwnCode() {
        AuthenticatorInfo rsa = info("AAAA#0001", 2);
        rsa.setAuthenticationAlgorithm((short) 3);
        AuthenticatorInfo ecdsa = info("BBBB#0002", 2);
        ecdsa.setAuthenticationAlgorithm((short) 1);
        // Only the authenticator whose authenticationAlgorithm is 1 is kept; the one with 3 is
        // left out.
        Policy p = policy("{\"accepted\":[[{\"authenticationAlgorithms\":[1]}]]}");

        assertArrayEquals(new AuthenticatorInfo[][] { { ecdsa } }, p.match(new AuthenticatorInfo[] { rsa, ecdsa }));
    }

    @Test
    public void noAuthenticatorMatches() {
        Policy p = policy("{\"accepted\":[[{\"aaid\":[\"DDDD#0004\"]}]]}");

        // An AAID that no authenticator has gives an empty result.
        assertEquals(0, p.match(ALL).length);
        assertArrayEquals(new String[] { "DDDD#0004" }, p.getAaids());
    }
}
