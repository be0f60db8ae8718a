/*
 * Collects string constants shared between components. The first group holds key names and the
 * values of the intent type, including result and completion-status values. The ASM group names
 * request types such as Register, Authenticate and GetInfo. The class has no behaviour; the
 * receiving side compares these strings exactly, so any change must be matched there.
 */
package com.priretec.fido.uaf.application;

public class UAFDefine
{
    public final static String UAFMessage              = "message";
    public final static String UAFDiscoveryData        = "discoveryData";
    public final static String UAFChannelBindings      = "channelBindings";
    public final static String UAFIntentType           = "UAFIntentType";
    public final static String UAFCheckPolicy          = "CHECK_POLICY";
    public final static String UAFDiscover             = "DISCOVER";
    public final static String UAFOperation            = "UAF_OPERATION";
    public final static String UAFCommoneName          = "componentName";
    public final static String UAFOperationCompletionStatus = "UAF_OPERATION_COMPLETION_STATUS";
    public final static String UAFErrorCode            = "errorCode";
    public final static String UAFResponseCode         = "responseCode";
    public final static String UAFCheckPolicyRet       = "CHECK_POLICY_RESULT";
    public final static String UAFDiscoverRet          = "DISCOVER_RESULT";
    public final static String UAFOperationRet         = "UAF_OPERATION_RESULT";
    public final static String UAFOrigin               = "origin";

    public final static String ASMRegister        = "Register";
    public final static String ASMAuthenticate    = "Authenticate";
    public final static String ASMDeregister      = "Deregister";
    public final static String ASMGetInfo         = "GetInfo";
    public final static String ASMGetRegister     = "GetRegistrations";
    public final static String ASMOpenSettings    = "OpenSettings";
    /**
     * ASMMessage has the same value as UAFMessage, so both refer to one key.
     */
    public final static String ASMMessage         = "message";

    
}
