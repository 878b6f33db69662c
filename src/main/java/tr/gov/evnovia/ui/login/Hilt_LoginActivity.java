package tr.gov.evnovia.ui.login;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import tr.gov.evnovia.base.BaseActivity;
import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of LoginActivity: injects it before its onCreate runs and gives
 * its view models from the application component.
 */
public abstract class Hilt_LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent.from(this).injectLoginActivity((LoginActivity) this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(this).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
