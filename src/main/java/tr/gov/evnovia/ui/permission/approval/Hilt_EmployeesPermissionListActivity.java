package tr.gov.evnovia.ui.permission.approval;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of EmployeesPermissionListActivity: injects it before its
 * onCreate runs and gives its view models from the application component.
 */
public abstract class Hilt_EmployeesPermissionListActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent.from(this).injectEmployeesPermissionListActivity((EmployeesPermissionListActivity) this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(this).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
