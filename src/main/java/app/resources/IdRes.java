/*
 * Declares forty-two distinct int values as static, non-final fields of an abstract class,
 * spanning 2131361833 to 2131362274. Since that band overlaps no other class here, a value alone
 * tells which of these classes declared it.
 */
package app.resources;

public abstract class IdRes {
    /**
     * id_A, 2131362170, directly follows id_z, 2131362169, so the uppercase fields extend the
     * lowercase run and lowercase-then-uppercase name order is numeric order.
     */
    public static int id_A = 2131362170;

    public static int id_B = 2131362171;

    public static int id_C = 2131362172;

    public static int id_D = 2131362173;

    public static int id_E = 2131362174;

    public static int id_F = 2131362177;

    public static int id_G = 2131362188;

    public static int id_H = 2131362191;

    public static int id_I = 2131362199;

    public static int id_J = 2131362200;

    public static int id_K = 2131362220;

    public static int id_L = 2131362221;

    public static int id_M = 2131362269;

    public static int id_N = 2131362271;

    public static int id_O = 2131362272;

    public static int id_P = 2131362274;

    public static int id_a = 2131361833;

    public static int id_b = 2131361834;

    public static int id_c = 2131361835;

    public static int id_d = 2131361838;

    public static int id_e = 2131361839;

    public static int id_f = 2131361841;

    public static int id_g = 2131361845;

    public static int id_h = 2131361847;

    public static int id_i = 2131361848;

    public static int id_j = 2131361856;

    public static int id_k = 2131361884;

    public static int id_l = 2131361917;

    public static int id_m = 2131361918;

    public static int id_n = 2131361922;

    public static int id_o = 2131361923;

    public static int id_p = 2131361928;

    public static int id_q = 2131361944;

    public static int id_r = 2131361977;

    /**
     * id_s jumps to 2131362100 from id_r's 2131361977; the spacing is irregular throughout, so no
     * field's value can be computed from another's.
     */
    public static int id_s = 2131362100;

    public static int id_t = 2131362128;

    public static int id_u = 2131362158;

    public static int id_v = 2131362159;

    public static int id_w = 2131362160;

    public static int id_x = 2131362167;

    public static int id_y = 2131362168;

    public static int id_z = 2131362169;
}
