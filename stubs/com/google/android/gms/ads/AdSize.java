// Stand-in for the ad SDK (an ad service, not rebuilt here): the banner size TaskOne asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize FULL_BANNER = new AdSize(468, 60);

    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
