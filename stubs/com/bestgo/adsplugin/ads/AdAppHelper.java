// Stand-in for the ad SDK's AdAppHelper, which no registry serves: no ad service, only plain
// placeholder ads, with the calls the plug-in makes. Only the tests use it; apps bring the real SDK.
package com.bestgo.adsplugin.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.listener.AdStateListener;

public class AdAppHelper {
    // The full-screen ad's type, one that the plug-in tracks as open or closed.
    private static final int FULL_AD_TYPE = 4;
    private static AdAppHelper instance;
    private final Context context;
    private AdStateListener listener;
    private boolean ready, fullLoaded, fullShowing;
    private View banner, nativeAd;

    private AdAppHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdAppHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AdAppHelper(context);
        }
        return instance;
    }

    public void init() {
        ready = true;
    }

    public void setAdStateListener(AdStateListener listener) {
        this.listener = listener;
    }

    public void loadNewBanner() {
        if (ready) banner = placeholder("Banner ad", Color.rgb(21, 101, 192), 320, 50);
    }

    public void loadNewNative() {
        if (ready) nativeAd = placeholder("Native ad", Color.rgb(46, 125, 50), 300, 250);
    }

    public void loadNewInterstitial() {
        if (ready) fullLoaded = true;
    }

    public View getBanner() {
        return banner;
    }

    public View getNative() {
        return nativeAd;
    }

    public boolean isNativeLoaded() {
        return nativeAd != null;
    }

    public View getRecommendNativeView() {
        return placeholder("Recommended", Color.rgb(106, 27, 154), 300, 250);
    }

    public boolean isFullAdLoaded() {
        return fullLoaded && !fullShowing;
    }

    // Shows the full-screen placeholder; a tap or Back closes it.
    public void showFullAd() {
        if (!isFullAdLoaded()) return;
        fullShowing = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                View view = placeholder("Full-screen ad", Color.rgb(33, 33, 33), 0, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        fullShowing = false;
                        if (listener != null) listener.onAdClosed(new AdType(FULL_AD_TYPE), 0);
                    }
                });
                dialog.show();
                if (listener != null) listener.onAdOpen(new AdType(FULL_AD_TYPE), 0);
            }
        });
    }

    // A solid block with a word on it, width x height in dp (0 leaves the size to the layout).
    private View placeholder(String word, int colour, int width, int height) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setGravity(Gravity.CENTER);
        if (width > 0) {
            view.setWidth((int) (width * density));
            view.setHeight((int) (height * density));
        }
        return view;
    }
}
