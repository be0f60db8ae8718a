package com.dalleria.oms.asm;

/**
 * The AAIDs of the built-in authenticators. No AAID is written in the sources, so the lists are empty.
 */
public class ASMConst {

    /** every built-in authenticator */
    public static final String[] aaids = {};

    /** the authenticators that hold a private certificate */
    public static final String[] aaidsPrivAuthnr = {};
}
