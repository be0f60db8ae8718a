// Stand-in for the commercial TransKey secure-keypad library: the keypad's key-press callback
// (0 a digit was added, 1 the last digit was deleted, 2 all digits were cleared).
package com.softsecurity.transkey;

public interface d_2 {
    void input(int type);
}
