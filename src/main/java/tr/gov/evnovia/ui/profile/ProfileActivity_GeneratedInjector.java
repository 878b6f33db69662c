/*
 * Declares the single method through which Hilt injects dependencies into ProfileActivity.
 */
package tr.gov.evnovia.ui.profile;

public interface ProfileActivity_GeneratedInjector {
  void injectProfileActivity(ProfileActivity profileActivity);
}
