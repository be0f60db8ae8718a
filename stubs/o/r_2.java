// Stand-in for a notification builder and its big-text style under renamed names (androidx.core, served only
// by Google's repository), over the framework's Notification.Builder.
package o;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

@SuppressWarnings("deprecation")
public final class r_2 {
    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public c_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public c_2 n(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c_2 i(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setStyle */
        public c_2 p(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setContentText */
        public c_2 h(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setSound */
        public c_2 o(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setAutoCancel */
        public c_2 d(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setVibrate */
        public c_2 r(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setWhen */
        public c_2 s(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setPriority */
        public c_2 m(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setContentIntent */
        public c_2 g(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }

    public static class b_2 {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public b_2 g(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
