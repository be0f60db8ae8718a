/*
 * Declares forty-five int values as static, non-final fields of an abstract class. They span
 * 2131230727 to 2131230810, a band no other class here shares, and none of them appears in any
 * StyleableRes array.
 */
package app.resources;

public abstract class DrawableRes {
    /**
     * Although listed first, drawable_A through drawable_S hold the highest values: drawable_z is
     * 2131230790 and drawable_A is 2131230791. The uppercase run therefore continues the lowercase
     * one, and lowercase-then-uppercase name order is numeric order.
     */
    public static int drawable_A = 2131230791;

    public static int drawable_B = 2131230792;

    public static int drawable_C = 2131230793;

    public static int drawable_D = 2131230794;

    public static int drawable_E = 2131230795;

    public static int drawable_F = 2131230796;

    /**
     * The run skips 2131230797 between drawable_F and drawable_G. The lowercase run has wider
     * gaps, such as drawable_r at 2131230756 to drawable_s at 2131230768, so a value can't be
     * derived by adding to its neighbour.
     */
    public static int drawable_G = 2131230798;

    public static int drawable_H = 2131230799;

    public static int drawable_I = 2131230800;

    public static int drawable_J = 2131230801;

    public static int drawable_K = 2131230802;

    public static int drawable_L = 2131230803;

    public static int drawable_M = 2131230804;

    public static int drawable_N = 2131230805;

    public static int drawable_O = 2131230806;

    public static int drawable_P = 2131230807;

    public static int drawable_Q = 2131230808;

    public static int drawable_R = 2131230809;

    public static int drawable_S = 2131230810;

    public static int drawable_a = 2131230727;

    public static int drawable_b = 2131230729;

    public static int drawable_c = 2131230730;

    public static int drawable_d = 2131230733;

    public static int drawable_e = 2131230734;

    public static int drawable_f = 2131230735;

    public static int drawable_g = 2131230740;

    public static int drawable_h = 2131230741;

    public static int drawable_i = 2131230742;

    public static int drawable_j = 2131230744;

    public static int drawable_k = 2131230745;

    public static int drawable_l = 2131230746;

    public static int drawable_m = 2131230749;

    public static int drawable_n = 2131230751;

    public static int drawable_o = 2131230752;

    public static int drawable_p = 2131230754;

    public static int drawable_q = 2131230755;

    public static int drawable_r = 2131230756;

    public static int drawable_s = 2131230768;

    public static int drawable_t = 2131230779;

    public static int drawable_u = 2131230780;

    public static int drawable_v = 2131230781;

    public static int drawable_w = 2131230782;

    public static int drawable_x = 2131230783;

    public static int drawable_y = 2131230789;

    public static int drawable_z = 2131230790;
}
