/*
 * An OPProperty subclass that adds no members of its own.
 */
package com.dalleria.touchen.onepass.sdk.common;

import com.dalleria.common.property.OPProperty;

public class ConfigProperty
extends OPProperty {
}
