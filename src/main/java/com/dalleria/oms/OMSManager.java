/*
 * Static switch that always answers false, so the PIN screen counts tries locally.
 */
package com.dalleria.oms;

/**
 * The ASM screens' PIN setting: the PIN screen keeps its own count of tries, not the server's.
 * (The status and navigation bars are the host's OnePassManager settings.)
 */
public class OMSManager {
    public static boolean IsUseVerifyCountFromServer() {
        return false;
    }
}
