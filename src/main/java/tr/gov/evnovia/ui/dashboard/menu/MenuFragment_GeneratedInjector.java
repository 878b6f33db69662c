/*
 * Declares the single method through which a MenuFragment receives its injected members.
 */
package tr.gov.evnovia.ui.dashboard.menu;

public interface MenuFragment_GeneratedInjector {
  void injectMenuFragment(MenuFragment menuFragment);
}
