/*
 * Declares the single method through which a TabListFragment receives its injected members.
 */
package tr.gov.evnovia.ui.dashboard.list;

public interface TabListFragment_GeneratedInjector {
  void injectTabListFragment(TabListFragment tabListFragment);
}
