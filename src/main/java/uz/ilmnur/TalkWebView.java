package uz.ilmnur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.kivy.android.PythonActivity;

/**
 * WebView overlay for IlmNur Talk on Android, pinned to the top of the
 * activity with a back button and an optional size toggle.
 *
 * TLS errors are accepted only for a certificate whose SHA-256 fingerprint
 * matches the expected one; every other certificate error cancels the load.
 * Failed main-frame loads are retried a few times.
 */
public class TalkWebView {

    /**
     * All state is static: there is one overlay per process, and a new showTop replaces the
     * current one.
     */
    private static LinearLayout holder;     // buttons above, the page below
    private static WebView page;
    private static String expected = "";    // SHA-256 of OUR certificate

    // Page heights as fractions of the screen, switched by the size toggle.
    // Set by the caller via showTop().
    private static float small = 1f;
    private static float big = 1f;
    private static boolean large = false;

    public static void show(Activity activity, String url, String fingerprint,
                            String backLabel) {
        // Full screen, with no size toggle.
        showTop(activity, url, fingerprint, backLabel, 1f);
    }

    /** @param url          the page to open
     *  @param fingerprint  SHA-256 (hex) of the certificate to accept on a TLS error
     *  @param fraction     height of the page as a fraction of the screen
     *  @param backLabel    button label — from i18n; fallback Cyrillic */
    public static void showTop(
        final Activity activity,
        final String url,
        final String fingerprint,
        final String backLabel,
        final float fraction) {
        // An empty toggle label and big equal to fraction give no toggle button.
        showTop(activity, url, fingerprint, backLabel, fraction, "", fraction);
    }

    /** Current page height as a fraction of the screen; 0 when hidden. */
    public static float fraction() {
        return holder == null ? 0f : (large ? big : small);
    }

    /**
     * @param enlarge labels of the size toggle, "grow|shrink" — set => the page
     *                gets a second button that switches it between fraction and
     *                big_f. Empty => no button.
     */
    public static void showTop(
        final Activity activity,
        final String url,
        final String fingerprint,
        final String backLabel,
        final float fraction,
        final String enlarge,
        final float big_f) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Set on the UI thread with the overlay they describe. The toggle reads them.
                small = fraction;
                big = big_f;
                // Every new overlay starts at the small height.
                large = false;
                // Lower-cased to match the lower-case hex built in isOurs. A null or empty
                // fingerprint accepts no certificate error.
                expected = fingerprint == null ? "" : fingerprint.toLowerCase();
                // The previous overlay is destroyed first, so only one is ever attached.
                if (holder != null) dropNow(activity);

                holder = new LinearLayout(activity);
                holder.setOrientation(LinearLayout.VERTICAL);
                holder.setBackgroundColor(Color.BLACK);

                Button back = new Button(activity);
                back.setText(
                    (backLabel == null || backLabel.isEmpty())
                        ? "◀  Назад в ИльмНур" : backLabel);
                back.setAllCaps(false);
                back.setGravity(Gravity.CENTER);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { hide(activity); }
                });
                // The toggle appears only when a label is given and big_f is above fraction.
                if (enlarge != null && !enlarge.isEmpty() && !(big_f <= fraction)) {
                    // Two equal-weight buttons in one row: size toggle and back.
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    final Button grow = new Button(activity);
                    // Limit 2: "Grow|Shrink" gives two labels, and "Grow" alone is used for both.
                    // "a|b|c" gives "a" and "b|c".
                    final String[] lbl = enlarge.split("\\|", 2);
                    final String openText = lbl[0];
                    final String closeText = lbl.length > 1 ? lbl[1] : lbl[0];
                    grow.setText(openText);
                    grow.setAllCaps(false);
                    grow.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            large = !large;
                            grow.setText(large ? closeText : openText);
                            if (holder != null) {
                                ViewGroup.LayoutParams lp = holder.getLayoutParams();
                                // Example: a 2000 px screen at 0.6 gives 1200 px. A fraction of 1
                                // gives the full pixel height rather than MATCH_PARENT.
                                lp.height = (int)(activity.getResources().getDisplayMetrics().heightPixels
                                    * (large ? big : small));
                                holder.setLayoutParams(lp);
                            }
                        }
                    });
                    row.addView(grow, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    row.addView(back, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    holder.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    holder.addView(back, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                page = new WebView(activity);
                WebSettings s = page.getSettings();
                s.setJavaScriptEnabled(true);
                // Media may start without a user tap.
                s.setMediaPlaybackRequiresUserGesture(false);
                s.setDomStorageEnabled(true);

                // Grant the resources the page requests (camera, microphone)
                // when the request comes from the origin of the opened url.
                page.setWebChromeClient(new WebChromeClient() {
                    @Override public void onPermissionRequest(PermissionRequest request) {
                        if (sameOrigin(request.getOrigin(), Uri.parse(url))) {
                            // Everything requested is granted, not only camera and microphone.
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });

                page.setWebViewClient(new WebViewClient() {
                    // Failed main-frame loads so far. The count lasts for this WebView and is
                    // never reset after a success.
                    private int tries;

                    // A failed main-document load is retried a few times,
                    // RETRY_MS apart.
                    @Override public void onReceivedError(
                        WebView v, WebResourceRequest req, WebResourceError err) {
                        // Subresource failures are ignored.
                        if (req == null || !req.isForMainFrame()) return;
                        // At most RETRIES reloads per overlay: 5 × 2000 ms.
                        if (tries >= RETRIES) return;
                        tries++;
                        v.postDelayed(new Runnable() {
                            // Reloads the original url, not whatever page failed.
                            @Override public void run() { v.loadUrl(url); }
                        }, RETRY_MS);
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView view, String link) {
                        if (link != null && link.startsWith("ilmnur://back")) {
                            hide(activity);
                            return true;   // never load our scheme into the page
                        }
                        return false;
                    }
                    @Override public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) {
                        // The request-based variant defers to the string form, so both follow one
                        // rule.
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    // A certificate error is accepted only for the certificate
                    // with the expected fingerprint; anything else is cancelled.
                    @Override public void onReceivedSslError(
                        WebView v, SslErrorHandler h, SslError e) {
                        // Every SSL error type is handled alike; only the fingerprint decides.
                        if (isOurs(e.getCertificate())) h.proceed();
                        else h.cancel();
                    }
                    private boolean isOurs(SslCertificate cert) {
                        // With no expected fingerprint, no certificate error is accepted.
                        if (cert == null
                            || expected.isEmpty()) return false;
                        try {
                            // The hash covers the whole DER certificate. The result is 64
                            // lower-case hex characters with no separators.
                            byte[] der = SslCertificate.saveState(cert)
                                .getByteArray("x509-certificate");
                            if (der == null) return false;
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            StringBuilder h = new StringBuilder();
                            for (byte b : md.digest(der)) h.append(String.format("%02x", b));
                            return h.toString().equals(expected);
                        } catch (Exception ex) {
                            return false;  // could not confirm — not ours, no loading
                        }
                    }
                });
                // Reachable as window.IlmNurVoice by any page loaded in this WebView.
                page.addJavascriptInterface(new Voice(activity), "IlmNurVoice");
                // Height 0 with weight 1: the page fills what is left below the buttons.
                holder.addView(page, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

                // Pinned to the top; height is a fraction of the screen.
                int h = fraction >= 1f
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (int) (activity.getResources().getDisplayMetrics()
                             .heightPixels * fraction);
                // Added over the existing content, pinned to the top.
                activity.addContentView(holder, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.TOP));

                page.loadUrl(url);
            }
        });
    }

    static final int RETRIES = 5;
    static final long RETRY_MS = 2000;   // 10 s of fetching, then we give up

    // Speech recognition for the page: IlmNurVoice.listen starts the system
    // recognizer from the activity, and the result is passed back to
    // window.ilmnurVoiceHeard.
    static class Voice implements PythonActivity.ActivityResultListener {
        Voice(Activity a) {
            activity = a;
        }

        private final Activity activity;
        /**
         * Results with any other request code are not for this listener.
         */
        private static final int CODE_LISTEN = 7302;

        @JavascriptInterface
        public void listen(final String lang) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                               RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // The language tag is passed on as given.
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                    // With no recognizer the page still gets a reply: an empty list.
                    if (i.resolveActivity(activity.getPackageManager()) == null) {
                        answer(null);  // no recognizer: report nothing heard
                        return;
                    }
                    // Registered just before launching and removed when the result arrives.
                    PythonActivity.mActivity.registerActivityResultListener(Voice.this);
                    activity.startActivityForResult(i, CODE_LISTEN);
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes belong to other listeners, and the registration is kept.
            if (requestCode != CODE_LISTEN) return;
            PythonActivity.mActivity.unregisterActivityResultListener(this);
            ArrayList<String> heard = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            }
            answer(heard);
        }

        private void answer(ArrayList<String> heard) {
            // An empty list when nothing was heard.
            final String heardJson = heard == null ? "[]" : new JSONArray(heard).toString();
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The overlay may have closed meanwhile; then the result is dropped.
                    if (page != null) {
                        page.evaluateJavascript(
                            "window.ilmnurVoiceHeard && window.ilmnurVoiceHeard(" + heardJson + ")",
                            null);
                    }
                }
            });
        }
    }

    private static boolean sameOrigin(Uri a, Uri b) {
        // An origin without a scheme or host never matches.
        if (a == null || b == null || a.getScheme() == null
            || a.getHost() == null) return false;
        return a.getScheme().equalsIgnoreCase(b.getScheme())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && port(a) == port(b);
    }

    private static int port(Uri u) {
        // -1 means no explicit port.
        if (u.getPort() != -1) return u.getPort();
        String s = u.getScheme();
        if ("https".equalsIgnoreCase(s)) return 443;
        if ("http".equalsIgnoreCase(s)) return 80;
        // Other schemes have no default port, so two port-less ones compare equal at -1.
        return -1;
    }

    public static void hide(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { dropNow(activity); }
        });
    }

    private static void dropNow(Activity activity) {
        if (page != null) {
            // Stop the page before removing it.
            page.loadUrl("about:blank");
            page.onPause();
            page.destroy();
            page = null;
        }
        if (holder != null && holder.getParent() != null) {
            ((ViewGroup) holder.getParent()).removeView(holder);
        }
        // Cleared even if the view was detached, so visible() and fraction() report hidden.
        holder = null;
    }

    public static boolean visible() {
        return holder != null;
    }
}
