/*
 * Declares the hook a component uses to inject a SubRoleActivity's fields.
 */
package tr.gov.evnovia.ui.subrole;

public interface SubRoleActivity_GeneratedInjector {
  void injectSubRoleActivity(SubRoleActivity subRoleActivity);
}
