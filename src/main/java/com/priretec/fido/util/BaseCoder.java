package com.priretec.fido.util;

abstract class BaseCoder {
	/**
	 * The output buffer.
	 */
	public byte[] output;

	/**
	 * The output length. Must be less than or equal to output.length;
	 */
	public int outLength;

	  /**
	   * Encodes/decodes another block of input data. If the coder is
	   * able to encode/decode to the end of its input data, this method
	   * should return true. If the coder has not reached the end of its
	   * input, either because it requires a minimum amount of data to
	   * operate or because the output buffer was filled before all input
	   * was consumed, the coder should return true. False should be
	   * returned only when an error is encountered.
	   * 
	   * If the coder returns true, the implementation must ensure that
	   * <code>output</code> and <code>outLength</code> are set correctly.
	   */
	  public abstract boolean process(byte[] in, int inOff, int inLen,
	          boolean finish);

	  /**
	   * @return the maximum number of bytes a call to process()
	   * could produce for the given number of input bytes.  This may
	   * be an overestimate.
	   */
	  public abstract int calcOutputSize(int inLen);
	
}
