/*
 * Runs the push side of the app under Robolectric: each test feeds data-only Firebase messages
 * through IlmNurMessagingService and reads the notifications that IlmNurPush posts back from the
 * shadowed NotificationManager. The static helpers push, sentAgo and text are also called by
 * Start, so their signatures are shared. The tests pin the notification ids, channels, sounds and
 * texts for chat messages, chess invites and incoming calls. They also pin the answer and decline
 * flows, the freshness and id checks that drop bad pushes, and the one-shot hand-over of a pending
 * chat or call to PythonActivity.
 */
package uz.ilmnur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IlmNurPushTest {
    /**
     * The application and its NotificationManager are Robolectric's per-test instances, so
     * notifications and started activities never leak from one test into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Hands the service a data push as the Firebase library does. */
    static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A fresh service instance takes each push, so nothing carries over between pushes except
        // what IlmNurPush keeps statically or in preferences.
        Robolectric.setupService(IlmNurMessagingService.class)
            .onMessageReceived(new RemoteMessage.Builder("ilmnur").setData(data).build());
    }

    static String sentAgo(long seconds) {
        // Gives epoch seconds minus the age, as a string; for example, at 1000000 s with seconds 5
        // it returns "999995".
        return String.valueOf(System.currentTimeMillis() / 1000 - seconds);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so an absent title fails the equality
        // checks instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private Notification call() {
        // This is a valid call: it has a numeric owner_id and is 5 s old, well inside the
        // freshness window that latePushesAndBadIdsShowNothing tests.
        push("action", "INCOMING_CALL", "owner_id", "9", "caller_name", "Vali",
             "sent_at", sentAgo(5));
        return shadowOf(nm).getNotification(IlmNurPush.CALL_ID);
    }

    @Test
    public void chatMessageOpensItsChatOnce() throws Exception {
        IlmNurPush.setMessageTexts(app, "Xabarlar");
        push("action", "MESSAGE", "from_id", "17", "from_name", "Ali", "text", "Salom");
        // The test looks the chat notification up under id 5017 for the sender with from_id 17.
        Notification n = shadowOf(nm).getNotification(5017);
        assertEquals("Ali", text(n, Notification.EXTRA_TITLE));
        assertEquals("Salom", text(n, Notification.EXTRA_TEXT));
        assertEquals("ilmnur_messages", n.getChannelId());
        assertEquals("Xabarlar", nm.getNotificationChannel("ilmnur_messages").getName());

        // Sending the content intent as a tap would lets getNextStartedActivity return the intent
        // that opens the chat.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PythonActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(17, IlmNurPush.pendingChat(opened));
        assertEquals("Ali", IlmNurPush.pendingChatName(opened));
        // The pending chat is consumed by the first read, so a second read yields 0 and the chat
        // is not reopened.
        assertEquals(0, IlmNurPush.pendingChat(opened));
    }

    @Test
    public void incomingCallRingsFullScreen() {
        IlmNurPush.setTexts(app, "Qo'ng'iroq", "Javob", "Rad etish");
        Notification n = call();
        assertEquals("Vali", text(n, Notification.EXTRA_TITLE));
        assertEquals("Qo'ng'iroq", text(n, Notification.EXTRA_TEXT));
        assertEquals("Javob", n.actions[0].title);
        assertEquals("Rad etish", n.actions[1].title);
        assertNotNull(n.fullScreenIntent);
        // 45000 ms means the ringing notification withdraws itself after 45 s if it is neither
        // answered nor declined.
        assertEquals(45000, n.getTimeoutAfter());
        assertEquals(uz.rustamusman.ilmnurmessages.R.mipmap.icon, n.getSmallIcon().getResId());
    }

    @Test
    public void callChannelRingsWithTheSectionsSound() {
        // This call has no caller_name, yet it is still posted; the check here is only the channel
        // and its sound.
        push("action", "INCOMING_CALL", "owner_id", "9", "sent_at", sentAgo(5));
        assertEquals("ilmnur_calls_message",
                     shadowOf(nm).getNotification(IlmNurPush.CALL_ID).getChannelId());
        assertEquals("android.resource://uz.rustamusman.ilmnurmessages/raw/message_ilmnur_voice",
                     nm.getNotificationChannel("ilmnur_calls_message").getSound().toString());
        assertNotNull(app.getResources().openRawResource(
            uz.ilmnur.push.R.raw.message_ilmnur_voice));

        // The same channel call made under another package name must fall back to the default
        // ringtone on the plain calls channel.
        IlmNurPush.channel(new ContextWrapper(app) {
            @Override public String getPackageName() { return "uz.rustamusman.ilmnurchess"; }
        });
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                     nm.getNotificationChannel("ilmnur_calls").getSound());
    }

    @Test
    public void chessInviteIsHeadsUpAndOpensTheApp() throws Exception {
        IlmNurPush.setChessText(app, "Shaxmatga taklif");
        push("action", "CHESS_INVITE", "from_id", "5", "from_name", "Aziz",
             "sent_at", sentAgo(5));
        Notification n = shadowOf(nm).getNotification(4343);
        assertEquals("Aziz", text(n, Notification.EXTRA_TITLE));
        assertEquals("Shaxmatga taklif", text(n, Notification.EXTRA_TEXT));
        assertEquals("ilmnur_chess_calls", n.getChannelId());
        assertEquals("android.resource://uz.rustamusman.ilmnurmessages/raw/voise_for_chess",
                     nm.getNotificationChannel("ilmnur_chess_calls").getSound().toString());
        // Unlike a call, the chess invite only peeks as heads-up and has no full-screen intent.
        assertNull(n.fullScreenIntent);

        n.contentIntent.send();
        assertEquals(PythonActivity.class.getName(),
                     shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void latePushesAndBadIdsShowNothing() {
        // Each push breaks one rule: the first two are 61 s old, then there is a missing owner_id,
        // a non-numeric owner_id without sent_at, a missing from_id and finally a non-numeric
        // from_id. None of them may post anything.
        push("action", "INCOMING_CALL", "owner_id", "9", "sent_at", sentAgo(61));
        push("action", "CHESS_INVITE", "from_id", "5", "sent_at", sentAgo(61));
        push("action", "INCOMING_CALL", "sent_at", sentAgo(5));
        push("action", "INCOMING_CALL", "owner_id", "nine");
        push("action", "CHESS_INVITE", "sent_at", sentAgo(5));
        push("action", "MESSAGE", "text", "Salom");
        push("action", "MESSAGE", "from_id", "x17", "text", "Salom");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void initCreatesTheCallChannelAndRotatedTokenIsKept() {
        IlmNurPush.init(app);
        assertNotNull(nm.getNotificationChannel("ilmnur_calls_message"));
        // Before Firebase has rotated a token, token returns an empty string and not null.
        assertEquals("", IlmNurPush.token(app));
        Robolectric.setupService(IlmNurMessagingService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", IlmNurPush.token(app));
    }

    @Test
    public void answerBringsPythonActivityWithTheCallerOnce() throws Exception {
        call().actions[0].actionIntent.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        // IlmNurAnswer cancels the ringing notification and then starts PythonActivity, which is
        // read next.
        Robolectric.buildActivity(IlmNurAnswer.class, answer).setup();
        assertNull(shadowOf(nm).getNotification(IlmNurPush.CALL_ID));

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PythonActivity.class.getName(), open.getComponent().getClassName());
        PythonActivity host = Robolectric.buildActivity(PythonActivity.class, open).setup().get();
        // With the host activity already created, a second call is handed to it directly, so no
        // notification is posted.
        call();
        assertEquals(9, IlmNurPush.pendingCall(host));
        assertNull(shadowOf(nm).getNotification(IlmNurPush.CALL_ID));
        // pendingCall also reads once: 9 first, then 0.
        assertEquals(0, IlmNurPush.pendingCall(host));
    }

    @Test
    public void declineClearsTheCall() throws Exception {
        call().actions[1].actionIntent.send();
        // The decline is handled on the main looper, so it is idled before checking that the
        // notification is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(IlmNurPush.CALL_ID));
    }

    @Test
    public void deviceFacts() {
        assertEquals("messages", IlmNurPush.section(app));
        // The device id stays empty until Settings.Secure holds an ANDROID_ID.
        assertEquals("", IlmNurPush.device(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", IlmNurPush.device(app));
    }
}
