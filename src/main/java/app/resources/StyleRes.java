/*
 * Declares three ascending int values as static, non-final fields of an abstract class.
 */
package app.resources;

public abstract class StyleRes {
    public static int style_a = 2131820548;

    public static int style_b = 2131820924;

    public static int style_c = 2131820936;
}
