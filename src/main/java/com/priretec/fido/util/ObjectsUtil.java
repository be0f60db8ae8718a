/*
 * Null-tolerant equality checks for strings, boxed numbers and arrays, plus helpers that format
 * the current date and render a two-dimensional byte array as text. In each equals method, two
 * nulls are equal and a single null is not.
 */
package com.priretec.fido.util;

import com.priretec.fido.v.u.DataBlock;
import com.dalleria.oms.auth.storage2.ImageHeaderColumns;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

//Simple Equality Methods
public class ObjectsUtil {

	/** {@hide} */
	public static boolean enabled = true;


	public static boolean equalsAsString(Object a, Object b)
	{
		if (a == null && b == null)
		{
			return true;
		}
		else if (a == null || b == null)
		{
			return false;
		}
		else
		{
			// Compares toString forms ignoring case, so Integer 5 and String "5" are equal.
			return a.toString().equalsIgnoreCase(b.toString());
		}
	}


	public static boolean equalsString(String a, String b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.equals(b);
	}


	public static boolean equalsByte(Byte a, Byte b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.equals(b);
	}


	public static boolean equalsShort(Short a, Short b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.equals(b);
	}


	public static boolean equalsInteger(Integer a, Integer b)
	{

		if (a == null)
		{
			return b == null;
		}
		return a.equals(b);
	}


	public static boolean equalsObjectArrays(Object[] a, Object[] b)
	{
		if (a == null)
		{
			return b == null;
		}
		// Compares the arrays' Arrays.toString forms, so an Integer array {1} and a String array
		// {"1"} both give "[1]" and count as equal.
		return Arrays.toString(a).equals(Arrays.toString(b));
	}


	public static boolean equalsByteArrays(byte[][] a, byte[][] b)
	{
		if (a == null)
		{
			return b == null;
		}
		// Rows are compared by content with Arrays.equals, so two null rows at the same index
		// match.
		if (b == null || a.length != b.length)
		{
			return false;
		}
		for (int i = 0; i < a.length; i++)
		{
			if (!Arrays.equals(a[i], b[i])) { return false; }
		}
		return true;
	}


	public static boolean equalsBytes(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}


	public static String currentDate()
	{
		Calendar oCal = Calendar.getInstance();
		Date oDate = oCal.getTime();

		// Formats the current local time with a pattern taken from ImageHeaderColumns.decode.
		SimpleDateFormat oSdf = new SimpleDateFormat(ImageHeaderColumns.decode(""));
		return oSdf.format(oDate);
	}


	public static String byteArraysToString(byte[][] arrays)
	{
		StringBuffer buffer = new StringBuffer();

		if (arrays != null)
		{
			buffer.append(DataBlock.decodeString(""));

			for (int i = 0; i < arrays.length; i++)
			{
				buffer.append(Arrays.toString(arrays[i]));
				buffer.append(ImageHeaderColumns.decode(""));
			}

			buffer.append(DataBlock.decodeString(""));
			return buffer.toString();
		}

		// A null input returns this decoded value instead of a bracketed list of rows.
		return ImageHeaderColumns.decode("");
	}
}
