package tr.gov.evnovia.util;

import android.app.Service;

import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of ExitAppService: injects it before its onCreate runs.
 */
public abstract class Hilt_ExitAppService extends Service {
    @Override
    public void onCreate() {
        AppComponent.from(this).injectExitAppService((ExitAppService) this);
        super.onCreate();
    }
}
