package kr.co.talladex.newapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.main.SRMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SROfflineActivityTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Stores the test tickets (src/test/resources/tickets.json) as the app keeps them. */
    static void storeTickets() throws Exception {
        try (InputStream in = SROfflineActivityTest.class.getResourceAsStream("/tickets.json")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).edit()
                    .putString(OfflineFragment.TICKETS, new String(in.readAllBytes(), StandardCharsets.UTF_8)).commit();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStoredTicketsAndDetailClosesBackToIt() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        storeTickets();
        SROfflineActivity activity = Robolectric.buildActivity(SROfflineActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.offline_list);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView detail = activity.findViewById(R.id.list);
        assertEquals(1, detail.getAdapter().getCount());
        View row = detail.getAdapter().getView(0, null, detail);
        assertEquals(View.VISIBLE, row.findViewById(R.id.doubleway_layout).getVisibility());
        assertEquals("2024년 01월 06일(토)", text(row, R.id.date_tv));
        assertEquals("07:10 AM", text(row, R.id.dep_time_tv));
        assertEquals("18:00", text(row, R.id.return_dep_time_et));
        assertEquals("PM", text(row, R.id.return_dep_time_ampm_tv));
        assertEquals("1,234,567원", text(row, R.id.oneway_price_et));
        assertEquals("46,800원", text(row, R.id.return_price_et));
        assertEquals("2호차 (특실)", text(row, R.id.oneway_train_no_tv));
        assertEquals("11D", text(row, R.id.return_seat_num_no_tv));
        assertEquals("3100457 3", text(row, R.id.return_res_no_et));
        assertEquals("어린이", text(row, R.id.oneway_wk_tv));

        activity.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.offline_list).isShown());
    }

    @Test
    public void oneWayTicketShowsSeatPerPassenger() throws Exception {
        storeTickets();
        SROfflineActivity activity = Robolectric.buildActivity(SROfflineActivity.class).setup().get();
        SROfflineActivity.showDetail(OfflineFragment.loadTickets(activity).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView detail = activity.findViewById(R.id.list);
        View second = detail.getAdapter().getView(1, null, detail);
        assertEquals(View.GONE, second.findViewById(R.id.doubleway_layout).getVisibility());
        assertEquals("7B", text(second, R.id.oneway_seat_num_tv));
        assertEquals("3100123 1", text(second, R.id.res_no_et));
        assertEquals("12345-0105-00001-01", text(second, R.id.oneway_return_car_no_et));
    }

    @Test
    public void emptyStoreSaysSo() {
        SROfflineActivity activity = Robolectric.buildActivity(SROfflineActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.offline_list)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.offline_empty).isShown());
    }

    @Test
    public void losingTheNetworkOpensOfflineAndRegainingItOffersTheFirstScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        SRWebActivity web = Robolectric.buildActivity(SRWebActivity.class).setup().get();
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent offline = shadowOf(web).getNextStartedActivity();
        assertEquals(SROfflineActivity.class.getName(), offline.getComponent().getClassName());
        assertTrue(web.isFinishing());

        SROfflineActivity activity = Robolectric.buildActivity(SROfflineActivity.class, offline).setup().get();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SRMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formatters() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("", SROfflineActivity.formatNumber(""));
        assertEquals("0", SROfflineActivity.formatNumber("0"));
        assertEquals("999", SROfflineActivity.formatNumber("999"));
        assertEquals("1,000", SROfflineActivity.formatNumber("001000"));
        assertEquals("", SROfflineActivity.getAmPm(""));
        assertEquals("AM", SROfflineActivity.getAmPm("00:10"));
        assertEquals("AM", SROfflineActivity.getAmPm("11:59"));
        assertEquals("PM", SROfflineActivity.getAmPm("12:00"));
        assertEquals("PM", SROfflineActivity.getAmPm("23:59"));
        assertEquals("", SROfflineActivity.formatDate("", 0));
        assertEquals("2024년 01월 07일(일)", SROfflineActivity.formatDate("20240107", 0));
        assertEquals("2024년 /02월 29일(목)", SROfflineActivity.formatDate("20240229", 1));
        assertEquals("", SROfflineActivity.formatDate("date", 0));
        assertEquals("", SROfflineActivity.stripLeadingZeros(""));
        assertEquals("0", SROfflineActivity.stripLeadingZeros("0000"));
        assertEquals("930", SROfflineActivity.stripLeadingZeros("0930"));
        assertEquals("", SROfflineActivity.formatTime("", 0));
        assertEquals("(00:00)", SROfflineActivity.formatTime("000000", 0));
        assertEquals("23:59", SROfflineActivity.formatTime("235959", 1));
        assertEquals("", SROfflineActivity.formatTime("time", 1));
    }
}
