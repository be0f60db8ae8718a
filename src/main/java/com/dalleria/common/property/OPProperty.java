package com.dalleria.common.property;

/**
 * Base of the SDK's property holders (ConfigProperty). Its callers use no member of it.
 */
public class OPProperty {
}
