package tr.gov.evnovia.ui.dashboard.list;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import tr.gov.evnovia.base.BaseFragment;
import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of TabListFragment: injects it when it is attached and gives
 * its view models from the application component.
 */
public abstract class Hilt_TabListFragment extends BaseFragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppComponent.from(context).injectTabListFragment((TabListFragment) this);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(requireContext()).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
