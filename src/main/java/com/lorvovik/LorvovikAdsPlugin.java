/*
 * Exposes native ads, banners, full-screen ads and analytics events to a Cordova web page. execute
 * dispatches each action string to a show, hide or log method and returns false for any other
 * action. Banner and native ads sit in two full-screen overlay layers. Each layer is added to the
 * window's decor view on first use, then reused and switched between VISIBLE and GONE.
 * pluginInitialize must run first: it sets the activity field that every other method reads,
 * starts the ad helper and preloads each ad kind. Its ad-state listener keeps the _adOpen flag
 * that showFullScreen reads, and calls back into the page's JavaScript object.
 */
package com.lorvovik;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bestgo.adsplugin.ads.AdAppHelper;
import com.bestgo.adsplugin.ads.AdType;
import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge that maps JavaScript actions to AdAppHelper ad calls and Firebase Analytics
 * events. Ad open and close are pushed back to the page by calling the global LorvovikAdsPlugin
 * object in the web view.
 */
public class LorvovikAdsPlugin extends CordovaPlugin {
    /**
     * Set in pluginInitialize and dereferenced by every method below, so none of them may run
     * before initialization.
     */
    private Activity activity;
    @Override
    protected void pluginInitialize() {
        Log.e("initialize","============================");
        activity = cordova.getActivity();
        // The helper is always fetched with the application context; init runs before the three
        // preload requests and before the listener is attached.
        AdAppHelper.getInstance(activity.getApplicationContext()).init();
        AdAppHelper.getInstance(activity.getApplicationContext()).loadNewBanner();
        AdAppHelper.getInstance(activity.getApplicationContext()).loadNewNative();
        AdAppHelper.getInstance(activity.getApplicationContext()).loadNewInterstitial();
        AdAppHelper.getInstance(activity.getApplicationContext()).setAdStateListener(new AdStateListener() {

            @Override
            public void onAdOpen(AdType adType, int what) {

                // only these ad types are tracked as open/closed
                if (adType.getType() == 4 || adType.getType() == 7
                        || adType.getType() == 8 || adType.getType() == 13) {
                    // The show is logged under ADS_success with an empty label before the page is
                    // told about it.
                    logEvent("ADS_success", "Show", "");
                    _adOpen = true;
                    // Loading a javascript: URL runs the page's global function, so the page must
                    // define notifyAdOpend with exactly this spelling.
                    webView.loadUrl( "javascript:LorvovikAdsPlugin.notifyAdOpend()" );

                }
            }
            @Override
            public void onAdClosed(AdType adType, int what) {
                if (adType.getType() == 4 || adType.getType() == 7
                        || adType.getType() == 8 || adType.getType() == 13) {
                    // A close only clears the flag and notifies the page; unlike an open, it logs
                    // no analytics event.
                    _adOpen = false;
                    webView.loadUrl( "javascript:LorvovikAdsPlugin.notifyAdClosed()" );

                }
            }
        });
    }

    /**
     * Becomes true when a tracked ad type opens and false when one closes; showFullScreen reads it
     * to choose its second event.
     */
    private boolean _adOpen = false;
    public boolean IsAdOpen(){
        return _adOpen;
    }

    /**
     * One layer is shared by showNative and showFreeNative, so a later call replaces whatever the
     * earlier one placed.
     */
    private FrameLayout mNativeLayout = null;
    private RelativeLayout mBannerLayout = null;
    /**
     * Counts hideBanner calls; a pending delayed banner show compares its snapshot against it. It
     * is volatile because it is incremented on the caller's thread and read on the UI thread.
     */
    private volatile int mBannerHides = 0;

    /**
     * Places the native ad at the bottom of the layer, centred horizontally and raised by
     * distanceToBottom pixels. For example, 100 leaves the ad's bottom edge 100 px above the
     * layer's bottom.
     */
    public void showNative(int distanceToBottom){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeLayout == null) {
                    mNativeLayout = new FrameLayout(activity);
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(mNativeLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                mNativeLayout.setVisibility(View.VISIBLE);
                // Clearing before the ad is chosen means that when neither ad is available the
                // layer stays visible but empty, instead of keeping the old ad.
                mNativeLayout.removeAllViews();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                layoutParams.bottomMargin = distanceToBottom;
                try {
                if (AdAppHelper.getInstance(activity.getApplicationContext()).isNativeLoaded()) {
                    mNativeLayout.removeAllViews();
                    mNativeLayout.addView(AdAppHelper.getInstance(activity.getApplicationContext()).getNative(), layoutParams);
                } else {
                    // If no native ad is loaded, the helper's recommended view is used instead; a
                    // null result adds nothing.
                    View view = AdAppHelper.getInstance(activity.getApplicationContext()).getRecommendNativeView();
                    if (view != null) {
                        mNativeLayout.removeAllViews();
                        mNativeLayout.addView(view, layoutParams);
                    }
                }
                } catch (Exception e){
                }
            }
        });
    }

    /**
     * Exact width and height replace WRAP_CONTENT, and with no gravity the margins place the
     * top-left corner. For example, (20, 300, 600, 250) gives a 600x250 px box at x 20, y 300 of
     * the layer.
     */
    public void showFreeNative(int left, int top, int width, int height){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeLayout == null) {
                    mNativeLayout = new FrameLayout(activity);
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(mNativeLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                mNativeLayout.setVisibility(View.VISIBLE);
                mNativeLayout.removeAllViews();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = left;
                layoutParams.topMargin = top;
                layoutParams.width = width;
                // Android reads -1 as MATCH_PARENT and -2 as WRAP_CONTENT, so those values from
                // the page change the sizing mode instead of giving a pixel size.
                layoutParams.height = height;
                try {
                    if (AdAppHelper.getInstance(activity.getApplicationContext()).isNativeLoaded()) {
                        mNativeLayout.removeAllViews();
                        mNativeLayout.addView(AdAppHelper.getInstance(activity.getApplicationContext()).getNative(), layoutParams);
                    } else {
                        View view = AdAppHelper.getInstance(activity.getApplicationContext()).getRecommendNativeView();
                        if (view != null) {
                            mNativeLayout.removeAllViews();
                            mNativeLayout.addView(view, layoutParams);
                        }
                    }
                } catch (Exception e){

                }
            }
        });
    }

    public void hideNative(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeLayout != null) {
                    // The child view is kept while hidden; the next show call clears the layer and
                    // adds the ad again.
                    mNativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showBottomBanner(){
        _showBannerImplment(false);
    }

    public void showTopBanner(){
        _showBannerImplment(true);
    }


    void _showBannerImplment(boolean onTop){
        // Unlike the other show and hide methods, this posts to the UI thread after a 1000 ms
        // delay instead of running at once. A hideBanner issued within that second cancels it.
        final int hides = mBannerHides;
        // postDelayed on the decor view runs the runnable on the UI thread, so the view work below
        // needs no runOnUiThread.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hides != mBannerHides) {
                    return;
                }
                if (mBannerLayout == null) {
                    mBannerLayout = new RelativeLayout(activity);
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(mBannerLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                mBannerLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Top or bottom alignment is the only difference between showTopBanner and
                // showBottomBanner.
                if (onTop)
                {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }else
                {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                try {
                // The layer is cleared first, so the banner stands once, where this call puts it.
                // Any exception is swallowed, leaving the layer visible.
                mBannerLayout.removeAllViews();
                mBannerLayout.addView(AdAppHelper.getInstance(activity.getApplicationContext()).getBanner(), layoutParams);
                } catch (Exception e){

                }
            }
        }, 1000);
    }




    public void hideBanner(){
        // The increment happens at once on the caller's thread, not in the posted runnable, so any
        // banner show already waiting sees the change however the UI queue is ordered.
        mBannerHides++;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerLayout != null) {
                    mBannerLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    public void showFullScreen(String where){
        // Logs whether a full-screen ad was ready, but showFullAd is called either way.
        if(AdAppHelper.getInstance(activity.getApplicationContext()).isFullAdLoaded()){
            logEvent("ADS_full", "Show", where);
        }else {
            logEvent("ADS_not_full", "Show", where);
        }
        AdAppHelper.getInstance(activity.getApplicationContext()).showFullAd();
        // Checked after showFullAd returns, so each call logs two events: ADS when no tracked ad
        // is recorded as open, ADS_alreadyopen otherwise.
        if(!_adOpen){
            logEvent("ADS", "Show", where);
        }else {
            logEvent("ADS_alreadyopen", "Show", where);
        }
    }

    /**
     * Sends a one-parameter event: category is the event name, action the parameter key and label
     * its value, each passed through the Firebase helper first. For example, ("ADS", "Show",
     * "menu") logs event ADS with Show=menu, as far as the helpers leave them unchanged.
     */
    public void logEvent(String category, String action, String label )
    {
        FirebaseAnalytics fireBaseAnalytics = Firebase.getInstance(activity).getFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString(Firebase.getInstance(activity).validateKey(action),Firebase.getInstance(activity).cutStringIfNecessary(label));
        fireBaseAnalytics.logEvent(Firebase.getInstance(activity).validateKey(category), bundle);
    }


    // actionLabel is a comma-separated list of key:value pairs
    public void logEvent(String category, String actionLabel){
        FirebaseAnalytics fireBaseAnalytics = Firebase.getInstance(activity).getFirebaseAnalytics();
        Bundle bundle = new Bundle();
        // For example, "level:3,mode" gives level=3 and mode with an empty value. Only the first
        // two colon parts count, so "a:b:c" gives a=b. A repeated key keeps the last value,
        // because putString replaces.
        String[] items = actionLabel.split(",");
        for (int i=0; i<items.length; i++)
        {
            String[] cur_item = items[i].split(":");
            String value = cur_item.length > 1 ? cur_item[1] : "";
            bundle.putString(Firebase.getInstance(activity).validateKey(cur_item[0]),Firebase.getInstance(activity).cutStringIfNecessary(value));
        }
        fireBaseAnalytics.logEvent(Firebase.getInstance(activity).validateKey(category), bundle);
    }


    private CallbackContext callbackContext;
    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        // Overwritten on every call, so it only ever holds the latest call's context.
        this.callbackContext = callbackContext;
        // Action names are matched case-sensitively; an unmatched one returns false.
        switch (action) {
            case "ShowTopBanner":{
                showTopBanner();
                break;
            }
            case "ShowBottomBanner":{
                showBottomBanner();
                break;
            }
            case "HideBanner":{
                hideBanner();
                break;
            }
            case "ShowFullScreen":{
                // getString throws JSONException when the index is absent, and execute passes that
                // on to Cordova.
                String whereFrom = args.getString(0);
                showFullScreen(whereFrom);
                break;
            }
            case "ShowNative":{
                String strY = args.getString(0);
                try {
                    // For example, "120" gives 120 px. Non-numeric text is caught and printed, and
                    // execute still returns true.
                    int intY = Integer.parseInt(strY);
                    showNative(intY);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case "ShowFreeNative":{
                // Fewer than four arguments returns false before any parsing; a bad number in any
                // of the four is caught below and shows nothing.
                if (args.length()<4)
                {
                    return false;
                }
                String strl = args.getString(0);
                String strt = args.getString(1);
                String strw = args.getString(2);
                String strh = args.getString(3);
                try {
                    int intl = Integer.parseInt(strl);
                    int intt = Integer.parseInt(strt);
                    int intw = Integer.parseInt(strw);
                    int inth = Integer.parseInt(strh);
                    showFreeNative(intl, intt, intw, inth);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;

            }
            case "HideNative":{
                hideNative();
                break;
            }
            case "LogEvent3":{
                String logcat = args.getString(0);
                // Missing arguments get defaults, so ["ADS"] logs ADS with NoAction=NoLabel.
                String logaction = "NoAction";
                if (args.length()>1){
                    logaction = args.getString(1);
                }
                String loglabel = "NoLabel";
                if (args.length()>2){
                    loglabel = args.getString(2);
                }
                logEvent(logcat, logaction, loglabel);
                break;
            }
            case "LogEvent2":{
                String logcat = args.getString(0);
                // The default has no comma or colon, so it becomes one key NoActionLabel with an
                // empty value.
                String logaction = "NoActionLabel";
                if (args.length()>1){
                    logaction = args.getString(1);
                }

                logEvent(logcat, logaction);
                break;
            }
            default:
                return false;
        }
        // Reached for every recognised action, including ones whose arguments failed to parse.
        return true;
    }
}
