/*
 * Declares the single method through which BottomSheetFragment receives its injected dependencies.
 */
package tr.gov.evnovia.ui.sheet;

public interface BottomSheetFragment_GeneratedInjector {
  void injectBottomSheetFragment(BottomSheetFragment bottomSheetFragment);
}
