/*
 * Drives TalkWebView's overlay on a real PythonActivity under Robolectric and checks its behaviour
 * through the views it attaches to the content frame. The helpers overlay, page and client find
 * the newest overlay, its WebView and that view's WebViewClient, so every check reaches the
 * overlay through the view tree rather than through TalkWebView's fields. The tests cover sizing
 * and the toggle, closing, a certificate pinned by SHA-256, retries of failed loads on a
 * two-second delay, camera and microphone grants limited to the page's origin, and speech results
 * passed into the page through the IlmNurVoice JavaScript interface.
 */
package uz.ilmnur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkWebViewTest {
    static final String URL = "https://talk.ilmnur.uz/room";
    /** SHA-256 of src/test/resources/talk.pem in DER form, from openssl. */
    static final String FINGERPRINT =
        "2E6B61022F315CC03C553B96927AE4427E74B1E3FA4731C8FF6C45BA15480C51";

    private PythonActivity activity;

    @Before
    public void launch() {
        // Each test starts a fresh activity, so an overlay left attached by one test cannot be
        // found by the next.
        activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
    }

    private LinearLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A new overlay is added after the existing content, so the last child is the one most
        // recently shown.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView page() {
        // Child 1 holds the WebView only in the layout that showTop builds with a button row at 0,
        // and in the one that show builds with a single back button at 0.
        return (WebView) overlay().getChildAt(1);
    }

    private WebViewClient client() {
        return shadowOf(page()).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers only isForMainFrame and getUrl; every other method returns null, which
        // is enough for the client calls made here.
        return (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame
                : method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void showTopPinsThePageAndToggleSwitchesItsHeight() {
        // The toggle label string holds two labels split on '|': the second shows while the page
        // is grown and the first while it is small.
        TalkWebView.showTop(activity, URL, FINGERPRINT, "Orqaga", 0.5f, "Kattalash|Kichraytirish", 0.9f);
        LinearLayout overlay = overlay();
        assertEquals(URL, shadowOf(page()).getLastLoadedUrl());
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // The height is the screen height times the fraction, truncated by the int cast; for
        // example, 1000 px at 0.5 gives 500.
        assertEquals((int) (screen * 0.5f), overlay.getLayoutParams().height);
        LinearLayout row = (LinearLayout) overlay.getChildAt(0);
        Button grow = (Button) row.getChildAt(0);
        assertEquals("Orqaga", ((Button) row.getChildAt(1)).getText().toString());
        assertEquals(0.5f, TalkWebView.fraction(), 0f);

        // Each click flips between the small fraction 0.5 and the grown fraction 0.9 and resizes
        // the same overlay in place.
        grow.performClick();
        assertEquals(0.9f, TalkWebView.fraction(), 0f);
        assertEquals("Kichraytirish", grow.getText().toString());
        assertEquals((int) (screen * 0.9f), overlay.getLayoutParams().height);
        grow.performClick();
        assertEquals(0.5f, TalkWebView.fraction(), 0f);
        assertEquals("Kattalash", grow.getText().toString());

        // Calling show while showTop's overlay is up replaces it with a full-height overlay, with
        // fraction 1 and the default back label because the label is null.
        TalkWebView.show(activity, URL, FINGERPRINT, null);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().height);
        assertEquals("◀  Назад в ИльмНур", ((Button) overlay().getChildAt(0)).getText().toString());
        assertEquals(1f, TalkWebView.fraction(), 0f);
        // The old overlay must be detached, not left under the new one.
        assertNull(overlay.getParent());
    }

    @Test
    public void aNewOverlayFromAWorkerStartsSmallAfterATapOnTheOldToggle() throws Exception {
        TalkWebView.showTop(activity, URL, FINGERPRINT, "Orqaga", 0.5f, "Kattalash|Kichraytirish", 0.9f);
        Button oldGrow = (Button) ((LinearLayout) overlay().getChildAt(0)).getChildAt(0);
        // Starting the replacement from a non-main thread shows that the overlay is built on the
        // UI thread; join waits for the request and idle then runs it.
        Thread python = new Thread(() -> TalkWebView.showTop(
            activity, URL, FINGERPRINT, "Orqaga", 0.5f, "Kattalash|Kichraytirish", 0.9f));
        python.start();
        python.join();
        // A tap on the detached old toggle must not change the new overlay's state, so the
        // fraction stays at the small value of 0.5.
        oldGrow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, TalkWebView.fraction(), 0f);
        Button grow = (Button) ((LinearLayout) overlay().getChildAt(0)).getChildAt(0);
        // The toggle of the new overlay still works after that stray tap.
        grow.performClick();
        assertEquals(0.9f, TalkWebView.fraction(), 0f);
    }

    @Test
    public void backButtonBackLinkAndHideCloseTheOverlay() {
        TalkWebView.show(activity, URL, FINGERPRINT, "Orqaga");
        LinearLayout overlay = overlay();
        // In show's layout, child 0 is the back button, and clicking it closes the overlay.
        overlay.getChildAt(0).performClick();
        assertFalse(TalkWebView.visible());
        assertNull(overlay.getParent());

        TalkWebView.show(activity, URL, FINGERPRINT, "Orqaga");
        overlay = overlay();
        assertFalse(client().shouldOverrideUrlLoading(page(), request("https://talk.ilmnur.uz/a", true)));
        assertTrue(client().shouldOverrideUrlLoading(page(), request("ilmnur://back", true)));
        assertFalse(TalkWebView.visible());
        assertNull(overlay.getParent());

        TalkWebView.show(activity, URL, FINGERPRINT, "Orqaga");
        overlay = overlay();
        // After hide, fraction reads 0, whereas a full-height overlay reads 1.
        TalkWebView.hide(activity);
        assertFalse(TalkWebView.visible());
        assertEquals(0f, TalkWebView.fraction(), 0f);
        assertNull(overlay.getParent());
    }

    /** Records what the WebViewClient decided for a TLS error. */
    static class Decision extends SslErrorHandler {
        /**
         * The field starts empty, so a test can tell when neither proceed nor cancel was called.
         */
        String made = "";
        @Override public void proceed() { made = "proceed"; }
        @Override public void cancel() { made = "cancel"; }
    }

    private String tlsError(String fingerprint) throws Exception {
        // The certificate comes from the test resource talk.pem, whose DER digest FINGERPRINT
        // holds.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(getClass().getResourceAsStream("/talk.pem"));
        TalkWebView.show(activity, URL, fingerprint, null);
        Decision decision = new Decision();
        client().onReceivedSslError(page(), decision,
            new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert)));
        return decision.made;
    }

    @Test
    public void tlsErrorIsAcceptedOnlyForThePinnedCertificate() throws Exception {
        // The pin is compared without regard to case, while a changed digest or a null pin leads
        // to cancel.
        assertEquals("proceed", tlsError(FINGERPRINT));
        assertEquals("proceed", tlsError(FINGERPRINT.toLowerCase()));
        assertEquals("cancel", tlsError(FINGERPRINT.replace('E', '0')));
        assertEquals("cancel", tlsError(null));
    }

    /** Fails the current main-frame load and says whether the url was loaded again 2 s later. */
    private boolean failedLoadIsRetried(boolean mainFrame) {
        // Loading a marker URL first lets the test see whether the retry has replaced it with URL.
        page().loadUrl("about:failed");
        client().onReceivedError(page(), request("about:failed", mainFrame), null);
        // Idling 1999 ms and then 1 ms pins the retry delay at exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals("about:failed", shadowOf(page()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return URL.equals(shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void failedMainFrameIsRetriedFiveTimesTwoSecondsApart() {
        TalkWebView.show(activity, URL, FINGERPRINT, null);
        // A failure that is not in the main frame never retries; main-frame failures retry five
        // times and the sixth gives up.
        assertFalse(failedLoadIsRetried(false));
        for (int i = 0; i < 5; i++) assertTrue(failedLoadIsRetried(true));
        assertFalse(failedLoadIsRetried(true));
    }

    /** A page's permission request from the given origin; holds what was granted. */
    static class Ask extends PermissionRequest {
        final String origin;
        String[] granted;
        Ask(String origin) { this.origin = origin; }
        /**
         * Only the origin and the requested resources come from the page, and grant or deny
         * records the outcome.
         */
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        /**
         * A deny is stored as an empty array, so granted returns 0 and not a null dereference.
         */
        @Override public void deny() { granted = new String[0]; }
    }

    private int granted(String origin) {
        Ask ask = new Ask(origin);
        shadowOf(page()).getWebChromeClient().onPermissionRequest(ask);
        return ask.granted.length;
    }

    @Test
    public void permissionsAreGrantedOnlyToTheUrlsOrigin() {
        TalkWebView.show(activity, URL, FINGERPRINT, null);
        // An origin matches on scheme, host without case and port, where an explicit 443 equals
        // the https default and a trailing slash is ignored; another port, plain http or another
        // host is denied.
        assertEquals(2, granted("https://talk.ilmnur.uz"));
        assertEquals(2, granted("https://TALK.ilmnur.uz:443/"));
        assertEquals(0, granted("https://talk.ilmnur.uz:8443"));
        assertEquals(0, granted("http://talk.ilmnur.uz"));
        assertEquals(0, granted("https://other.example"));
    }

    @Test
    public void voiceInputHandsWhatWasHeardToThePage() {
        TalkWebView.show(activity, URL, FINGERPRINT, null);
        TalkWebView.Voice voice =
            (TalkWebView.Voice) shadowOf(page()).getJavascriptInterface("IlmNurVoice");
        // With no speech recognizer installed, listen answers at once with an empty result list.
        voice.listen("uz-UZ");
        assertEquals("window.ilmnurVoiceHeard && window.ilmnurVoiceHeard([])",
                     shadowOf(page()).getLastEvaluatedJavascript());

        ComponentName recognizer = new ComponentName("android.speech", "android.speech.Recognizer");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity for ACTION_RECOGNIZE_SPEECH lets listen start the recognizer for
        // a result.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        voice.listen("uz-UZ");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("uz-UZ", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("salom dunyo", "salom")));
        // The result reaches the page through the activity's result dispatch, and the matches
        // arrive as a JSON string array in the order given.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, heard);
        assertEquals("window.ilmnurVoiceHeard && window.ilmnurVoiceHeard([\"salom dunyo\",\"salom\"])",
                     shadowOf(page()).getLastEvaluatedJavascript());

        voice.listen("uz-UZ");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled recognition with no data still calls the page, again with an empty list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.ilmnurVoiceHeard && window.ilmnurVoiceHeard([])",
                     shadowOf(page()).getLastEvaluatedJavascript());
    }
}
