/*
 * Holds the push broker's app code as a compile-time string constant.
 */
package res;

public final class StringIds {
    // Passed to the push broker as it is (not through getString): the app's code at the broker.
    public static final String push_app_code = "SRT";
}
