/*
 * Activates AppMetrica analytics when the process starts, using a config with its logging turned
 * on, and then switches on the SDK's location tracking.
 */
package ru.brivoria.mecr_pos_lite;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").withLogs().build();
        AppMetrica.activate(this, config);
        AppMetrica.setLocationTracking(true);
    }
}
