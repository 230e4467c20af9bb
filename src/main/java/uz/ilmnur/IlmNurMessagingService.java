package uz.ilmnur;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data messages. An incoming call raises a full-screen call
 * notification, a chess invite a heads-up notification, and a chat message
 * an ordinary notification. Also stores rotated tokens.
 */
public class IlmNurMessagingService extends FirebaseMessagingService {

    /** A call push older than this is treated as missed and no longer rings. */
    static final long LATE_S = 60;

    @Override
    public void onNewToken(String token) {
        IlmNurPush.save(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null) return;

        // Chat message.
        if ("MESSAGE".equals(d.get("action"))) {
            // A missing or unparsable from_id becomes 0, which shows nothing. Chat messages skip
            // the lateness check below.
            int fromId = (int) toLong(d.get("from_id"));
            if (fromId != 0) {
                IlmNurPush.showMessage(this, fromId, d.get("from_name"),
                                       d.get("text"));
            }
            return;
        }

        String act = d.get("action");
        if (!"INCOMING_CALL".equals(act) && !"CHESS_INVITE".equals(act)) return;
        // A buffered push delivered late is no longer a live call/invitation —
        // drop it so a stale incoming call never appears.
        long sent = toLong(d.get("sent_at"));
        // sent_at is in seconds. Example: sent 1000, now 1070, so the age is 70 > 60 and the push
        // is dropped. A missing or zero sent_at skips the check and always shows.
        if (sent > 0 && System.currentTimeMillis() / 1000 - sent > LATE_S) {
            return;
        }
        if ("CHESS_INVITE".equals(act)) {
            int fromId = (int) toLong(d.get("from_id"));
            if (fromId != 0) {
                IlmNurPush.showChess(this, fromId, d.get("from_name"));
            }
            return;
        }
        // A missing or bad owner_id gives 0, and no call notification is shown.
        int ownerId = (int) toLong(d.get("owner_id"));
        if (ownerId == 0) return;
        IlmNurPush.showCall(this, ownerId, d.get("caller_name"));
    }

    /**
     * Null, blank or non-numeric input gives 0, which every caller treats as absent.
     */
    static long toLong(String v) {
        if (v == null) return 0;
        try { return Long.parseLong(v.trim()); }
        catch (NumberFormatException e) { return 0; }
    }
}
