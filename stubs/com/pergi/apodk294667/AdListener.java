/*
 * Stand-in for the ad network SDK's listener interface, which no registry serves: the callbacks
 * the app implements. The stand-in never calls them, since it shows no ad.
 */
package com.pergi.apodk294667;

public interface AdListener {

    enum ErrorType { NETWORK_FAILURE, NO_AD }

    void onAdCached(AdConfig.AdType adType);

    void onAdClosed();

    void onAdLoaded();

    void onAdLoading();

    void onAdClicked();

    void onAdExpanded();

    void onError(ErrorType errorType, String message);
}
