/*
 * Runs the app under Robolectric as a scripted session. start() picks the first Intent (the
 * launcher's, a push notification's tap or a named activity) and builds each started activity,
 * keeping the live ones on a stack of controllers. After each screen is printed, answerPermissions
 * answers a started permission request, back pops a finished top screen, and queued taps are
 * replayed while that screen stays on top with nothing new started. The static fields shown,
 * shownToast and connected carry state across screens and runs.
 */
package kr.co.talladex.newapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import kr.co.talladex.newapp.push.SrtFirebaseMessagingService;

/**
 * The app's host here: starts the manifest's launcher the way Android would (the Application first, then the
 * launcher activity), follows the activities each screen starts, and prints what each screen shows.
 * Taps a person would make can be given as -Dtaps="label,label" (a dialog button or a view's text), and
 * -Druns=2 starts the app a second time. The last screen is written to target/app-start.png.
 * -Dtickets=file.json stores offline tickets first (as OfflineFragment keeps them); -Dstart=activity class starts
 * that activity instead of the launcher, with the extras -Dextra.name=value (as a notification's tap would).
 * When the screen on top finishes, the one beneath it is shown again, or the app closes when none is left;
 * the taps "!network off" and "!network on" lose and regain the device's network. -Dtoken=T gives the messaging
 * service a new token and -Dpush=JSON a data message (PUSH_MSG); the notification's tap is followed.
 * Run: mvn -q test -Dtest=AppStart [-Dtaps=...] [-Druns=2] [-Dtickets=...] [-Dstart=... -Dextra.msg=...] [-Dtoken=... -Dpush=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // An empty property gives no taps, whereas splitting "" on commas would give one empty
        // label.
        String taps = System.getProperty("taps", "");
        Deque<String> pending = new ArrayDeque<>(taps.isEmpty() ? Arrays.asList() : Arrays.asList(taps.split(",")));
        // A -Druns value that is not a number throws NumberFormatException before anything starts.
        int runs = Integer.parseInt(System.getProperty("runs", "1"));
        if (System.getProperty("tickets") != null) {
            // The tickets are stored with commit before any activity is built, so the first screen
            // already finds them; the file is read as UTF-8.
            RuntimeEnvironment.getApplication().getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).edit()
                    .putString("OFFLINE_TICKETS", new String(Files.readAllBytes(new File(System.getProperty("tickets")).toPath()), "UTF-8"))
                    .commit();
        }
        // pending is made only once, so taps left over from one run are used in the next.
        for (int run = 1; run <= runs; run++) {
            System.out.println("=== start " + run);
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // A token or push message replaces the launcher intent and takes precedence over
            // -Dstart; if push returns null, the loop below never runs and this run shows nothing.
            if (System.getProperty("token") != null || System.getProperty("push") != null) {
                intent = push(System.getProperty("token"), System.getProperty("push"));
            } else if (System.getProperty("start") != null) {
                intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("start"));
                // Every system property named extra.X becomes a String extra named X; substring(6)
                // drops the six characters of "extra.", so extra.msg gives msg.
                for (String name : System.getProperties().stringPropertyNames()) {
                    if (name.startsWith("extra.")) {
                        intent.putExtra(name.substring(6), System.getProperty(name));
                    }
                }
            }
            // Each run starts with a new, empty stack; back pops from it as screens finish.
            Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
            while (intent != null) {
                // The class named by the Intent is loaded and built with that Intent, so the
                // activity sees its extras; setup() brings it to resumed and visible.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                screens.push(screen);
                Activity activity = screen.get();
                System.out.println("--- " + activity.getClass().getSimpleName());
                print(activity);
                // getNextStartedActivity takes the Intent off the shadow's queue, so each started
                // activity is followed only once.
                intent = answerPermissions(activity, shadowOf(activity).getNextStartedActivity());
                activity = back(screens, activity, intent);
                // Taps continue only while a screen is shown and nothing has been started; a
                // started Intent ends this loop so that the outer loop builds the new screen.
                while (activity != null && intent == null && !pending.isEmpty()) {
                    String label = pending.poll();
                    if (label.startsWith("!network ")) {
                        network(label.endsWith("on"));
                        System.out.println(">>> network " + (label.endsWith("on") ? "on" : "off"));
                    } else {
                        System.out.println(tap(activity, label) ? ">>> tap " + label : ">>> no \"" + label + "\" here");
                    }
                    // Runs what the tap or network change posted, such as listeners, dialogs and
                    // finish calls, before the screen is read again.
                    shadowOf(Looper.getMainLooper()).idle();
                    // A finishing screen is about to go away, so only a toast it left is printed;
                    // back then shows whatever lies beneath it.
                    if (activity.isFinishing()) {
                        printToast();
                    } else {
                        print(activity);
                    }
                    intent = answerPermissions(activity, shadowOf(activity).getNextStartedActivity());
                    activity = back(screens, activity, intent);
                }
                // An Intent with no component, or one aimed at another package, is printed but not
                // built, which ends this run.
                if (intent != null && (intent.getComponent() == null
                        || !intent.getComponent().getPackageName().equals(screen.get().getPackageName()))) {
                    System.out.println(">>> leaves the app: " + intent);
                    intent = null;
                }
            }
        }
        if (shown != null) {
            View root = shown.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so a window that was never laid out
            // still gives a 1x1 picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of the last screen: target/app-start.png");
        }
    }

    /**
     * When the screen on top has finished, Android takes it away and, unless it started another, shows the one
     * beneath it, or closes the app when none is left. Returns the screen now shown (null: the app closed).
     */
    private static Activity back(Deque<ActivityController<? extends Activity>> screens, Activity activity, Intent next) {
        if (!activity.isFinishing()) {
            return activity;
        }
        // The top controller holds the finished activity; pause, stop and destroy take it through
        // the rest of its lifecycle.
        screens.pop().pause().stop().destroy();
        if (next != null) {
            // The finished screen is still returned, so the caller's tap loop, which also checks
            // for a pending Intent, stops and the new screen gets built.
            return activity;
        }
        if (screens.isEmpty()) {
            System.out.println(">>> the app closed");
            return null;
        }
        activity = screens.peek().get();
        System.out.println("--- back to " + activity.getClass().getSimpleName());
        // Printed so the output shows the screen that is now on top.
        print(activity);
        return activity;
    }

    /**
     * The system's permission screen: grants what the app asks (or denies it with -Dpermissions=deny) and hands
     * the result back to the activity, as Android does.
     */
    private static Intent answerPermissions(Activity activity, Intent intent) {
        // Any other Intent, or none, goes back to the caller untouched.
        if (intent == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return intent;
        }
        String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only -Dpermissions=deny denies; any other value, or none at all, grants every requested
        // name.
        boolean grant = !"deny".equals(System.getProperty("permissions"));
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the application's shadow makes later permission checks by the app see
            // the grant.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        System.out.println(">>> system permission screen: " + (grant ? "allowed " : "denied ") + Arrays.toString(names));
        // The request code is the one the activity used for its last permission request, so its
        // handler can match the result to that request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, names, results);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        // Returns whatever the activity started while handling the result; that Intent is handed
        // back as is.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The messaging host: hands the app's messaging service a new token or a data message ("PUSH_MSG"), prints the
     * notification it posts and returns its tap's Intent.
     */
    private static Intent push(String token, String pushMsg) {
        // AsyncTasks then run at once on the calling thread, so any work the service gives them is
        // finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone has an ANDROID_ID; the app's device id at the push broker is made from it.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2-c3d4");
        // create() runs the service's onCreate; no Intent is delivered to it.
        SrtFirebaseMessagingService service = Robolectric.buildService(SrtFirebaseMessagingService.class).create().get();
        System.out.println("--- push to device \"" + service.getPushDeviceId() + "\" (broker: " + service.getString(R.string.push_host) + ")");
        if (token != null) {
            // The main looper is idled so that work posted by onNewToken has run before the token
            // is printed.
            service.onNewToken(token);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(">>> new token " + token);
        }
        if (pushMsg == null) {
            return null;
        }
        Bundle message = new Bundle();
        message.putString("from", "AppStart");
        // The data message carries the JSON under PUSH_MSG, beside a from sender.
        message.putString("PUSH_MSG", pushMsg);
        service.onMessageReceived(new RemoteMessage(message));
        // Only the notification posted with id 1 is looked at; a notification with any other id
        // leads to "no notification".
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (notification == null) {
            System.out.println(">>> no notification");
            return null;
        }
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        System.out.println(">>> tap the notification");
        // getSavedIntent gives the Intent that the PendingIntent wraps, which start() then builds
        // as the first screen.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Holds the network info that was active at the first call, so "on" can restore it; being
     * static, it lasts across runs.
     */
    private static NetworkInfo connected;

    /** The device loses or regains its network: the system's broadcast and network callbacks. */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured on the first call only, so a later call made while the network is off cannot
        // replace it with null.
        if (connected == null) {
            connected = cm.getActiveNetworkInfo();
        }
        // Off sets no active network, so getActiveNetworkInfo then returns null.
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
        // Registered callbacks also hear of the change, each through a shadow Network with id 1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (on) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        // Receivers of the connectivity broadcast are told as well; they run when the caller idles
        // the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The toast already printed; it is compared by identity, so each toast is printed once even
     * though getLatestToast keeps returning it.
     */
    private static android.widget.Toast shownToast;
    /** The screen last shown; the picture is of it. */
    private static Activity shown;

    /**
     * Records the screen for the final picture, then prints its visible texts, any new toast and
     * the latest dialog if it is still showing.
     */
    private static void print(Activity activity) {
        shown = activity;
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen:" + texts);
        printToast();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            // Negative before positive, the same order in which tap tries them; buttons with empty
            // labels are skipped.
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().length() > 0) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
    }

    private static void printToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append(" <web page ").append(((WebView) view).getUrl()).append(">");
        }
        // A Button is a TextView too, so the Button check only chooses the brackets: a Button
        // reading OK prints [OK], and a TextView reading Hello prints "Hello".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? " [" : " \"").append(((TextView) view).getText())
                    .append(view instanceof Button ? "]" : "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks what a person would: a button of the open dialog, else a view of the screen with that text. */
    public static boolean tap(Activity activity, String label) {
        // Only the most recent dialog is tried, and only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && label.contentEquals(button.getText())) {
                    return button.performClick();
                }
            }
        }
        View view = find(activity.getWindow().getDecorView(), label);
        // Walks up from the matched view until a parent is not a View, so a text inside a
        // clickable row clicks the row.
        for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.hasOnClickListeners()) {
                return row.performClick();
            }
            // A row whose parent is a list is clicked as a list item, at the position the list
            // gives for it.
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        // If no ancestor took the click, the matched view itself is clicked; when nothing matched,
        // tap returns false.
        return view != null && view.performClick();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // && binds tighter than ||, so a view matches either by its text, if it is a TextView, or
        // by its content description.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && label.contentEquals(view.getContentDescription())) {
            return view;
        }
        // The search is depth-first in child order and the first match wins, so an earlier view
        // with the same label hides later ones.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
