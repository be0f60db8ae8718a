/*
 * Exercises the two dialog-style activities in main. The first test follows a notification tap:
 * the web activity, started with a msg extra, starts SRForegroundDialogActivity, whose detail
 * button makes that same web activity's WebView load a notice page before the dialog finishes. A
 * second dialog built from explicit title and msg extras shows its title and closes on the close
 * button. The second test checks that a row of SRForceDialog's list copies its text to the
 * clipboard, shows a toast and finishes the dialog.
 */
package kr.co.talladex.newapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.webview.SRWebActivity;

@RunWith(RobolectricTestRunner.class)
public class SRDialogsTest {
    @Test
    public void notificationTapShowsTheMessageAndDetailOpensThePage() {
        Intent tap = new Intent().setClassName("kr.co.talladex.newapp", SRWebActivity.class.getName()).putExtra("msg", "운행 시간 변경");
        SRWebActivity web = Robolectric.buildActivity(SRWebActivity.class, tap).setup().get();
        // The web activity is expected to start the dialog itself; that very intent is reused to
        // build the dialog, so the extras tested are the ones it forwarded.
        Intent dialogIntent = shadowOf(web).getNextStartedActivity();
        assertEquals(SRForegroundDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        SRForegroundDialogActivity dialog = Robolectric.buildActivity(SRForegroundDialogActivity.class, dialogIntent).setup().get();
        // The title reads 알림 here although the tap intent carried only msg.
        assertEquals("알림", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("운행 시간 변경", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        dialog.findViewById(R.id.btn_detail).performClick();
        // The detail button acts on the web activity built above, so the loaded URL is read from
        // that activity's WebView.
        assertEquals("https://app.railway.example/neo/atc/selectListAtc14016_n.do?pageNo=0",
                shadowOf(findWebView(web)).getLastLoadedUrl());
        assertTrue(dialog.isFinishing());

        SRForegroundDialogActivity closed = Robolectric.buildActivity(SRForegroundDialogActivity.class,
                new Intent().putExtra("title", "공지").putExtra("msg", "점검")).setup().get();
        assertEquals("공지", ((TextView) closed.findViewById(R.id.title_text)).getText().toString());
        closed.findViewById(R.id.btn_close).performClick();
        assertTrue(closed.isFinishing());
    }

    private static WebView findWebView(SRWebActivity web) {
        // Relies on the WebView being the first child of the content frame.
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void forceDialogRowCopiesItsText() {
        SRForceDialog dialog = Robolectric.buildActivity(SRForceDialog.class).setup().get();
        ListView list = dialog.findViewById(R.id.list_view);
        // Six rows are expected; index 2 holds TEST 3, so labels count from one while positions
        // count from zero.
        assertEquals(6, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, and clicking that row view fires
        // its own click listener.
        list.getAdapter().getView(2, null, list).performClick();
        ClipboardManager clipboard = (ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TEST 3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());

        SRForceDialog other = Robolectric.buildActivity(SRForceDialog.class).setup().get();
        other.findViewById(R.id.btn_ok).performClick();
        assertTrue(other.isFinishing());
    }
}
