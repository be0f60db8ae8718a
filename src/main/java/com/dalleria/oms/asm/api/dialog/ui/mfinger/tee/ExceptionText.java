package com.dalleria.oms.asm.api.dialog.ui.mfinger.tee;

/** A one-line description of an exception for the log and the error message. */
public class ExceptionText {

    public static String describe(Exception e) {
        if (e == null) {
            return "";
        }
        String message = e.getMessage();
        // For example, an IOException with message "x" gives "IOException: x", and with a null
        // message just "IOException"; a null exception gives an empty string.
        return message == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + message;
    }
}
