/*
 * Declares the one method a Dagger component implements to fill the injected members of a
 * LoginActivity.
 */
package tr.gov.evnovia.ui.login;

public interface LoginActivity_GeneratedInjector {
  void injectLoginActivity(LoginActivity loginActivity);
}
