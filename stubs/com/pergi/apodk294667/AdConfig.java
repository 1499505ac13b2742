/*
 * Stand-in for the ad network SDK's configuration, which no registry serves. It takes the values
 * the app sets and keeps none, since no ad is ever fetched or shown.
 */
package com.pergi.apodk294667;

public class AdConfig {

    public enum AdType { smartwall }

    public static void setAppId(long id) {
    }

    public static void setApiKey(String key) {
    }

    public static void setCachingEnabled(boolean enabled) {
    }

    public static void setPlacementId(long id) {
    }
}
