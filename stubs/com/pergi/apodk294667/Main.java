/*
 * Stand-in for the ad network SDK's entry point, which no registry serves. Every call is accepted
 * and shows no ad.
 */
package com.pergi.apodk294667;

import android.app.Activity;

public class Main {

    public Main(Activity activity, AdListener listener) {
    }

    public void start360BannerAd(Activity activity) {
    }

    public void startInterstitialAd(AdConfig.AdType adType, AdListener listener) {
    }

    public void showCachedAd(AdConfig.AdType adType, Activity activity) {
    }
}
