/*
 * Declares ten ascending int values as static, non-final fields of an abstract class, from
 * 2131165206 to 2131165553, a band that no other class here uses.
 */
package app.resources;

public abstract class DimenRes {
    public static int dimen_a = 2131165206;

    public static int dimen_b = 2131165207;

    public static int dimen_c = 2131165225;

    public static int dimen_d = 2131165226;

    public static int dimen_e = 2131165235;

    public static int dimen_f = 2131165236;

    public static int dimen_g = 2131165549;

    public static int dimen_h = 2131165550;

    public static int dimen_i = 2131165552;

    public static int dimen_j = 2131165553;
}
