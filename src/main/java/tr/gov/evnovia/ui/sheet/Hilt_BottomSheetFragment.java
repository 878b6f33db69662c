package tr.gov.evnovia.ui.sheet;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import tr.gov.evnovia.di.AppComponent;

/**
 * Stands for Hilt's generated base of BottomSheetFragment: injects it when it is attached and
 * gives its view models from the application component.
 */
public abstract class Hilt_BottomSheetFragment extends BottomSheetDialogFragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppComponent.from(context).injectBottomSheetFragment((BottomSheetFragment) this);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return AppComponent.from(requireContext()).viewModelFactory(super.getDefaultViewModelProviderFactory());
    }
}
