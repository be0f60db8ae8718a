/*
 * Stand-in for the vendor's native certificate library's exception (com.dalleria.ksw, JNI, not published anywhere).
 */
package com.dalleria.ksw;

public class RSKSWException extends Exception {

    public int errorCode;

    public RSKSWException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
