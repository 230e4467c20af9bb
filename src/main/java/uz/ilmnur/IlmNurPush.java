package uz.ilmnur;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM push plumbing for the native Android (Kivy) build: the FCM token and
 * the call, chess-invite and chat-message notifications.
 */
public class IlmNurPush {

    static final String PREFS = "ilmnur_push";
    static final String CHANNEL = "ilmnur_calls";          // call channel with the default ringtone
    static final String CHESS_CHANNEL = "ilmnur_chess_calls";
    /**
     * A fixed id allows one call notification at a time. A newer call replaces the shown one, and
     * cancel() clears whichever is up.
     */
    public static final int CALL_ID = 4242;
    /**
     * Used both as the notification id and the PendingIntent request code, so a new invite
     * replaces the previous one.
     */
    static final int CHESS_ID = 4343;
    public static final String EXTRA_OWNER = "ilmnur_call_owner";

    /** Create the call channel and load the FCM token. */
    public static void init(final Context ctx) {
        // On O+ a notification posted to a missing channel is not shown, so the channel is created
        // early. showCall creates it again.
        channel(ctx);
        try {
            // Any exception while requesting the token is swallowed and the stored token stays as
            // it was. onNewToken can still fill it later.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> t) {
                        // A failed or null result leaves the stored token unchanged.
                        if (t.isSuccessful() && t.getResult() != null) {
                            save(ctx, t.getResult());
                        }
                    }
                });
        } catch (Exception ignored) { }
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context ctx, String token) {
        prefs(ctx).edit().putString("token", token).apply();
    }

    /** Current FCM registration token (or ""). */
    public static String token(Context ctx) {
        // Returns "" until a token has arrived through init or onNewToken.
        return prefs(ctx).getString("token", "");
    }

    /** Localized notification texts from the app's i18n (no hardcoded label). */
    public static void setTexts(Context ctx, String calling, String answer,
                                String decline) {
        // Read each time a notification is built. Until these are set, showCall falls back to its
        // built-in labels.
        prefs(ctx).edit()
            .putString("t_calling", calling)
            .putString("t_answer", answer)
            .putString("t_decline", decline)
            .apply();
    }

    /** Section a build belongs to (selects the call channel):
     *  "messages" | "chess" | "music", derived from the package suffix. */
    public static String section(Context ctx) {
        String pkg = ctx.getPackageName();
        if (pkg.endsWith("ilmnurmessages")) return "messages";
        if (pkg.endsWith("ilmnurchess")) return "chess";
        if (pkg.endsWith("ilmnurmusic")) return "music";
        // Any other package gives "", which callChannel treats like chess and music: the ringtone
        // channel.
        return "";
    }

    /** Android ID of this device, or "" when unavailable. */
    public static String device(Context ctx) {
        try {
            String id = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** URI of a res/raw sound by name. */
    static Uri raw(Context ctx, String name) {
        return Uri.parse("android.resource://" + ctx.getPackageName()
            + "/raw/" + name);
    }

    /** The section's call-ring channel id. Messages has its own sound
     *  (message_ilmnur_voice); the other sections use the default ringtone. */
    static String callChannel(Context ctx) {
        // Must return either CHANNEL or MSG_CALL_CHANNEL. channel() picks the sound by comparing
        // the id with CHANNEL.
        return "messages".equals(section(ctx)) ? MSG_CALL_CHANNEL
                                               : CHANNEL;
    }

    /** Create the section's high-importance call channel if missing: the
     *  messages section rings with its /raw sound, the others with the
     *  system default ringtone. */
    static void channel(Context ctx) {
        // Before O there are no channels; sound and priority come from the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            ctx.getSystemService(NotificationManager.class);
        String id = callChannel(ctx);
        // A channel's sound and vibration can't be changed once it exists, so an existing channel
        // is left as is. A different sound needs a new id.
        if (nm == null || nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(
            id, "IlmNur", NotificationManager.IMPORTANCE_HIGH);
        // Other sections: system ringtone. Messages: its own raw sound.
        Uri sound = CHANNEL.equals(id)
            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            : raw(ctx, "message_ilmnur_voice");
        // Ringtone usage makes the sound play as a ringtone, not as a short notification sound.
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        ch.setSound(sound, attrs);
        ch.enableVibration(true);
        // Values are off/on in ms: start at once, then three 800 ms buzzes with 600 ms gaps, 3.6 s
        // in all.
        ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
        nm.createNotificationChannel(ch);
    }

    /** Full-screen incoming call. Tapping opens IlmNurAnswer (pops the call
     *  over the lock screen); the Decline action silences it. */
    static void showCall(Context ctx, int ownerId, String caller) {
        channel(ctx);
        SharedPreferences p = prefs(ctx);
        // IMMUTABLE is required for PendingIntents on newer Android. UPDATE_CURRENT refreshes the
        // extras of a matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        Intent answer = new Intent(ctx, IlmNurAnswer.class);
        answer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        answer.putExtra(EXTRA_OWNER, ownerId);
        // Request code ownerId keeps different callers' PendingIntents apart. The same intent
        // serves as the full-screen intent, the tap and the Answer action.
        PendingIntent contentPi = PendingIntent.getActivity(
            ctx, ownerId, answer, flags);
        Intent decline = new Intent(ctx, IlmNurCallDecline.class);
        PendingIntent declinePi = PendingIntent.getBroadcast(
            ctx, ownerId, decline, flags);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(ctx, callChannel(ctx))
            : new Notification.Builder(ctx);
        // Ongoing keeps it from being swiped away. It leaves only on a tap (auto-cancel), through
        // cancel() from Answer or Decline, or by the timeout.
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle(caller != null && !caller.isEmpty()
                        ? caller : "IlmNur")
         .setContentText(p.getString("t_calling", "IlmNur"))
         .setCategory(Notification.CATEGORY_CALL)
         .setPriority(Notification.PRIORITY_MAX)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setFullScreenIntent(contentPi, true)
         .setContentIntent(contentPi)
         .setAutoCancel(true)
         .setOngoing(true)
         .addAction(0, p.getString("t_answer", "OK"), contentPi)
         .addAction(0, p.getString("t_decline", "X"), declinePi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O there is no timeout; the notification stays until it is cancelled.
            b.setTimeoutAfter(RING_MS);
        }
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(CALL_ID, b.build());
    }

    /** How long a call (or chess invite) notification stays before it is
     *  removed. */
    static final long RING_MS = 45000;

    // ---- chess invitation ---------------------------------------------
    // No full-screen intent: tapping opens the app's launch activity.

    /** Localized invite text set from the app's i18n. */
    public static void setChessText(Context ctx, String text) {
        prefs(ctx).edit().putString("t_chess", text).apply();
    }

    /** A high-importance chess-invite channel with the chess sound. */
    static void chessChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            ctx.getSystemService(NotificationManager.class);
        // Created once. Later calls keep the existing channel and its settings.
        if (nm == null
                || nm.getNotificationChannel(CHESS_CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHESS_CHANNEL, "Chess", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(raw(ctx, "voise_for_chess"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /** Chess invite notification; the tap and its action open the app. */
    static void showChess(Context ctx, int fromId, String caller) {
        chessChannel(ctx);
        PackageManager pm = ctx.getPackageManager();
        // Without a launcher activity, no invite is shown.
        Intent launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return;
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        // fromId is not put on the intent, so a tap only opens the app. Every invite shares
        // request code CHESS_ID.
        PendingIntent contentPi = PendingIntent.getActivity(
            ctx, CHESS_ID, launch, flags);
        SharedPreferences p = prefs(ctx);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(ctx, CHESS_CHANNEL)
            : new Notification.Builder(ctx);
        // Call category without a full-screen intent: a heads-up, not a lock-screen takeover.
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle(caller != null && !caller.isEmpty()
                        ? caller : "IlmNur")
         .setContentText(p.getString("t_chess", "Chess"))
         // Heads-up: call category, max priority, public on the lock screen.
         .setCategory(Notification.CATEGORY_CALL)
         .setPriority(Notification.PRIORITY_MAX)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setContentIntent(contentPi)
         .setAutoCancel(true)
         .addAction(0, p.getString("t_answer", "OK"), contentPi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setTimeoutAfter(RING_MS);  // auto-remove, like the call ring
        }
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel() clears only CALL_ID, so an invite stays until tapped or timed out.
        if (nm != null) nm.notify(CHESS_ID, b.build());
    }

    // ---- incoming chat message ----------------------------------------

    static final String MSG_CHANNEL = "ilmnur_messages";
    static final String MSG_CALL_CHANNEL = "ilmnur_calls_message"; // messages-section call channel
    /**
     * One id per sender, e.g. from_id 17 gives 5017. The same value is the PendingIntent request
     * code.
     */
    static final int MSG_ID = 5000;                  // base; + from_id per chat

    /** Extras carrying the chat to open from a message notification. */
    public static final String EXTRA_CHAT = "ilmnur_open_chat";
    public static final String EXTRA_CHAT_NAME = "ilmnur_open_chat_name";

    /** Localized channel name fallback set from the app's i18n. */
    public static void setMessageTexts(Context ctx, String channelName) {
        // The name is read only when the channel is first created. messageChannel returns once the
        // channel exists, so later values do not rename it.
        prefs(ctx).edit().putString("t_messages", channelName).apply();
    }

    /** A high-importance message channel with the default sound. */
    static void messageChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            ctx.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(MSG_CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            MSG_CHANNEL,
            prefs(ctx).getString("t_messages", "IlmNur"),
            NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        // Default (System) message sound / vibration profile.
        nm.createNotificationChannel(ch);
    }

    /** Message notification for an incoming chat. Tapping brings the app to
     *  the front and opens that chat (EXTRA_CHAT). */
    static void showMessage(Context ctx, int fromId, String fromName,
                            String text) {
        messageChannel(ctx);
        PackageManager pm = ctx.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return;
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chat id rides on the launch intent, and pendingChat consumes it.
        launch.putExtra(EXTRA_CHAT, fromId);
        launch.putExtra(EXTRA_CHAT_NAME, fromName == null ? "" : fromName);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        // A per-sender request code stops UPDATE_CURRENT from overwriting another chat's extras,
        // so each notification opens its own chat.
        PendingIntent contentPi = PendingIntent.getActivity(
            ctx, MSG_ID + fromId, launch, flags);
        String title = fromName != null && !fromName.isEmpty()
            ? fromName : "IlmNur";
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(ctx, MSG_CHANNEL)
            : new Notification.Builder(ctx);
        // Priority and defaults apply only before O; on O+ the channel decides sound and
        // importance.
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle(title)
         .setContentText(text == null ? "" : text)
         .setStyle(new Notification.BigTextStyle()
             .bigText(text == null ? "" : text))
         .setCategory(Notification.CATEGORY_MESSAGE)
         .setPriority(Notification.PRIORITY_HIGH)
         .setDefaults(Notification.DEFAULT_ALL)  // default sound + vibration
         .setContentIntent(contentPi)
         .setAutoCancel(true);
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A newer message from the same sender replaces that sender's earlier notification.
        if (nm != null) nm.notify(MSG_ID + fromId, b.build());
    }

    /** Id of the chat a notification tap requested (the launching/foreground
     *  activity intent's EXTRA_CHAT), consumed once. 0 when none. */
    public static int pendingChat(Intent intent) {
        if (intent == null) return 0;
        int id = intent.getIntExtra(EXTRA_CHAT, 0);
        // Consumed once: a second read of the same intent returns 0.
        if (id != 0) intent.removeExtra(EXTRA_CHAT);
        return id;
    }

    /** Name carried with the pending chat ("" when unknown). */
    public static String pendingChatName(Intent intent) {
        // Unlike EXTRA_CHAT, the name extra is not removed.
        String n = intent == null ? null : intent.getStringExtra(EXTRA_CHAT_NAME);
        return n == null ? "" : n;
    }

    /** Remove the ongoing call notification (call ended or declined). */
    public static void cancel(Context ctx) {
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the call notification; chess and message notifications stay.
        if (nm != null) nm.cancel(CALL_ID);
    }

    /** owner_id of the incoming call the notification launched this activity
     *  for (read from the launching intent), then clears the extra and the
     *  notification. 0 when not opened from a call notification. */
    public static int pendingCall(Intent intent, Context ctx) {
        if (intent == null) return 0;
        int owner = intent.getIntExtra(EXTRA_OWNER, 0);
        // Only a real owner consumes the extra and clears the ring.
        if (owner != 0) {
            intent.removeExtra(EXTRA_OWNER);   // consume once
            cancel(ctx);
        }
        return owner;
    }

    /** Convenience for the Kivy activity. */
    public static int pendingCall(Activity activity) {
        return pendingCall(activity.getIntent(), activity);
    }
}
