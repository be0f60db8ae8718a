/*
 * Declares twelve ascending int values as static fields that any code can reassign, from string_a,
 * 2131755011, to string_l, 2131755043. string_b through string_k are consecutive, 2131755030 to
 * 2131755039.
 */
package app.resources;

public abstract class StringRes {
    public static int string_a = 2131755011;

    public static int string_b = 2131755030;

    public static int string_c = 2131755031;

    public static int string_d = 2131755032;

    public static int string_e = 2131755033;

    public static int string_f = 2131755034;

    public static int string_g = 2131755035;

    public static int string_h = 2131755036;

    public static int string_i = 2131755037;

    public static int string_j = 2131755038;

    public static int string_k = 2131755039;

    public static int string_l = 2131755043;
}
