/*
 * Filled from the UAF JSON and then queried. getMatchCriteria flattens accepted, getAaids and
 * isUserEnrolled scan that flat list, and match pairs the policy with the given authenticators.
 * Every criteria test goes through meets, which isAllowed applies to disallowed before matches
 * applies it to accepted. matches also replaces an authenticator's key IDs with the ones the
 * criteria name, so a policy check changes the AuthenticatorInfo objects passed in.
 */
package com.priretec.fido.uaf.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The UAF policy (FIDO UAF Protocol 1.0, 3.4.2): each entry of accepted is a combination of
 * authenticators the server accepts (every MatchCriteria of the entry must be met by one
 * authenticator); disallowed names authenticators that must not be used.
 */
public class Policy {
	private MatchCriteria[][] accepted;
	private MatchCriteria[] disallowed;

	public MatchCriteria[][] getAccepted() {
		return accepted;
	}

	/** Every accepted MatchCriteria, combination after combination. */
	public ArrayList<MatchCriteria> getMatchCriteria() {
		ArrayList<MatchCriteria> list = new ArrayList<MatchCriteria>();
		if (accepted != null) {
			for (MatchCriteria[] combination : accepted) {
				if (combination != null) {
					// Null combinations are skipped, but null entries inside a combination are
					// kept, which is why callers test each criteria for null.
					list.addAll(Arrays.asList(combination));
				}
			}
		}
		return list;
	}

	/** The AAIDs the accepted criteria name, each once; null when they name none. */
	public String[] getAaids() {
		// A LinkedHashSet drops repeats and keeps first-seen order: criteria naming A, B and B, C
		// give A, B, C.
		Set<String> aaids = new LinkedHashSet<String>();
		for (MatchCriteria criteria : getMatchCriteria()) {
			if (criteria != null && criteria.getAaids() != null) {
				aaids.addAll(Arrays.asList(criteria.getAaids()));
			}
		}
		return aaids.isEmpty() ? null : aaids.toArray(new String[aaids.size()]);
	}

	public String[] getValues() {
		return getAaids();
	}

	/** True when the accepted criteria name registered keys, that is the user has registered. */
	public boolean isUserEnrolled() {
		for (MatchCriteria criteria : getMatchCriteria()) {
			// Any non-null key ID list counts, even an empty one.
			if (criteria != null && criteria.getKeyIDs() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The authenticator groups the policy allows among the given ones, one group per choice: an
	 * accepted entry of one MatchCriteria gives a group for each authenticator that meets it; an
	 * entry of several gives one group holding an authenticator for each of its criteria, or
	 * nothing if one of them is not met. Disallowed authenticators never appear. When criteria
	 * name key IDs, the authenticator keeps only the named ones.
	 */
	public AuthenticatorInfo[][] match(AuthenticatorInfo[] infos) {
		ArrayList<AuthenticatorInfo[]> groups = new ArrayList<AuthenticatorInfo[]>();
		// A null policy or a null authenticator list gives an empty result, never null.
		if (accepted == null || infos == null) {
			return new AuthenticatorInfo[0][];
		}
		for (MatchCriteria[] combination : accepted) {
			if (combination == null || combination.length == 0) {
				continue;
			}
			// A single criteria yields a separate one-member group for every authenticator it
			// accepts: two fitting authenticators a and b give [a] and [b].
			if (combination.length == 1) {
				for (AuthenticatorInfo info : infos) {
					if (isAllowed(info) && matches(combination[0], info)) {
						addGroup(groups, new AuthenticatorInfo[] { info });
					}
				}
				continue;
			}
			// Several criteria are filled in order, each taking the first authenticator not yet
			// used that fits, without trying other pairings. With criteria X, Y and authenticators
			// a (fits both) then b (fits X only), X takes a and Y finds nothing, so the
			// combination gives no group.
			ArrayList<AuthenticatorInfo> group = new ArrayList<AuthenticatorInfo>();
			for (MatchCriteria criteria : combination) {
				AuthenticatorInfo found = null;
				for (AuthenticatorInfo info : infos) {
					// contains uses equals, so one authenticator never fills two criteria of the
					// same combination.
					if (!group.contains(info) && isAllowed(info) && matches(criteria, info)) {
						found = info;
						break;
					}
				}
				// Any unmet criteria drops the whole combination, but key IDs already filtered by
				// matches stay filtered on the authenticators it touched.
				if (found == null) {
					group = null;
					break;
				}
				group.add(found);
			}
			if (group != null) {
				addGroup(groups, group.toArray(new AuthenticatorInfo[group.size()]));
			}
		}
		return groups.toArray(new AuthenticatorInfo[groups.size()][]);
	}

	private static void addGroup(ArrayList<AuthenticatorInfo[]> groups, AuthenticatorInfo[] group) {
		for (AuthenticatorInfo[] existing : groups) {
			// Arrays.equals compares members with equals and in order, so [a] from two
			// combinations is kept once, while [a, b] and [b, a] are both kept.
			if (Arrays.equals(existing, group)) {
				return;
			}
		}
		groups.add(group);
	}

	private boolean isAllowed(AuthenticatorInfo info) {
		if (info == null) {
			return false;
		}
		if (disallowed != null) {
			for (MatchCriteria criteria : disallowed) {
				// Uses meets, not matches, so checking against disallowed never changes an
				// authenticator's key IDs.
				if (criteria != null && meets(criteria, info)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matches(MatchCriteria criteria, AuthenticatorInfo info) {
		if (criteria == null || !meets(criteria, info)) {
			return false;
		}
		if (criteria.getKeyIDs() != null) {
			info.setKeyID(criteria.filterKeyIDs(info.getKeyID()));
		}
		return true;
	}

	/** Whether the authenticator meets every field the criteria set. */
	private static boolean meets(MatchCriteria c, AuthenticatorInfo info) {
		String aaid = info.getAaid();
		if (c.hasAaid() && (aaid == null || !c.containsAaid(aaid))) {
			return false;
		}
		// An AAID shorter than four characters fails here, before matchesVendorID is called.
		if (c.getVendorIDList() != null && (aaid == null || aaid.length() < 4 || !c.matchesVendorID(aaid))) {
			return false;
		}
		// A null from filterKeyIDs means no key ID of the authenticator is accepted. The filtered
		// list is discarded here; only matches stores it.
		if (c.getKeyIDs() != null && c.filterKeyIDs(info.getKeyID()) == null) {
			return false;
		}
		if (c.getUserVerification() != null
				&& (info.getUserVerification() == null || !c.matchesUserVerification(info.getUserVerification()))) {
			return false;
		}
		if (c.getKeyProtection() != null
				&& (info.getKeyProtection() == null || !c.checkKeyProtection(info.getKeyProtection()))) {
			return false;
		}
		if (c.getMatcherProtection() != null
				&& (info.getMatcherProtection() == null || !c.checkMatcherProtection(info.getMatcherProtection()))) {
			return false;
		}
		if (c.getAttachmentHint() != null
				&& (info.getAttachmentHint() == null || !c.checkAttachmentHint(info.getAttachmentHint()))) {
			return false;
		}
		if (c.getTcDisplay() != null && (info.getTcDisplay() == null || !c.checkTcDisplay(info.getTcDisplay()))) {
			return false;
		}
		if (c.getAuthenticationAlgorithmList() != null && (info.getAuthenticationAlgorithm() == null
				|| !c.matchesAuthenticationAlgorithm(info.getAuthenticationAlgorithm()))) {
			return false;
		}
		if (c.getAssertionSchemeList() != null
				&& (info.getAssertionScheme() == null || !c.containsAssertionScheme(info.getAssertionScheme()))) {
			return false;
		}
		if (c.getAttestationTypeList() != null
				&& (info.getAttestationTypes() == null || !c.matchesAnyAttestationType(info.getAttestationTypes()))) {
			return false;
		}
		return true;
	}
}
