package uz.ilmnur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric and prints what came back.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void show(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        System.out.println(n == null ? "notification " + id + ": none"
            : "notification " + id + ": " + IlmNurPushTest.text(n, Notification.EXTRA_TITLE)
              + " / " + IlmNurPushTest.text(n, Notification.EXTRA_TEXT) + " / " + n.getChannelId());
    }

    @Test
    public void run() throws Exception {
        // Android launches the host activity; the Python side then calls the static methods.
        PythonActivity host = Robolectric.buildActivity(PythonActivity.class).setup().get();
        IlmNurPush.init(host);
        IlmNurPush.setTexts(host, "Qo'ng'iroq", "Javob", "Rad etish");
        IlmNurPush.setChessText(host, "Shaxmatga taklif");
        IlmNurPush.setMessageTexts(host, "Xabarlar");
        System.out.println("section: " + IlmNurPush.section(host)
            + ", device: '" + IlmNurPush.device(host) + "', token: '" + IlmNurPush.token(host) + "'");

        // Firebase delivers one push of each kind and a rotated token.
        String now = IlmNurPushTest.sentAgo(0);
        IlmNurPushTest.push("action", "MESSAGE", "from_id", "17", "from_name", "Ali", "text", "Salom");
        IlmNurPushTest.push("action", "CHESS_INVITE", "from_id", "5", "from_name", "Aziz", "sent_at", now);
        IlmNurPushTest.push("action", "INCOMING_CALL", "owner_id", "9", "caller_name", "Vali", "sent_at", now);
        Robolectric.setupService(IlmNurMessagingService.class).onNewToken("fcm-token-1");
        show(5017);
        show(IlmNurPush.CHESS_ID);
        show(IlmNurPush.CALL_ID);
        System.out.println("token: " + IlmNurPush.token(host));

        // Answer: the notification's action opens IlmNurAnswer, which reopens the host.
        shadowOf(nm).getNotification(IlmNurPush.CALL_ID).actions[0].actionIntent.send();
        Robolectric.buildActivity(IlmNurAnswer.class, shadowOf(app).getNextStartedActivity()).setup();
        PythonActivity answered = Robolectric.buildActivity(
            PythonActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("pendingCall: " + IlmNurPush.pendingCall(answered));

        // Decline: a second call, declined from its notification.
        IlmNurPushTest.push("action", "INCOMING_CALL", "owner_id", "9", "caller_name", "Vali", "sent_at", now);
        shadowOf(nm).getNotification(IlmNurPush.CALL_ID).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        show(IlmNurPush.CALL_ID);

        // A tap on the chat message reopens the host with that chat.
        shadowOf(nm).getNotification(5017).contentIntent.send();
        Intent chat = shadowOf(app).getNextStartedActivity();
        System.out.println("pendingChat: " + IlmNurPush.pendingChat(chat)
            + " (" + IlmNurPush.pendingChatName(chat) + ")");

        TalkWebView.showTop(host, "https://talk.ilmnur.uz/", "", "Orqaga", 0.6f);
        System.out.println("talk visible: " + TalkWebView.visible() + ", fraction " + TalkWebView.fraction());
    }
}
