package tr.gov.evnovia;

import android.app.Application;

import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of App: creates the application component before App's onCreate
 * runs.
 */
public abstract class Hilt_App extends Application {
    private AppComponent component;

    public final synchronized AppComponent component() {
        if (component == null) {
            component = new AppComponent(this);
        }
        return component;
    }

    @Override
    public void onCreate() {
        component();
        super.onCreate();
    }
}
