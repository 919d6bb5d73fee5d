// Stand-in for the ad SDK's AdStateListener, which no registry serves: the calls the plug-in makes.
package com.bestgo.adsplugin.ads.listener;

import com.bestgo.adsplugin.ads.AdType;

public interface AdStateListener {
    void onAdOpen(AdType adType, int what);

    void onAdClosed(AdType adType, int what);
}
