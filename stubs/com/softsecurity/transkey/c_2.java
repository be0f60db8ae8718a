// Stand-in for the commercial TransKey secure-keypad library (com.softsecurity.transkey), which no
// registry serves: the keypad's finish callback (cancel, or done with the typed data).
package com.softsecurity.transkey;

import android.content.Intent;

public interface c_2 {
    void cancel(Intent data);

    void done(Intent data);
}
