package uz.ilmnur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Decline" tap of the call notification: clears the call
 * notification.
 */
public class IlmNurCallDecline extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only the notification is removed; nothing here tells the caller.
        IlmNurPush.cancel(ctx);
    }
}
