/*
 * Holds two kinds of static, non-final members: int fields with small values from 0 to 120, and
 * int arrays whose entries are either near 16.84 million or in the same band as AttrRes's values.
 * Each non-empty array is strictly ascending, so its smaller entries always come first. No code
 * here ties an int field to a particular array. A field is useful only as an index into whichever
 * array a caller pairs it with, and it must be below that array's length or the access throws
 * ArrayIndexOutOfBoundsException.
 */
package app.resources;

/**
 * The arrays are public and not final, so any caller can replace a reference or overwrite
 * elements, and every reader sees the same shared array objects.
 */
public abstract class StyleableRes {
    /**
     * Index values repeat freely: styleable_A, styleable_I, styleable_R and others all hold 2, so
     * equal values say nothing about two fields naming the same entry or array.
     */
    public static int styleable_A = 2;

    public static int styleable_B = 3;

    public static int styleable_C = 4;

    public static int styleable_D = 5;

    public static int styleable_E0 = 0;

    public static int styleable_F0 = 1;

    /**
     * styleable_G through styleable_N run 0 to 7 with no gaps, so together they address eight
     * consecutive positions starting at index 0.
     */
    public static int styleable_G = 0;

    public static int styleable_H = 1;

    public static int styleable_I = 2;

    public static int styleable_J = 3;

    public static int styleable_K = 4;

    public static int styleable_L = 5;

    public static int styleable_M = 6;

    public static int styleable_N = 7;

    /**
     * styleable_O1 is 10, and an index of 10 needs an array of at least eleven entries. Only nine
     * of the forty-four arrays here are that long, and styleable_array_u0 is the shortest of them
     * at exactly eleven.
     */
    public static int styleable_O1 = 10;

    public static int styleable_P = 0;

    public static int styleable_Q = 1;

    public static int styleable_R = 2;

    public static int styleable_S = 3;

    public static int styleable_T = 4;

    public static int styleable_U = 5;

    public static int styleable_W = 0;

    public static int styleable_X = 1;

    public static int styleable_Y0 = 2;

    public static int styleable_Z = 0;

    public static int styleable_a0 = 1;

    /**
     * From styleable_b to styleable_s the values rise from 0 to 28 but skip 4 to 6, 8, 11, 16, 18
     * to 19, 21 and 23 to 24, so not every position of an array has a field naming it.
     */
    public static int styleable_b = 0;

    public static int styleable_c = 1;

    public static int styleable_d = 2;

    public static int styleable_e = 3;

    public static int styleable_f = 7;

    public static int styleable_g = 9;

    public static int styleable_h = 10;

    public static int styleable_i = 12;

    public static int styleable_j = 13;

    public static int styleable_k = 14;

    public static int styleable_l = 15;

    public static int styleable_m = 17;

    public static int styleable_n = 20;

    public static int styleable_o = 22;

    public static int styleable_p = 25;

    public static int styleable_q = 26;

    public static int styleable_r = 27;

    public static int styleable_s = 28;

    public static int styleable_t2 = 5;

    public static int styleable_u = 0;

    /**
     * A one-entry array, so only index 0 is valid. Its value, 16842931, is also the first entry of
     * styleable_array_a1 and styleable_array_q1.
     */
    public static int[] styleable_array_t = new int[] {
            16842931
    };

    public static int styleable_k3 = 11;

    public static int styleable_w = 0;

    public static int styleable_y1 = 1;

    public static int styleable_z = 0;

    /**
     * Twenty-nine entries, so valid indices run 0 to 28; styleable_s, at 28, reaches the last one,
     * 2130969083. The index fields from 110 to 120 would overrun it. styleable_array_m3 has the
     * same length and shares ten of these values.
     */
    public static int[] styleable_array_a = new int[] {
            2130968627,
            2130968628,
            2130968629,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968746,
            2130968760,
            2130968765,
            2130968766,
            2130968777,
            2130968819,
            2130968824,
            2130968829,
            2130968830,
            2130968842,
            2130968862,
            2130968872,
            2130968907,
            2130968930,
            2130968947,
            2130968951,
            2130968952,
            2130969001,
            2130969004,
            2130969073,
            2130969083
    };

    public static int[] styleable_array_v = new int[] {
            16843071
    };

    /**
     * Empty: its length is 0, so every index, even 0, throws, and a loop over it runs no times.
     */
    public static int[] styleable_array_x = new int[] {
    };

    /**
     * Six entries, five of which also appear in styleable_array_a: 2130968627, 2130968628,
     * 2130968819, 2130969004 and 2130969083. 2130968709 is the one not found there.
     */
    public static int[] styleable_array_y = new int[] {
            2130968627,
            2130968628,
            2130968709,
            2130968819,
            2130969004,
            2130969083
    };

    public static int styleable_D2 = 15;

    public static int styleable_G2 = 0;

    /**
     * Two entries, so only indices 0 and 1 are in range.
     */
    public static int[] styleable_array_E = new int[] {
            2130968782,
            2130968863
    };

    /**
     * In styleable_array_D0, styleable_I0 (111) selects 2130969097, because D0 goes straight from
     * 2130969095 at index 110 to 2130969097.
     */
    public static int styleable_I0 = 111;

    public static int styleable_W0 = 0;

    public static int styleable_h2 = 0;

    public static int styleable_A0 = 6;

    public static int styleable_F1 = 1;

    public static int styleable_C1 = 5;

    public static int styleable_E2 = 16;

    public static int[] styleable_array_F = new int[] {
            16842994,
            2130968663,
            2130968664,
            2130968898,
            2130968899,
            2130968927,
            2130968975,
            2130968976
    };

    public static int styleable_E1 = 0;

    /**
     * Has exactly the same six values as styleable_array_L2, but each array creation expression
     * builds its own object. Changing an element of one leaves the other untouched, and the two
     * references are not == to each other.
     */
    public static int[] styleable_array_O = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    public static int styleable_N1 = 9;

    public static int styleable_d2 = 5;

    public static int styleable_M3 = 26;

    public static int styleable_P0 = 118;

    /**
     * styleable_G0, at 80, is the only index field between 29 and 109; in styleable_array_D0 it
     * selects 2130968938.
     */
    public static int styleable_G0 = 80;

    public static int styleable_n0 = 0;

    public static int styleable_O0 = 117;

    public static int styleable_P2 = 1;

    public static int styleable_t0 = 6;

    public static int styleable_E3 = 18;

    /**
     * 16843161 is shared by this array, styleable_array_Y and styleable_array_M2. It is the last
     * entry here, the first entry of Y, and M2's only entry.
     */
    public static int[] styleable_array_V = new int[] {
            16842960,
            16843161
    };

    public static int[] styleable_array_Y = new int[] {
            16843161,
            16843849,
            16843850,
            16843851
    };

    public static int styleable_C2 = 14;

    public static int styleable_u1 = 0;

    public static int styleable_V2 = 7;

    /**
     * Four entries; styleable_array_h0 has the same shape, one value near 16.84 million followed
     * by three from AttrRes's band.
     */
    public static int[] styleable_array_d0 = new int[] {
            16843033,
            2130968988,
            2130969071,
            2130969072
    };

    public static int styleable_U1 = 16;

    public static int styleable_Y2 = 10;

    public static int styleable_X2 = 9;

    public static int styleable_Q3 = 0;

    public static int[] styleable_array_h0 = new int[] {
            16843074,
            2130969068,
            2130969069,
            2130969070
    };

    public static int styleable_J2 = 3;

    public static int styleable_H2 = 1;

    public static int styleable_W1 = 18;

    public static int styleable_r0 = 4;

    public static int[] styleable_array_m0 = new int[] {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };

    public static int styleable_C0 = 9;

    /**
     * Eleven entries, indices 0 to 10. It opens with 16842804, as styleable_array_m0 does, and it
     * contains 2130968805 and 2130969036, the two values that close styleable_array_c3.
     */
    public static int[] styleable_array_u0 = new int[] {
            16842804,
            2130968622,
            2130968623,
            2130968624,
            2130968625,
            2130968626,
            2130968802,
            2130968805,
            2130968880,
            2130968894,
            2130969036
    };

    /**
     * 121 entries, indices 0 to 120, including every value declared in AttrRes. The index fields
     * H0 through R0, scattered through the class, cover 110 to 120 without a gap. No other array
     * has more than 29 entries, so any index above 28 is in range only here.
     */
    public static int[] styleable_array_D0 = new int[] {
            16842839,
            16842926,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968589,
            2130968590,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968611,
            2130968612,
            2130968613,
            2130968614,
            2130968615,
            2130968621,
            2130968643,
            2130968657,
            2130968658,
            2130968659,
            2130968660,
            2130968661,
            2130968666,
            2130968667,
            2130968677,
            2130968682,
            2130968715,
            2130968716,
            2130968717,
            2130968718,
            2130968719,
            2130968720,
            2130968721,
            2130968722,
            2130968723,
            2130968726,
            2130968753,
            2130968762,
            2130968763,
            2130968764,
            2130968767,
            2130968769,
            2130968772,
            2130968773,
            2130968774,
            2130968775,
            2130968776,
            2130968829,
            2130968861,
            2130968896,
            2130968897,
            2130968900,
            2130968901,
            2130968902,
            2130968903,
            2130968904,
            2130968905,
            2130968906,
            2130968938,
            2130968939,
            2130968940,
            2130968946,
            2130968948,
            2130968955,
            2130968956,
            2130968957,
            2130968958,
            2130968967,
            2130968968,
            2130968969,
            2130968970,
            2130968985,
            2130968986,
            2130969008,
            2130969047,
            2130969048,
            2130969049,
            2130969050,
            2130969052,
            2130969053,
            2130969054,
            2130969055,
            2130969058,
            2130969059,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969095,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969101,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106
    };

    public static int styleable_l0 = 3;

    public static int styleable_m1 = 5;

    public static int styleable_A1 = 3;

    public static int styleable_T2 = 5;

    public static int styleable_n1 = 6;

    public static int styleable_e0 = 1;

    public static int styleable_G1 = 2;

    /**
     * In styleable_array_D0, styleable_H0 (110) selects 2130969095, the entry right after
     * 2130969088 at index 109.
     */
    public static int styleable_H0 = 110;

    public static int styleable_L0 = 114;

    public static int styleable_K1 = 6;

    public static int styleable_r1 = 0;

    public static int styleable_g0 = 3;

    /**
     * Its single value, 2130968616, falls between two entries of styleable_array_D0 (2130968615
     * and 2130968621) without being one of them, so not every value in AttrRes's band is in D0.
     */
    public static int[] styleable_array_S0 = new int[] {
            2130968616
    };

    public static int styleable_X1 = 19;

    public static int[] styleable_array_U0 = new int[] {
            16843173,
            16843551,
            2130968617
    };

    public static int styleable_K2 = 4;

    public static int styleable_Y3 = 1;

    public static int styleable_Z1 = 21;

    public static int styleable_Z3 = 2;

    public static int styleable_V1 = 17;

    public static int[] styleable_array_V0 = new int[] {
            16843015,
            2130968668,
            2130968669
    };

    public static int styleable_B1 = 4;

    public static int[] styleable_array_Z0 = new int[] {
            2130968878,
            2130968995
    };

    public static int styleable_K0 = 113;

    public static int[] styleable_array_a1 = new int[] {
            16842931,
            2130968883,
            2130968884,
            2130968885,
            2130968888,
            2130968889,
            2130968890
    };

    public static int styleable_A3 = 14;

    public static int styleable_J1 = 5;

    public static int[] styleable_array_b1 = new int[] {
            2130968619,
            2130968620,
            2130968632,
            2130968714,
            2130968770,
            2130968816,
            2130968984,
            2130969064
    };

    public static int styleable_B0 = 8;

    public static int styleable_I3 = 22;

    public static int styleable_p1 = 8;

    public static int styleable_x2 = 9;

    /**
     * Six consecutive values, 2130968806 to 2130968811, so index i holds 2130968806 + i; for
     * example, index 5 holds 2130968811.
     */
    public static int[] styleable_array_c1 = new int[] {
            2130968806,
            2130968807,
            2130968808,
            2130968809,
            2130968810,
            2130968811
    };

    public static int styleable_q0 = 3;

    public static int styleable_l1 = 4;

    public static int styleable_i0 = 0;

    public static int styleable_w0 = 2;

    /**
     * Ten entries: the five near 16.84 million come first, at indices 0 to 4, and the five from
     * AttrRes's band follow at 5 to 9.
     */
    public static int[] styleable_array_d1 = new int[] {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968804,
            2130968812,
            2130968813,
            2130968814,
            2130969093
    };

    /**
     * Twelve entries, all near 16.84 million; it holds nothing from AttrRes's band.
     */
    public static int[] styleable_array_e1 = new int[] {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static int styleable_N3 = 27;

    public static int[] styleable_array_f1 = new int[] {
            16843173,
            16844052
    };

    public static int styleable_l2 = 0;

    public static int[] styleable_array_g1 = new int[] {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968766,
            2130968768,
            2130968925,
            2130968972
    };

    public static int styleable_N0 = 116;

    public static int styleable_x1 = 0;

    public static int styleable_Q1 = 12;

    public static int styleable_z0 = 5;

    public static int styleable_k0 = 2;

    public static int styleable_p0 = 2;

    public static int styleable_L1 = 7;

    public static int styleable_r3 = 5;

    public static int styleable_J0 = 112;

    public static int styleable_r2 = 3;

    public static int styleable_U2 = 6;

    public static int styleable_B2 = 13;

    public static int styleable_e3 = 1;

    public static int styleable_e2 = 7;

    public static int[] styleable_array_q1 = new int[] {
            16842931,
            16842996,
            16842997,
            16843137
    };

    public static int styleable_f2 = 8;

    public static int[] styleable_array_t1 = new int[] {
            16843436,
            16843437
    };

    public static int styleable_L3 = 25;

    public static int styleable_i3 = 5;

    public static int styleable_u3 = 8;

    public static int styleable_R2 = 3;

    public static int styleable_S1 = 14;

    public static int styleable_A2 = 12;

    public static int styleable_b0 = 2;

    /**
     * Twenty-three entries, indices 0 to 22. styleable_I3 and styleable_a2, both 22, reach its
     * last entry, 2130969089.
     */
    public static int[] styleable_array_D1 = new int[] {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968591,
            2130968609,
            2130968610,
            2130968618,
            2130968740,
            2130968848,
            2130968849,
            2130968932,
            2130968971,
            2130969089
    };

    public static int styleable_m2 = 1;

    public static int styleable_S2 = 4;

    public static int styleable_T3 = 0;

    public static int styleable_f0 = 2;

    /**
     * Nine entries; its first, 16842926, is also the entry at index 1 of styleable_array_D0.
     */
    public static int[] styleable_array_b2 = new int[] {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130968949,
            2130968999
    };

    public static int styleable_k1 = 3;

    public static int styleable_P1 = 11;

    /**
     * Its first entry, 16843126, is also the second entry of styleable_array_F2.
     */
    public static int[] styleable_array_g2 = new int[] {
            16843126,
            16843465,
            2130968933
    };

    public static int styleable_X3 = 0;

    public static int styleable_O2 = 0;

    public static int styleable_s2 = 4;

    public static int[] styleable_array_j2 = new int[] {
            2130968990
    };

    public static int styleable_T0 = 0;

    public static int styleable_a2 = 22;

    public static int styleable_y0 = 4;

    public static int styleable_y3 = 12;

    public static int[] styleable_array_k2 = new int[] {
            2130968934,
            2130968937
    };

    public static int styleable_i1 = 1;

    /**
     * Seventeen entries, indices 0 to 16; its first value, 16842970, is also the second entry of
     * styleable_array_P3.
     */
    public static int[] styleable_array_n2 = new int[] {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968702,
            2130968739,
            2130968761,
            2130968817,
            2130968850,
            2130968881,
            2130968953,
            2130968954,
            2130968965,
            2130968966,
            2130969000,
            2130969005,
            2130969096
    };

    public static int[] styleable_array_F2 = new int[] {
            16842930,
            16843126,
            16843131,
            16843362,
            2130968947
    };

    public static int styleable_c2 = 1;

    public static int styleable_j1 = 2;

    /**
     * Holds the same six values as styleable_array_O. An index valid for one is valid for the
     * other and reads the same value, as long as neither array is modified.
     */
    public static int[] styleable_array_L2 = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    public static int[] styleable_array_M2 = new int[] {
            16843161
    };

    public static int styleable_J3 = 23;

    /**
     * Fourteen entries, indices 0 to 13. 2130969065, 2130969066 and 2130969067 sit at indices 8 to
     * 10.
     */
    public static int[] styleable_array_N2 = new int[] {
            16843044,
            16843045,
            16843074,
            2130968974,
            2130968987,
            2130969006,
            2130969007,
            2130969009,
            2130969065,
            2130969066,
            2130969067,
            2130969090,
            2130969091,
            2130969092
    };

    public static int styleable_y2 = 10;

    public static int styleable_z2 = 11;

    /**
     * Thirteen entries. The first four are consecutive, 16842901 to 16842904, but 16842905 is
     * absent, so index 4 holds 16842906.
     */
    public static int[] styleable_array_c3 = new int[] {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            2130968805,
            2130969036
    };

    public static int styleable_h1 = 0;

    /**
     * Twenty-nine entries, like styleable_array_a. Indices 21 to 28 hold the consecutive run
     * 2130969075 to 2130969082, after 2130969073 at index 20.
     */
    public static int[] styleable_array_m3 = new int[] {
            16842927,
            16843072,
            2130968662,
            2130968710,
            2130968711,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968746,
            2130968907,
            2130968908,
            2130968923,
            2130968928,
            2130968929,
            2130968947,
            2130969001,
            2130969002,
            2130969003,
            2130969073,
            2130969075,
            2130969076,
            2130969077,
            2130969078,
            2130969079,
            2130969080,
            2130969081,
            2130969082
    };

    public static int styleable_p3 = 3;

    public static int styleable_d3 = 0;

    /**
     * Five entries; index 0 holds 16842752, the smallest value in any array here.
     */
    public static int[] styleable_array_P3 = new int[] {
            16842752,
            16842970,
            2130968935,
            2130968936,
            2130969063
    };

    public static int styleable_s0 = 5;

    public static int[] styleable_array_S3 = new int[] {
            16842964,
            2130968630,
            2130968631
    };

    public static int styleable_Z2 = 11;

    public static int styleable_v1 = 1;

    public static int styleable_Q0 = 119;

    /**
     * Three entries, starting with 16842960, which is also the first entry of styleable_array_V.
     */
    public static int[] styleable_array_W3 = new int[] {
            16842960,
            16842994,
            16842995
    };

    public static int styleable_O3 = 28;

    public static int styleable_s1 = 3;

    public static int styleable_f3 = 2;

    public static int styleable_Q2 = 2;

    public static int styleable_s3 = 6;

    public static int styleable_B3 = 15;

    public static int styleable_C3 = 16;

    public static int styleable_D3 = 17;

    public static int styleable_F3 = 19;

    public static int styleable_G3 = 20;

    public static int styleable_H1 = 3;

    public static int styleable_H3 = 21;

    public static int styleable_I1 = 4;

    public static int styleable_I2 = 2;

    public static int styleable_K3 = 24;

    public static int styleable_M0 = 115;

    public static int styleable_M1 = 8;

    /**
     * styleable_R0, at 120, is the largest index field and exactly styleable_array_D0's last
     * index, where it reads 2130969106. No array here accepts a larger index.
     */
    public static int styleable_R0 = 120;

    public static int styleable_R1 = 13;

    public static int styleable_R3 = 4;

    public static int styleable_T1 = 15;

    public static int styleable_U3 = 1;

    public static int styleable_V3 = 2;

    public static int styleable_W2 = 8;

    public static int styleable_X0 = 1;

    public static int styleable_Y1 = 20;

    public static int styleable_a3 = 12;

    public static int styleable_b3 = 13;

    public static int styleable_c0 = 3;

    public static int styleable_g3 = 3;

    public static int styleable_h3 = 4;

    public static int styleable_i2 = 2;

    public static int styleable_j0 = 1;

    public static int styleable_j3 = 10;

    public static int styleable_l3 = 12;

    public static int styleable_n3 = 0;

    public static int styleable_o0 = 1;

    public static int styleable_o1 = 7;

    public static int styleable_o2 = 0;

    public static int styleable_o3 = 2;

    public static int styleable_p2 = 1;

    public static int styleable_q2 = 2;

    public static int styleable_q3 = 4;

    public static int styleable_t3 = 7;

    public static int styleable_u2 = 6;

    public static int styleable_v0 = 1;

    public static int styleable_v2 = 7;

    public static int styleable_v3 = 9;

    /**
     * Six entries. The first five (16842766, 16842960, 16843156, 16843230, 16843231) are also in
     * styleable_array_D1. The last, 16843232, is not, because D1 skips from 16843231 to 16843233.
     */
    public static int[] styleable_array_w1 = new int[] {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    public static int styleable_w2 = 8;

    public static int styleable_w3 = 10;

    public static int styleable_x0 = 3;

    public static int styleable_x3 = 11;

    public static int styleable_z1 = 2;

    /**
     * styleable_z3, at 13, needs an array of at least fourteen entries. Six arrays qualify, and
     * the shortest of them is styleable_array_N2 at exactly fourteen.
     */
    public static int styleable_z3 = 13;
}
