/*
 * Declares thirty-six int values as static fields of an abstract class, for other code to read by
 * name. Every value here is also an entry of StyleableRes.styleable_array_D0; attr_a, 2130968580,
 * sits at index 4 there.
 */
package app.resources;

public abstract class AttrRes {
    /**
     * The uppercase fields are listed first but hold the largest values: attr_z is 2130968900 and
     * attr_A is 2130968939, so lowercase-then-uppercase name order matches numeric order. None of
     * these fields is final, so none can serve as a switch case label.
     */
    public static int attr_A = 2130968939;

    public static int attr_B = 2130968955;

    public static int attr_C = 2130968956;

    public static int attr_D = 2130968967;

    public static int attr_E = 2130968968;

    public static int attr_F = 2130968986;

    public static int attr_G = 2130969008;

    public static int attr_H = 2130969059;

    public static int attr_I = 2130969085;

    public static int attr_J = 2130969086;

    public static int attr_a = 2130968580;

    public static int attr_b = 2130968581;

    public static int attr_c = 2130968583;

    public static int attr_d = 2130968587;

    public static int attr_e = 2130968588;

    public static int attr_f = 2130968601;

    public static int attr_g = 2130968605;

    public static int attr_h = 2130968607;

    public static int attr_i = 2130968608;

    public static int attr_j = 2130968613;

    public static int attr_k = 2130968614;

    public static int attr_l = 2130968615;

    public static int attr_m = 2130968621;

    public static int attr_n = 2130968666;

    public static int attr_o = 2130968677;

    public static int attr_p = 2130968715;

    public static int attr_q = 2130968717;

    public static int attr_r = 2130968718;

    public static int attr_s = 2130968719;

    public static int attr_t = 2130968720;

    public static int attr_u = 2130968726;

    public static int attr_v = 2130968764;

    public static int attr_w = 2130968772;

    public static int attr_x = 2130968776;

    public static int attr_y = 2130968861;

    public static int attr_z = 2130968900;
}
