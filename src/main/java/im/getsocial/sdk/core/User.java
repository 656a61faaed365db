/*
 * Public wrapper around an InternalUser record; the guid comes straight from that record, so a
 * User built from null fails on getGuid.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * A user of the app, as the current user sees him.
 */
public class User {

  private final InternalUser internalUser;

  protected User(InternalUser internalUser) {
    this.internalUser = internalUser;
  }

  public static User userWithInternalUser(InternalUser internalUser) {
    return new User(internalUser);
  }

  protected InternalUser getInternalUser() {
    return internalUser;
  }

  public String getGuid() {
    return getInternalUser().getGuid();
  }
}
