/*
 * Stand-in for the AppMetrica analytics SDK (io.appmetrica.analytics), an analytics service that is
 * not rebuilt here. It keeps the configuration it is activated with and sends nothing.
 */
package io.appmetrica.analytics;

import android.content.Context;

public final class AppMetrica {
    private static AppMetricaConfig activeConfig;
    private static boolean locationTracking;

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        activeConfig = config;
    }

    public static void setLocationTracking(boolean enabled) {
        locationTracking = enabled;
    }
}
