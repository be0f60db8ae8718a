/*
 * Holds an authentication token as a type string and a value; the constants name the types a
 * caller can pass to setType. Neither setter checks its argument. The one-argument constructor
 * leaves type null, and the no-argument one leaves both fields null.
 */
package com.priretec.fido.uaf.application;

public class Token
{
    public final static String Cookie      = "HTTP_COOKIE";
    public final static String Oauth       = "OAUTH";
    public final static String Oauth2      = "OAUTH2";
    public final static String OpenID      = "OPENID_CONNECT";
    public final static String Saml2       = "SAML2";
    public final static String Saml11      = "SAML1_1";
    public final static String Jwt         = "";

    private String type;
    private String value;

    public Token() {}

    public String getType() {

        return type;
    }

    public String getValue() {

        return value;
    }

    public Token(String value)
    {
        this.value = value;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
