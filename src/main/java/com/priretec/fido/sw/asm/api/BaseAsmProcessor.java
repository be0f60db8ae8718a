/*
 * Abstract type with no fields or methods.
 */
package com.priretec.fido.sw.asm.api;

public abstract class BaseAsmProcessor
{
}
