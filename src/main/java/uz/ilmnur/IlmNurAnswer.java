package uz.ilmnur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the full-screen call notification. It cancels the call
 * notification and brings PythonActivity to the front with the call owner
 * extra, which Python reads via {@link IlmNurPush#pendingCall}.
 */
public class IlmNurAnswer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ring is cleared before anything else, so it stops even when the intent carries no
        // owner.
        IlmNurPush.cancel(this);
        int ownerId = 0;
        Intent src = getIntent();
        if (src != null) {
            ownerId = src.getIntExtra(IlmNurPush.EXTRA_OWNER, 0);
        }
        Intent open = new Intent();
        open.setClassName(this, "org.kivy.android.PythonActivity");
        // SINGLE_TOP hands the extra to a PythonActivity already on top instead of stacking
        // another copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 0 means no call, so the extra is left off and pendingCall returns 0.
        if (ownerId != 0) {
            open.putExtra(IlmNurPush.EXTRA_OWNER, ownerId);
        }
        startActivity(open);
        finish();
    }
}
