package com.dalleria.touchen.onepass.sdk.structs;

public class AuthInfo2 {

    /**
     * Authenticator 의 라벨
     */
    public String label = "";
    /**
     * Auth_Info 의 Value
     */
    public String value = "";
    /**
     * Auth_Info 의 Hint
     */
    public String hint = "";


}
