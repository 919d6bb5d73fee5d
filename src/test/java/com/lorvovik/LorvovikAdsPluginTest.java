/*
 * Drives the ads plug-in end to end under Robolectric: each test starts MainActivity, calls an
 * action through Cordova's plug-in manager, then checks what reaches the page (a callback script
 * or a loaded javascript: URL), where the ad views end up in the layout, and which Firebase events
 * get logged. exec lets queued main-looper work run before it reads the result, and event polls
 * the log because an event line can show up only later. AdAppHelper.getInstance makes a new helper
 * whenever the application context changes, so ads from one test's application never carry into
 * the next.
 */
package com.lorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bestgo.adsplugin.ads.AdAppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LorvovikAdsPluginTest {
    /**
     * The script Cordova sends back on callback cb1 when it rejects an action as invalid.
     */
    private static final String INVALID = "cordova.callbackFromNative('cb1',false,7,[\"Invalid action\"],false);";
    private MainActivity activity;
    private WebView webView;
    private AdAppHelper ads;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        ads = AdAppHelper.getInstance(activity);
        // cordova.js's handshake, after which results reach the page
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:3", new JsPromptResult(result -> { }));
    }

    // Calls the plug-in as the bridge does; returns the last script sent to the page.
    private String exec(String action, String args) {
        activity.pluginManager().exec("LorvovikAdsPlugin", action, "cb1", args);
        // Idling runs the work the action posted to the main thread, including delivery of its
        // result, so the script read next is the newest one; it is null when the action sent
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // Waits for the Firebase SDK to log the app's event NAME and returns its line.
    private static String event(String name) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 seconds in all; each round idles the main looper
        // first so that work posted there can go on before the log is scanned again.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // The trailing comma stops a name from matching a longer one, so event("ADS")
                // skips the ADS_full and ADS_success lines.
                if (item.msg.startsWith("Logging event: origin=app,name=" + name + ",")) return item.msg;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no event " + name);
    }

    private static void assertParam(String event, String key, String value) {
        // The key=value text must follow '{' or a space and end at ',' or '}', so "a=1" does not
        // match inside "ba=1" or "a=10".
        assertTrue(event, Pattern.compile("[{ ]" + Pattern.quote(key + "=" + value) + "[,}]").matcher(event).find());
    }

    private LorvovikAdsPlugin plugin() {
        return (LorvovikAdsPlugin) activity.pluginManager().getPlugin("LorvovikAdsPlugin");
    }

    @Test
    public void startCreatesThePluginAndLoadsTheAds() {
        // At least one line logged under the tag initialize shows that start-up ran.
        assertFalse(ShadowLog.getLogsForTag("initialize").isEmpty());
        // AdAppHelper loads the banner, native and full ads only after init has set ready, so all
        // three being present shows init came before the loads.
        assertTrue(ads.getBanner() != null && ads.isNativeLoaded() && ads.isFullAdLoaded());
    }

    @Test
    public void unknownActionIsInvalid() {
        assertEquals(INVALID, exec("Nothing", "[]"));
    }

    @Test
    public void bannerShowsOneSecondLaterOnTopThenMovesToTheBottom() {
        exec("ShowTopBanner", "[]");
        // Right after the call the banner has no parent yet; it is attached only after a second of
        // looper time passes.
        assertNull(ads.getBanner().getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RelativeLayout layer = (RelativeLayout) ads.getBanner().getParent();
        int[] rules = ((RelativeLayout.LayoutParams) ads.getBanner().getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rules[RelativeLayout.CENTER_HORIZONTAL] != 0);
        // The banner's RelativeLayout layer is added straight to the window's decor view.
        assertEquals(activity.getWindow().getDecorView(), layer.getParent());

        exec("ShowBottomBanner", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rules = ((RelativeLayout.LayoutParams) ads.getBanner().getLayoutParams()).getRules();
        // Moving to the bottom must clear the top rule as well as add the bottom one; a single
        // child in the layer shows the banner was moved, not added twice.
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_TOP] == 0);
        assertEquals(1, layer.getChildCount());
    }

    @Test
    public void hideBannerHidesTheLayer() {
        exec("ShowBottomBanner", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exec("HideBanner", "[]");
        assertEquals(View.GONE, ((View) ads.getBanner().getParent()).getVisibility());
    }

    @Test
    public void showNativeStandsBottomCentreOrNothingForAFraction() {
        // A fractional offset sends no callback at all (a null script) and leaves the native view
        // unattached.
        assertNull(exec("ShowNative", "[\"12.5\"]"));
        assertNull(ads.getNative().getParent());
        exec("ShowNative", "[\"120\"]");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ads.getNative().getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        // The whole number becomes the bottom margin as given: "120" gives bottomMargin 120.
        assertEquals(120, params.bottomMargin);
        assertEquals(View.VISIBLE, ((View) ads.getNative().getParent()).getVisibility());
    }

    @Test
    public void showFreeNativeTakesPlaceAndSizeOrIsInvalidWithFewerValues() {
        // Three values are rejected as invalid; four map in order to left margin, top margin,
        // width and height.
        assertEquals(INVALID, exec("ShowFreeNative", "[\"10\",\"20\",\"300\"]"));
        exec("ShowFreeNative", "[\"10\",\"20\",\"300\",\"150\"]");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ads.getNative().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(150, params.height);
    }

    @Test
    public void hideNativeHidesTheLayer() {
        exec("ShowNative", "[\"0\"]");
        exec("HideNative", "[]");
        assertEquals(View.GONE, ((View) ads.getNative().getParent()).getVisibility());
    }

    @Test
    public void fullScreenLogsShowsAndTellsThePageOfOpenAndClose() throws Exception {
        exec("ShowFullScreen", "[\"menu\"]");
        // One show logs both ADS_full and ADS, each with Show set to the placement name, followed
        // by ADS_success.
        assertParam(event("ADS_full"), "Show", "menu");
        assertParam(event("ADS"), "Show", "menu");
        event("ADS_success");
        assertTrue(plugin().IsAdOpen());
        // The page learns of the open through a loaded javascript: URL, not through the callback.
        assertEquals("javascript:LorvovikAdsPlugin.notifyAdOpend()", shadowOf(webView).getLastLoadedUrl());

        // While the dialog is up, AdAppHelper.isFullAdLoaded returns false because fullShowing is
        // set, so the second call takes the not-full path and logs ADS_not_full and
        // ADS_alreadyopen.
        exec("ShowFullScreen", "[\"again\"]");
        assertParam(event("ADS_not_full"), "Show", "again");
        assertParam(event("ADS_alreadyopen"), "Show", "again");

        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click dismissed the dialog, and its dismiss listener reports onAdClosed; idling lets
        // that reach the plug-in, which then marks the ad closed and notifies the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plugin().IsAdOpen());
        assertEquals("javascript:LorvovikAdsPlugin.notifyAdClosed()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fullScreenWithoutWhereIsAJsonError() {
        // An empty argument array gives no placement name, and that comes back as Cordova's JSON
        // error result.
        assertEquals("cordova.callbackFromNative('cb1',false,8,[\"JSON error\"],false);", exec("ShowFullScreen", "[]"));
    }

    @Test
    public void logEvent3LogsOneParamWithDefaults() throws Exception {
        exec("LogEvent3", "[\"shop\",\"item\",\"sword\"]");
        // With only the event name given, the single parameter defaults to NoAction = NoLabel.
        exec("LogEvent3", "[\"menu\"]");
        assertParam(event("shop"), "item", "sword");
        assertParam(event("menu"), "NoAction", "NoLabel");
    }

    @Test
    public void logEvent2LogsOneParamPerPair() throws Exception {
        // The second argument splits into comma-separated key:value pairs; a pair with no colon
        // gets an empty value, and with no second argument the event carries NoActionLabel with an
        // empty value.
        exec("LogEvent2", "[\"pairs\",\"a:1,b\"]");
        exec("LogEvent2", "[\"lonely\"]");
        String pairs = event("pairs");
        assertParam(pairs, "a", "1");
        assertParam(pairs, "b", "");
        assertParam(event("lonely"), "NoActionLabel", "");
    }

    @Test
    public void namesAndValuesAreMadeFitForFirebase() throws Exception {
        String key = "k".repeat(45), value = "v".repeat(120);
        exec("LogEvent3", "[\"level-up.now\",\"" + key + "\",\"" + value + "\"]");
        // Firebase.validateKey turns '-' and '.' into '_' and cuts the 45-character key to 40
        // characters; cutStringIfNecessary cuts the 120-character value to 100.
        assertParam(event("level_up_now"), key.substring(0, 40), value.substring(0, 100));
    }
}
