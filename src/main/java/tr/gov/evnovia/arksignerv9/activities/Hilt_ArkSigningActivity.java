package tr.gov.evnovia.arksignerv9.activities;

import androidx.lifecycle.ViewModelProvider;

import tr.gov.evnovia.base.BaseActivity;
import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of ArkSigningActivity, which has nothing to inject: it gives
 * the screen's view models from the application component.
 */
public abstract class Hilt_ArkSigningActivity extends BaseActivity {
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(this).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
