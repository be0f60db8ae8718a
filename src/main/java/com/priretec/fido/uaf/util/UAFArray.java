/*
 * Grows an array by one element.
 */
package com.priretec.fido.uaf.util;

import java.util.Arrays;

public class UAFArray {

	/** A copy of the array, of the same runtime type, with the element added at the end. */
	public static Object[] append(Object element, Object[] array) {
		// copyOf keeps the runtime type, so adding an Integer to a String[] throws
		// ArrayStoreException; a null array throws NullPointerException.
		Object[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}
}
