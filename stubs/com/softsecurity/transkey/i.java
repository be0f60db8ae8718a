// Stand-in for the commercial TransKey secure-keypad library (com.softsecurity.transkey), which no
// registry serves. The keypad manager: it lays a digit keypad (0-9, delete, clear, done, cancel)
// into the views it is given, keeps the typed digits to itself, reports each key press to the d_2
// listener and, on done, hands the digits back to the c_2 listener sealed with a fresh secure key
// (extras EXTRA_CIPHER, EXTRA_SECURE_KEY, EXTRA_LENGTH; opened again by h_2).
package com.softsecurity.transkey;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

public class i {
    public static final String EXTRA_CIPHER = "transkey.cipher";
    public static final String EXTRA_SECURE_KEY = "transkey.securekey";
    public static final String EXTRA_LENGTH = "transkey.length";

    private static final int KEY_DELETE = -1;
    private static final int KEY_CLEAR = -2;
    private static final int KEY_DONE = -3;
    private static final int KEY_CANCEL = -4;

    private final Context mContext;
    private final ByteArrayOutputStream mTyped = new ByteArrayOutputStream();
    private Intent mParams;
    private ViewGroup mKeypadHost;
    private EditText mEditText;
    private LinearLayout mKeypad;
    private c_2 mFinishListener;
    private d_2 mInputListener;
    private boolean mTouchEnabled = true;

    public i(Context context) {
        this.mContext = context;
    }

    /** Lays the keypad into the given views (the linear layout if any, else the frame). */
    public void a(Intent params, FrameLayout frameLayout, EditText editText, HorizontalScrollView scrollView,
                  LinearLayout linearLayout, ImageButton button, RelativeLayout relativeLayout) {
        this.mParams = params;
        this.mEditText = editText;
        this.mKeypadHost = linearLayout != null ? linearLayout : frameLayout != null ? frameLayout : relativeLayout;
        build();
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(KEY_CANCEL);
                }
            });
        }
    }

    public void a(c_2 listener) {
        this.mFinishListener = listener;
    }

    public void a(d_2 listener) {
        this.mInputListener = listener;
    }

    public void setOnTouchEnable(boolean enable) {
        this.mTouchEnabled = enable;
        if (mKeypad != null) {
            mKeypad.setEnabled(enable);
        }
    }

    /** The configuration changed: the keypad is laid out again. */
    public void f() {
        build();
    }

    public Intent c() {
        return mParams;
    }

    public void b(Intent params) {
        this.mParams = params;
    }

    /** Shows the keypad (of the type asked). */
    public void a(int type) {
        if (mKeypad == null) {
            build();
        }
        if (mKeypad != null) {
            mKeypad.setVisibility(View.VISIBLE);
        }
    }

    /** Forgets the typed digits. */
    public void a() {
        wipe();
        showCount();
    }

    /** Ends the input as if done had been pressed. */
    public void b() {
        press(KEY_DONE);
    }

    /** One key of the keypad: a digit 0-9 or one of the KEY_ codes. */
    private void press(int key) {
        if (!mTouchEnabled) {
            return;
        }
        if (key >= 0 && key <= 9) {
            mTyped.write('0' + key);
            showCount();
            if (mInputListener != null) {
                mInputListener.input(0);
            }
        } else if (key == KEY_DELETE) {
            byte[] typed = mTyped.toByteArray();
            if (typed.length > 0) {
                wipe();
                mTyped.write(typed, 0, typed.length - 1);
                showCount();
                if (mInputListener != null) {
                    mInputListener.input(1);
                }
            }
            Arrays.fill(typed, (byte) 0);
        } else if (key == KEY_CLEAR) {
            wipe();
            showCount();
            if (mInputListener != null) {
                mInputListener.input(2);
            }
        } else if (key == KEY_DONE) {
            Intent data = seal();
            if (mFinishListener != null) {
                mFinishListener.done(data);
            }
        } else if (key == KEY_CANCEL) {
            wipe();
            if (mFinishListener != null) {
                mFinishListener.cancel(new Intent());
            }
        }
    }

    private Intent seal() {
        byte[] typed = mTyped.toByteArray();
        try {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            Intent data = new Intent();
            data.putExtra(EXTRA_CIPHER, h_2.seal(key, typed));
            data.putExtra(EXTRA_SECURE_KEY, key);
            data.putExtra(EXTRA_LENGTH, typed.length);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            Arrays.fill(typed, (byte) 0);
            wipe();
        }
    }

    private void wipe() {
        byte[] typed = mTyped.toByteArray();
        Arrays.fill(typed, (byte) 0);
        mTyped.reset();
    }

    private void showCount() {
        if (mEditText != null) {
            char[] dots = new char[mTyped.size()];
            Arrays.fill(dots, '*');
            mEditText.setText(new String(dots));
        }
    }

    private void build() {
        if (mKeypadHost == null || mContext == null) {
            return;
        }
        if (mKeypad != null) {
            mKeypadHost.removeView(mKeypad);
        }
        mKeypad = new LinearLayout(mContext);
        mKeypad.setOrientation(LinearLayout.VERTICAL);
        int[][] rows = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {KEY_CLEAR, 0, KEY_DELETE}, {KEY_CANCEL, KEY_DONE}};
        for (int[] row : rows) {
            LinearLayout line = new LinearLayout(mContext);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (final int key : row) {
                Button b = new Button(mContext);
                b.setText(label(key));
                b.setTag(key);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        press(key);
                    }
                });
                line.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            mKeypad.addView(line);
        }
        mKeypadHost.addView(mKeypad);
    }

    private static String label(int key) {
        switch (key) {
            case KEY_DELETE:
                return "\u2190";
            case KEY_CLEAR:
                return "C";
            case KEY_DONE:
                return "OK";
            case KEY_CANCEL:
                return "X";
            default:
                return String.valueOf(key);
        }
    }
}
