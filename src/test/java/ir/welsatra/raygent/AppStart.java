package ir.welsatra.raygent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here, as a phone does: the launcher intent, or the VIEW
 * intent of -Dlink, resolved from the manifest; prints the URL that the started activity opened.
 * Run by the README's start command; the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static Intent intentFor(String link) {
        if (link == null || link.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Resolves the intent through the package manager and starts the activity that it names. */
    static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity resolves " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    static ViewGroup rootOf(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(intentFor(System.getProperty("link"))).get();
        WebView web = (WebView) rootOf(activity).getChildAt(0);
        System.out.println(activity.getClass().getSimpleName() + " opened " + shadowOf(web).getLastLoadedUrl());
    }
}
