/*
 * Hosts a full-screen WebView for the portal site, with a thin progress bar at the top, an error
 * panel with a retry button, and pull-down-to-reload. onCreate builds the views once, then loads
 * either a deep-link URL whose host matches or HOME. PageClient sends every navigation through
 * openOutside, which keeps only http(s) links on the portal host inside the WebView and hands
 * other URLs, and every download, to outside apps. The page clients and touch listener all use the
 * web, bar and errorBox fields that build assigns, so build must run before any page loads.
 */
package ir.welsatra.raygent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class CustomerActivity extends Activity {
    private static final String HOME = "https://portal.example/dashboard/";
    private static final String UA_SUFFIX = " RayGentApp/" + BuildConfig.VERSION_NAME;

    private WebView web;
    private ProgressBar bar;
    private LinearLayout errorBox;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2200 ms of it
     * closes the activity.
     */
    private long lastBackAt = 0;
    /**
     * Finger Y position at ACTION_DOWN for the pull gesture; -1 means no gesture is in progress,
     * and the downY > 0 check also rejects a touch that starts exactly at the top edge.
     */
    private float downY = -1;
    /**
     * Whether the page was scrolled to the very top when the current gesture began.
     */
    private boolean atTop = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(build());

        // A deep link is followed only when its host passes isOurHost; a missing intent, missing
        // data or any other host falls back to HOME.
        Uri data = getIntent() == null ? null : getIntent().getData();
        String start = data != null && isOurHost(data.getHost()) ? data.toString() : HOME;
        web.loadUrl(start);
    }

    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        // The WebView is added first because FrameLayout draws children in the order they are
        // added, so the bar and errorBox added later lie on top of it.
        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.WHITE);
        configure(web.getSettings());
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new ChromeClient());
        web.setDownloadListener(new DownloadSaver());
        web.setOnTouchListener(new SwipeReloadListener());
        root.addView(web);

        // A horizontal bar 3dp tall, pinned to the top; its 0 to 100 range matches the progress
        // values that ChromeClient passes in.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        barLp.gravity = Gravity.TOP;
        bar.setLayoutParams(barLp);
        root.addView(bar);

        errorBox = new LinearLayout(this);
        errorBox.setOrientation(LinearLayout.VERTICAL);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setBackgroundColor(Color.WHITE);
        // Starts hidden. The PageClient error callbacks show it, and the retry button or the next
        // page start hides it again.
        errorBox.setVisibility(View.GONE);

        TextView title = new TextView(this);
        title.setText("اتصال برقرار نشد");
        title.setTextSize(16);
        title.setTextColor(Color.parseColor("#0B1030"));
        title.setGravity(Gravity.CENTER);

        TextView hint = new TextView(this);
        hint.setText("اینترنت را بررسی کن و دوباره بزن.");
        hint.setTextSize(12.5f);
        hint.setTextColor(Color.parseColor("#6B7392"));
        hint.setGravity(Gravity.CENTER);

        TextView retry = new TextView(this);
        retry.setText("تلاش دوباره");
        retry.setTextSize(14);
        retry.setTextColor(Color.WHITE);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(26), dp(11), dp(26), dp(11));
        retry.setBackgroundColor(Color.parseColor("#6D4AFF"));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(16);
        retry.setLayoutParams(rlp);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorBox.setVisibility(View.GONE);
                web.reload();
            }
        });

        errorBox.addView(title);
        errorBox.addView(hint);
        errorBox.addView(retry);
        root.addView(errorBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    private void configure(WebSettings s) {
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends " RayGentApp/" plus VERSION_NAME to the default agent, so each request's
        // User-Agent ends with " RayGentApp/1.0.9".
        s.setUserAgentString(s.getUserAgentString() + UA_SUFFIX);
    }

    /**
     * Matching ignores case and accepts the exact host or any subdomain; "xportal.example" fails
     * because the suffix check needs a leading dot.
     */
    private static boolean isOurHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        return host.equals("portal.example") || host.endsWith(".portal.example");
    }

    /**
     * The return value follows shouldOverrideUrlLoading: true means the WebView must not load the
     * URL itself. Cases are checked in order: intent: URLs, then other non-http schemes, then
     * http(s) URLs that are downloads or off-host. An empty scheme, as in a relative URL, reaches
     * the host check, and a null host opens outside.
     */
    private boolean openOutside(String url, boolean download) {
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (scheme.equals("intent")) {
                Intent in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Clearing the component and selector means the intent is resolved by its action,
                // data and categories, not by a component named in the URL.
                in.setComponent(null);
                in.setSelector(null);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                return true;
            }
            // startsWith("http") matches both http and https.
            if (!scheme.startsWith("http") && !scheme.isEmpty()) {
                Intent ext = new Intent(Intent.ACTION_VIEW, u);
                ext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ext);
                return true;
            }
            if (download || !isOurHost(u.getHost())) {
                Intent ext = new Intent(Intent.ACTION_VIEW, u);
                ext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ext);
                return true;
            }
            // Only an http(s) portal URL that is not a download ends up here, so it loads in the
            // WebView.
            return false;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "اپ لازم روی گوشی نصب نیست.", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads HOME when the WebView has no page or is showing an about: page.
        if (web != null) {
            String url = web.getUrl();
            if (url == null || url.startsWith("about:")) web.loadUrl(HOME);
        }
    }

    @Override
    protected void onPause() {
        // Writes cookies to persistent storage before the activity can be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first; only at the first page does the double-press exit
        // rule apply.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackAt < 2200) {
                super.onBackPressed();
            } else {
                lastBackAt = now;
                Toast.makeText(this, "برای خروج دوباره بزن", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds, e.g. at density 2.75, 3dp is 8.25 and becomes 8 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Reloads when the gesture both starts and ends at the top of the page and the finger moves
     * down more than 110dp. It returns false, so the WebView still gets every touch for scrolling
     * and taps.
     */
    private class SwipeReloadListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = e.getY();
                    atTop = web.getScrollY() <= 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // At density 2, 110dp is 220 px: a touch down at y=100 and up at y=350 moves
                    // 250 px, which is more than 220, so the page reloads.
                    if (atTop && downY > 0 && e.getY() - downY > dp(110) && web.getScrollY() <= 0) web.reload();
                    downY = -1;
                    break;
            }
            return false;
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Both overloads, the request-based one and the string-based one, send navigation
            // through openOutside with download=false.
            return openOutside(r.getUrl().toString(), false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return openOutside(url, false);
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap favicon) {
            // Hides an error left from the last load as soon as a new load begins.
            errorBox.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            bar.setVisibility(View.GONE);
            // Flushes cookies after each page so that session cookies reach storage.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame errors show the panel; a failed subresource such as an image does
            // not.
            if (r != null && r.isForMainFrame()) errorBox.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
            // The string-based overload has no frame information, so every error it reports shows
            // the panel.
            errorBox.setVisibility(View.VISIBLE);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int value) {
            bar.setProgress(value);
            // At 100 the load is complete and the bar hides; any lower value keeps it visible.
            bar.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    private class DownloadSaver implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String ua, String contentDisposition, String mime, long length) {
            // data: URLs are skipped. Every other download opens outside through openOutside,
            // whatever its host.
            if (url.startsWith("data:")) return;
            openOutside(url, true);
        }
    }
}
