package tr.gov.evnovia.ui.document;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import tr.gov.evnovia.base.BaseActivity;
import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of DocumentListDetailActivity: injects it before its onCreate
 * runs and gives its view models from the application component.
 */
public abstract class Hilt_DocumentListDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent.from(this).injectDocumentListDetailActivity((DocumentListDetailActivity) this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(this).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
