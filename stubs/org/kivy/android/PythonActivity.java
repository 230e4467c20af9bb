/*
 * Stand-in for the Kivy host's activity (org.kivy.android.PythonActivity), which the host
 * program supplies on a device. It holds only what this code calls: the current activity and
 * the dispatch of activity results to registered listeners.
 */
package org.kivy.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PythonActivity extends Activity {

    public static PythonActivity mActivity;

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    public void registerActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void unregisterActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy, since a listener may unregister itself while it is called.
        for (ActivityResultListener l : new ArrayList<>(resultListeners)) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }
}
