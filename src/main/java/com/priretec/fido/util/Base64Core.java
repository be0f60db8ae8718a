package com.priretec.fido.util;

import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.dalleria.oms.auth.utility.crypto.BigIntMath;

class Base64Core {
	private Base64Core() 
	{ 
	} // don't instantiate

	/**
	 * Flag for encoding: if this flag is set, the output is not padded.
	 * @hide
	 */
	public static final int FLAG_NO_PADDING = 1;

	/**
	 * Flag for encoding: if this flag is set, the output is not split into
	 * lines.
	 */
	public static final int FLAG_NO_WRAP = 2;

	/**
	 * Flag for encoding: if this flag is set, the output lines are terminated by CRLF sequences
	 * instead of the default LF.
	 * @hide
	 */
	public static final int FLAG_CRLF = 4;

	/**
	 * Flag for encoding/decoding: if this flag is set, the output or the input is encoded as
	 * URL-safe instead of standard Base64.  The result is that the encoded data shares the same
	 * alphabet as filenames and URLs. 
	 */
	public static final int FLAG_URL_SAFE = 8;

	/**
	 * Flag: do not close a wrapped stream.
	 * @hide
	 */
	public static final int FLAG_NO_CLOSE = 16;

	/**
	 * Default flag value: no flags are set.
	 */
	public static final int FLAG_DEFAULT =  0;
	
	
	private static final boolean assertionsOff = true;

	public static byte[] decode(byte[] input, int flags) 
	{
		return decodeRange(input, 0, input.length, flags);
	}

	public static byte[] decodeRange(byte[] input, int pOff, int pLen, int flags) 
	{
		// Allocate space for the most data the input could represent.
		Base64Decoder decoder = new Base64Decoder(flags, new byte[pLen*3/4]);
		if (!decoder.process(input, pOff, pLen, true)) 
		{
			throw new IllegalArgumentException(BigIntMath.decode(""));
		}
		// Maybe we got lucky and allocated exactly enough output space.
		if (decoder.outLength == decoder.output.length) 
		{
			return decoder.output;
		}
				
		// Need to shorten the array, so allocate a new one of the
		// right size and copy.
		byte[] temp = new byte[decoder.outLength];
		System.arraycopy(decoder.output, 0, temp, 0, decoder.outLength);
		return temp;
	}
	
	public static byte[] decodeString(String pParam, int flags) 
	{
		return decode(pParam.getBytes(), flags);
	}
	
	
	public static byte[] encodeRange(byte[] input, int pOff, int pLen, int flags) 
	{

		Base64Encoder encoder = new Base64Encoder(flags, null);
		
		// Compute the exact length of the array we will produce.
		int output_len = pLen /3 *4;

		// Account for the padding bytes, if any.
		if (encoder.doPadding) 
		{
			if ( pLen % 3 > 0) 
			{
				output_len += 4;
			}
		} 
		else 
		{	
			switch ( pLen % 3) 
			{
			case 1: output_len += 2; break;
			case 2: output_len += 3; break;
			}
		}

		// Account for the newlines, if any.		
		if (encoder.doNewLine &&  pLen > 0) 
		{
			output_len += (((pLen-1)/57)+1) * (encoder.doCRLF ? 2 : 1);
		}

		encoder.output = new byte[output_len];
		
		encoder.process(input, pOff, pLen, true);
		
		if (!assertionsOff && encoder.outLength != output_len) 
		{
			throw new AssertionError();
		}
		
		return encoder.output;
	}	
	/** @hide */
	public static byte[] encode(byte[] input, int flags) 
	{
		return encodeRange(input, 0, input.length, flags);
	}

	/** @hide */
	public static String encodeToString(byte[] input, int flags) 
	{
		try 
		{
			return new String(encode(input, flags), ASMAccessDlgSDKHelper.decode(""));
		} 
		catch (java.io.UnsupportedEncodingException e) 
		{
			throw new AssertionError(e);
		}
	}

	/** @hide */
	public static String encodeRangeToString(byte[] input, int pOff, int pLen, int flags) 
	{
		try 
		{
			return new String(encodeRange(input, pOff, pLen, flags), ASMAccessDlgSDKHelper.decode(""));
		} 
		catch (java.io.UnsupportedEncodingException e) 
		{
			throw new AssertionError(e);
		}
	}	
	
}
