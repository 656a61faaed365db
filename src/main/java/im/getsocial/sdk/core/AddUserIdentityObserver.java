/*
 * Callback pair for adding an identity to the current user: onComplete carries the server's
 * verdict and onError any failure of the request.
 */
package im.getsocial.sdk.core;

/**
 * Implemented by callers of {@link CurrentUser#addUserIdentity}.
 */
public interface AddUserIdentityObserver {

  /**
   * What the server answered: the identity was added to the current user, or was already his.
   */
  enum AddIdentityResult {
    IDENTITY_ADDED,
    IDENTITY_ALREADY_ADDED
  }

  void onComplete(AddIdentityResult addIdentityResult);

  void onError(Exception exception);
}
