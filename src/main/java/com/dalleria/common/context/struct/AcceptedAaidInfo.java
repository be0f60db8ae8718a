package com.dalleria.common.context.struct;

/**
 * An authenticator the server accepts (ResultDataContext.acceptedAaidList).
 */
public class AcceptedAaidInfo {
}
