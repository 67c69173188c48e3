/*
 * Tests CustomerActivity under Robolectric by starting it through AppStart.launch, so the intent
 * is resolved from the manifest as on a phone, and then driving its WebView directly. start fills
 * the shared fields with the activity and its root views, so each test calls it before any other
 * helper. Tests then call the WebView's client, chrome client and download listener, or send touch
 * and back events, and check what the shadows recorded: the last loaded URL, reload and goBack
 * counts, started intents and toasts.
 */
package ir.welsatra.raygent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerActivityTest {
    /**
     * Home page that the launcher intent and any link off the portal domain end on; also used as
     * the page URL in the progress and error tests.
     */
    private static final String HOME = "https://portal.example/dashboard/";

    /**
     * Set only by start; a second start in one test replaces every field with the new activity's
     * views.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView web;
    private ProgressBar bar;
    private View errorBox;

    /**
     * Views are picked by position in the root layout: 0 is the WebView, 1 the ProgressBar, 2 the
     * error box, so reordering that layout makes these casts throw ClassCastException.
     */
    private void start(Intent intent) throws Exception {
        controller = AppStart.launch(intent);
        activity = controller.get();
        ViewGroup root = AppStart.rootOf(activity);
        web = (WebView) root.getChildAt(0);
        bar = (ProgressBar) root.getChildAt(1);
        errorBox = root.getChildAt(2);
    }

    /**
     * Last URL given to loadUrl as the shadow recorded it, or null if nothing was loaded.
     */
    private String opened() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * The proxy answers getUrl with the parsed url and every other method with the mainFrame
     * Boolean, so only getUrl and boolean methods such as isForMainFrame may be called on it.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one; if none was
     * started, out is null and getAction throws NullPointerException.
     */
    private void assertSentToAnotherApp(String url) {
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(url, out.getDataString());
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Only DOWN and UP are sent, both at x 10, so the activity's touch handling sees only the
     * vertical distance, toY minus fromY.
     */
    private void swipe(float fromY, float toY) {
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void launcherOpensHomeWithItsSettings() throws Exception {
        start(AppStart.intentFor(null));
        assertEquals(HOME, opened());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess());
        assertFalse(s.getAllowContentAccess());
        assertTrue(s.getUserAgentString().endsWith(" RayGentApp/1.0.9"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void manifestGivesLabelThemeAndIconThroughRIds() throws Exception {
        start(AppStart.intentFor(null));
        ApplicationInfo app = activity.getApplicationInfo();
        // Label, theme and icon must come from the R ids the manifest names, not from literal
        // values.
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals("RayGent", activity.getString(app.labelRes));
        assertEquals(R.style.CustomerTheme, app.theme);
        assertEquals(R.mipmap.ic_launcher, app.icon);
        // The theme's window background must resolve to the customer_bg colour; getColor falls
        // back to 0 if the attribute is missing.
        assertEquals(activity.getColor(R.color.customer_bg),
                activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground}).getColor(0, 0));
    }

    @Test
    public void portalLinkOpensItselfAndAnotherHostOpensHome() throws Exception {
        start(AppStart.intentFor("https://portal.example/orders/7"));
        assertEquals("https://portal.example/orders/7", opened());
        start(AppStart.intentFor("https://shop.portal.example/cart"));
        assertEquals("https://shop.portal.example/cart", opened());
        // setClass skips manifest resolution, so the activity itself receives a host outside the
        // portal; shop.portal.example is kept but notportal.example is not, so a mere text suffix
        // is not enough.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notportal.example/x"))
                .setClass(RuntimeEnvironment.getApplication(), CustomerActivity.class));
        assertEquals(HOME, opened());
    }

    @Test
    public void pageLinksStayOrGoToAnotherApp() throws Exception {
        start(AppStart.intentFor(null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView keeps the navigation, as for any portal subdomain.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://shop.portal.example/a", true)));
        for (String url : new String[] {"https://other.example/a", "tel:+982100", "mailto:help@portal.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            assertSentToAnotherApp(url);
        }
        // The activity starts the intent: link with its component cleared, keeping only the
        // package and the data built from scheme zxing and path //scan/.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Hidden;end"));
        Intent carried = shadowOf(activity).getNextStartedActivity();
        assertNull(carried.getComponent());
        assertEquals("com.example.scan", carried.getPackage());
        assertEquals("zxing://scan/", carried.getDataString());

        // From here startActivity throws when no app resolves the intent, so tel: reaches the
        // activity's not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+982100"));
        assertEquals("اپ لازم روی گوشی نصب نیست.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBarFollowsLoading() throws Exception {
        start(AppStart.intentFor(null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Finishing first hides the bar whatever state launch left it in; then start shows it, 40
        // sets progress and keeps it shown, and 100 hides it.
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, bar.getVisibility());
        client.onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsRetryScreen() throws Exception {
        start(AppStart.intentFor(null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed subresource, with mainFrame false, leaves the error box hidden; only a
        // main-frame failure shows it.
        client.onReceivedError(web, request(HOME + "logo.png", false), null);
        assertEquals(View.GONE, errorBox.getVisibility());
        client.onReceivedError(web, request(HOME, true), null);
        assertEquals(View.VISIBLE, errorBox.getVisibility());

        // The retry button is the error box's third child; the reload count is read first because
        // loads during setup may already have counted.
        TextView retry = (TextView) ((ViewGroup) errorBox).getChildAt(2);
        assertEquals("تلاش دوباره", retry.getText().toString());
        int reloads = shadowOf(web).getReloadInvocations();
        retry.performClick();
        assertEquals(View.GONE, errorBox.getVisibility());
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void pullDownFromTopReloads() throws Exception {
        start(AppStart.intentFor(null));
        // An 80 px pull does nothing and a 180 px pull reloads once, so the threshold lies between
        // them; after scrolling to 300 the same pull is ignored, since it only counts at the top.
        swipe(20, 100);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        swipe(20, 200);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        web.scrollTo(0, 300);
        swipe(20, 200);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backGoesBackThenAsksBeforeClosing() throws Exception {
        start(AppStart.intentFor(null));
        // With history, back calls goBack; without it, the first press shows a toast and only the
        // second finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("برای خروج دوباره بزن", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsGoToAnotherAppButDataIsLeftAlone() throws Exception {
        start(AppStart.intentFor(null));
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        for (String url : new String[] {"https://files.portal.example/invoice-7.pdf", "https://other.example/a.pdf"}) {
            // Portal and other hosts alike are handed to another app; the data: URL starts
            // nothing, so the queue is empty.
            downloads.onDownloadStart(url, "", "", "application/pdf", 10);
            assertSentToAnotherApp(url);
        }
        downloads.onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeOnAboutPageOpensHome() throws Exception {
        start(AppStart.intentFor(null));
        // After a pause and resume with about:blank showing, the activity loads HOME again.
        web.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals(HOME, opened());
    }
}
