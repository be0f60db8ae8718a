// Stand-in for the commercial TransKey secure-keypad library: its version.
package com.softsecurity.transkey;

public class f_2 {
    public static String getVersion() {
        return "standin-1.0";
    }
}
