// Stand-in for the ad SDK's AdType, which no registry serves: the calls the plug-in makes.
package com.bestgo.adsplugin.ads;

public class AdType {
    private final int type;

    public AdType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
