/*
 * Shared numeric constants as public static finals, plus one String, with no behaviour besides a
 * public no-argument constructor. Names ending in _FIRST, _SECOND, _THIRD or _FOURTH are separate
 * constants with equal values, so SHORT_4_FIRST through SHORT_4_FOURTH are all 4 and INT_256_FIRST
 * and INT_256_SECOND are both 256. Names of the form SHORT_0X... spell their value in hexadecimal:
 * SHORT_0X3E11 is 3*4096 + 14*256 + 1*16 + 1 = 15889.
 */
package com.priretec.fido.model;

/**
 * 공용 Constant값
 */
public class FidoConstants {

	public static final int INT_4_FIRST = 4;
	/**
	 * Every hexadecimal constant stays below 32767, the largest short, so each fits without a
	 * cast; the largest is SHORT_0X3E12 = 15890.
	 */
	public static final short SHORT_0X3E11 = 15889;
	public static final int INT_64_FIRST = 64;
	public static final short SHORT_8_FIRST = 8;
	public static final short SHORT_4_FIRST = 4;
	public static final int INT_2_FIRST = 2;
	public static final short SHORT_0X3E12 = 15890;
	/**
	 * The SHORT_0X2E group spans 0x2E05 = 11781 to 0x2E14 = 11796 with twelve values; 0x2E07,
	 * 0x2E08, 0x2E11 and 0x2E12 have no constant.
	 */
	public static final short SHORT_0X2E0A = 11786;
	public static final short SHORT_0X2E09 = 11785;
	public static final short SHORT_4_SECOND = 4;
	public static final int INT_2_SECOND = 2;
	public static final short SHORT_0X2E0F = 11791;
	public static final short SHORT_0X3E04 = 15876;
	public static final short SHORT_0X2E06 = 11782;
	public static final short SHORT_0X2E0E = 11790;
	public static final short SHORT_8_SECOND = 8;
	public static final short SHORT_0X2E0B = 11787;
	public static final short SHORT_5 = 5;
	public static final int INT_8_FIRST = 8;
	public static final short SHORT_0X2E0C = 11788;
	public static final short SHORT_6 = 6;
	public static final int INT_1024 = 1024;
	public static final short SHORT_1_FIRST = 1;
	public static final short SHORT_0X3E08 = 15880;
	public static final int INT_128_FIRST = 128;
	public static final short SHORT_0X2E14 = 11796;
	public static final int INT_64_SECOND = 64;
	public static final short SHORT_16_FIRST = 16;
	public static final int INT_8_SECOND = 8;
	public static final int INT_4_SECOND = 4;
	public static final short SHORT_1_SECOND = 1;
	public static final short SHORT_2_FIRST = 2;
	public static final short SHORT_2_SECOND = 2;
	/**
	 * The SHORT_0X3E group has eight values: 0x3E01 to 0x3E04, 0x3E07, 0x3E08, 0x3E11 and 0x3E12,
	 * that is 15873 to 15876, 15879, 15880, 15889 and 15890.
	 */
	public static final short SHORT_0X3E01 = 15873;
	/**
	 * SHORT_0X100 through SHORT_0X104 cover 256 to 260 with no gap.
	 */
	public static final short SHORT_0X104 = 260;
	public static final short SHORT_4_THIRD = 4;
	public static final short SHORT_0X2E10 = 11792;
	public static final int INT_256_FIRST = 256;
	public static final short SHORT_0X102 = 258;
	public static final int INT_32_FIRST = 32;
	public static final int INT_32_SECOND = 32;
	public static final short SHORT_0X101 = 257;
	public static final short SHORT_4_FOURTH = 4;
	public static final int INT_512 = 512;
	public static final short SHORT_2_THIRD = 2;
	public static final short SHORT_0X2E13 = 11795;
	public static final short SHORT_1_THIRD = 1;
	public static final int INT_256_SECOND = 256;
	public static final short SHORT_16_SECOND = 16;
	public static final short SHORT_3 = 3;
	public static final short SHORT_0X103 = 259;
	public static final short SHORT_2_FOURTH = 2;
	public static final short SHORT_0X3E03 = 15875;
	public static final short SHORT_0X3E02 = 15874;
	public static final short SHORT_0X2E0D = 11789;
	public static final int INT_16_FIRST = 16;
	public static final short SHORT_1_FOURTH = 1;
	public static final int INT_1_FIRST = 1;
	public static final String TEXT_CONSTANT = "";
	public static final int INT_1_SECOND = 1;
	public static final int INT_128_SECOND = 128;
	public static final int INT_16_SECOND = 16;
	public static final short SHORT_0X3E07 = 15879;
	public static final short SHORT_0X100 = 256;
	public static final short SHORT_0X2E05 = 11781;

	/**
	 * The constructor is public even though every member is static, so an instance holds no state
	 * of its own.
	 */
	public FidoConstants()
	{
		super();
	}
}
