/*
 * With no setters or getters, the private fields can only be filled and read by reflection, as
 * Gson does. A missing key leaves a number at 0 and plte null.
 */
package com.priretec.fido.uaf.metadata;

/**
 * How an authenticator shows a PNG transaction text (FIDO UAF Authenticator Metadata 1.0,
 * 3.2 DisplayPNGCharacteristicsDescriptor), as carried in the UAF JSON.
 */
public class DisplayPNGCharacteristicsDescriptor {
	private long width;
	private long height;
	private int bitDepth;
	private int colorType;
	private int compression;
	private int filter;
	private int interlace;
	private RgbPaletteEntry[] plte;

	/** One colour of the palette (3.1 rgbPaletteEntry). */
	public static class RgbPaletteEntry {
		private int r;
		private int g;
		private int b;
	}
}
