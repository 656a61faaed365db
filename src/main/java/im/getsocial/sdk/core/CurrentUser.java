/*
 * Exposes operations on the signed-in user: profile edits, adding and removing identities,
 * resetting the session, and following other users. Each server call has the same shape: build an
 * operation, attach an OperationObserver whose onSuccess and onFailure turn the result into the
 * caller's callback, then pass it to OperationHandler through execute or sendOperation.
 * getInternalUser is overridden to read the USER entity from the Session singleton on every call,
 * so the data seen is whatever the session holds at that moment. Follow calls check the cached
 * relationship status first and, on success, update both the target user's status and the local
 * followed count.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authenticated user. Extends {@link User} with the ability to update user info, manage user identities
 * and follow or unfollow other users.
 */
public class CurrentUser extends User {

  /**
   * The argument is handed to User, but reads through getInternalUser use the overridden version
   * below, which goes to the session instead.
   */
  protected CurrentUser(InternalUser internalUser) {
    super(internalUser);
  }

  @Override
  protected InternalUser getInternalUser() {
    // Looked up fresh on each call, so after Session.clear this returns null, and after a new put
    // it returns the new user's resource.
    final Session.Entity sessionUser = Session.getInstance().get(Session.Entity.Type.USER);
    if (sessionUser == null) {
      return null;
    }
    return (InternalUser) sessionUser.getResource();
  }

  /**
   * Guard used by the profile, identity and reset methods; when it fails they report an
   * IllegalStateException through the callback and send nothing.
   */
  private boolean isInternalUserValid() {
    return getInternalUser() != null;
  }

  /**
   * Updates the avatar url of the current user.
   */
  public void setAvatarUrl(final String avatarUrl, final OperationVoidCallback callback) {
    if (!isInternalUserValid()) {
      if (callback != null) {
        callback.onFailure(new IllegalStateException("User missing for setting avatar"));
      }
      return;
    }

    // Profile fields travel as an identity with provider "user_info"; the payload carries the new
    // avatar and the session secret under "token". The guard above means the USER entity exists,
    // so the get call here does not return null.
    Map<String, String> payload = new HashMap<>();
    payload.put("avatar", avatarUrl);
    payload.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());
    UserIdentity identity = UserIdentity.create("user_info", payload);

    final UpdateAuthenticationInfo updateAuthenticationInfoOperation = new UpdateAuthenticationInfo(identity);
    // Failures are reported as GetSocialApiException built from the operation's error message and
    // code.
    updateAuthenticationInfoOperation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        if (callback != null) {
          callback.onFailure(new GetSocialApiException(operationBase.getErrorMessage(), operationBase.getErrorCode()));
        }
      }
    });
    OperationHandler.getInstance().execute(updateAuthenticationInfoOperation);
  }

  /**
   * Updates the display name of the current user.
   */
  public void setDisplayName(final String displayName, final OperationVoidCallback callback) {
    if (!isInternalUserValid()) {
      if (callback != null) {
        callback.onFailure(new IllegalStateException("User missing for setting display name"));
      }
      return;
    }

    // Same "user_info" identity shape as setAvatarUrl, with "display_name" in place of "avatar".
    Map<String, String> payload = new HashMap<>();
    payload.put("display_name", displayName);
    payload.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());
    UserIdentity identity = UserIdentity.create("user_info", payload);

    final UpdateAuthenticationInfo updateAuthenticationInfoOperation = new UpdateAuthenticationInfo(identity);
    updateAuthenticationInfoOperation.setObserver(new OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        if (callback != null) {
          callback.onFailure(new GetSocialApiException(operationBase.getErrorMessage(), operationBase.getErrorCode()));
        }
      }
    });
    OperationHandler.getInstance().execute(updateAuthenticationInfoOperation);
  }

  /*
  * Registers additional identity for current user.
  */
  public void addUserIdentity(UserIdentity identity, final AddUserIdentityObserver callback) {
    if (!isInternalUserValid()) {
      if (callback != null) {
        callback.onError(new IllegalStateException("User missing for adding user identity"));
      }
      return;
    }
    final String identityProvider = identity.getProvider();
    // "user_info" is reserved for the profile updates above, so callers cannot add it as an
    // identity; the check runs before any operation is created.
    if (identityProvider.equals("user_info")) {
      if (callback != null) callback.onError(new IllegalArgumentException("Provider " + identityProvider +
        "not allowed"));
      return;
    }

    final UpdateAuthenticationInfo addUserIdentityOperation = new UpdateAuthenticationInfo(identity);
    // The callback is attached to the operation and also wrapped by the observer; on success, the
    // AddIdentityResult read from the operation is passed to onComplete.
    addUserIdentityOperation.setAddUserIdentityObserver(callback);
    addUserIdentityOperation.setObserver(new OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        if (callback != null) {
          AddUserIdentityObserver.AddIdentityResult result = ((UpdateAuthenticationInfo) operationBase).getAddIdentityResult();
          callback.onComplete(result);
        }
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        if (callback != null) {
          callback.onError(new GetSocialApiException(operationBase.getErrorMessage(), operationBase.getErrorCode()));
        }
      }
    });
    OperationHandler.getInstance().execute(addUserIdentityOperation);
  }

  /*
  * Removes the user identity of the given provider from the current user.
  */
  public void removeUserIdentity(String provider, final OperationVoidCallback callback) {
    if (!isInternalUserValid()) {
      if (callback != null) {
        callback.onFailure(new IllegalStateException("User missing for removing user identity"));
      }
      return;
    }
    // Removal uses the provider-only constructor of UpdateAuthenticationInfo, unlike the
    // identity-based constructor used when adding.
    final UpdateAuthenticationInfo removeUserIdentityOperation = new UpdateAuthenticationInfo(provider);
    removeUserIdentityOperation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        // The API error is passed through CommunicationExceptionUtil.guessException before it
        // reaches the callback.
        GetSocialApiException removeIdentityException = new GetSocialApiException(operationBase.getErrorMessage(), operationBase.getErrorCode());
        if (callback != null) {
          callback.onFailure(CommunicationExceptionUtil.guessException(removeIdentityException));
        }
      }
    });
    OperationHandler.getInstance().execute(removeUserIdentityOperation);
  }

  /**
   * Drops the authenticated user profile to create a new one: clears the session, disconnects and
   * authenticates again.
   */
  public void reset(final OperationVoidCallback callback) {
    if (!isInternalUserValid()) {
      if (callback != null) {
        callback.onFailure(new IllegalStateException("User missing for reset"));
      }
      return;
    }

    // Reset requires an active connection
    if (!GSWAMPClient.getInstance().isConnected()) {
      if (callback != null) {
        callback.onFailure(new IllegalStateException("Cannot reset user if not currently connected"));
      }
      return;
    }

    // Order matters: the session is cleared first, which tells observers that each entity became
    // null and deletes the stored guid and secret. Then the connection is dropped, and only then
    // is a fresh AuthenticateWAMP sent.
    Session.getInstance().clear();

    GSWAMPClient.getInstance().disconnect();

    AuthenticateWAMP operation = new AuthenticateWAMP();
    operation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        // The operation's own error message and code are not forwarded here; a generic exception
        // goes through guessException instead.
        if (callback != null) {
          Exception exception = new Exception("Operation failed");
          callback.onFailure(CommunicationExceptionUtil.guessException(exception));
        }
      }
    });

    OperationHandler.getInstance().sendOperation(operation);
  }

  /**
   * Adapter for callers that use the older onComplete and onError names. It implements
   * OperationVoidCallback by forwarding onSuccess to onComplete and onFailure to onError.
   */
  @Deprecated
  public static abstract class UpdateUserInfoObserver implements OperationVoidCallback {
    /**
     * Callback for successful update of user info data (display name, avatar)
     */
    public abstract void onComplete();

    /**
     * Callback for error in an unsuccessful update of user info data (display name, avatar)
     *
     * @param exception - the exception that occurred
     */
    public abstract void onError(Exception exception);

    @Override
    public void onSuccess() {
      onComplete();
    }

    @Override
    public void onFailure(Exception exception) {
      onError(exception);
    }
  }

  /**
   * Decides from the target's cached relationship status. If it already shows following, success
   * is reported with no server call. Otherwise a follow is sent through setFollowUser, and on
   * success updateAfterFollow is applied before the callback runs. The callback is dereferenced
   * without a null check, so it must be non-null.
   */
  public void followUser(final User user, final OperationVoidCallback callback) {
    if (!user.getInternalUser().getRelationshipStatus().isFollowing()) {
      setFollowUser(user.getGuid(), true, new OperationVoidCallback() {
        @Override
        public void onSuccess() {
          user.getInternalUser().updateAfterFollow();
          callback.onSuccess();
        }

        @Override
        public void onFailure(Exception exception) {
          callback.onFailure(exception);
        }
      });
    } else {
      callback.onSuccess();
    }
  }

  /**
   * Resolves the user by external id and provider through UserHelper, wraps the result in a User
   * and continues with the User overload; a null result becomes a "User not found" failure.
   */
  public void followUser(final String userId, final String provider, final OperationVoidCallback callback) {
    UserHelper.getInternalUser(userId, provider, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          User user = User.userWithInternalUser(result);
          followUser(user, callback);
        } else {
          callback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }

  /**
   * Mirror of followUser: it sends a request only when the cached status shows following, then
   * applies updateAfterUnfollow on success.
   */
  public void unfollowUser(final User user, final OperationVoidCallback callback) {

    if (user.getInternalUser().getRelationshipStatus().isFollowing()) {
      setFollowUser(user.getGuid(), false, new OperationVoidCallback() {
        @Override
        public void onSuccess() {
          user.getInternalUser().updateAfterUnfollow();
          callback.onSuccess();
        }

        @Override
        public void onFailure(Exception exception) {
          callback.onFailure(exception);
        }
      });
    } else {
      callback.onSuccess();
    }
  }

  /**
   * Same resolution path as the provider-based followUser, ending in the User overload of
   * unfollowUser.
   */
  public void unfollowUser(final String userId, final String provider, final OperationVoidCallback callback) {
    UserHelper.getInternalUser(userId, provider, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          User user = User.userWithInternalUser(result);
          unfollowUser(user, callback);
        } else {
          callback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        callback.onFailure(exception);
      }
    });

  }

  /**
   * Both lists page through the session user's relationships by offset and count; the paging and
   * conversion are done in getUsers.
   */
  public void getFollowing(int offset, int count, final OperationCallback<List<User>> callback) {
    getUsers(offset, count, GetCoreEntityList.EntityListType.FOLLOWING, callback);
  }

  public void getFollowers(int offset, int count, final OperationCallback<List<User>> callback) {
    getUsers(offset, count, GetCoreEntityList.EntityListType.FOLLOWERS, callback);
  }

  /**
   * Answers from the cached relationship status with no server request, so the callback runs
   * before this method returns.
   */
  public void isFollowingUser(final User user, final OperationCallback<Boolean> callback) {
    boolean isFollowed = user.getInternalUser().getRelationshipStatus().isFollowing();
    callback.onSuccess(isFollowed);
  }

  /**
   * userId is passed straight to the guid-based getUser, so it must be a guid. The status reported
   * comes from the freshly fetched user, not from a cached one.
   */
  public void isFollowingUserInternal(final String userId, final OperationCallback<Boolean> callback) {
    getUser(userId, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          boolean isFollowed = result.getRelationshipStatus().isFollowing();
          callback.onSuccess(isFollowed);
        } else {
          callback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }

  /**
   * Provider-based lookup through UserHelper; the answer is the fetched user's isFollowing flag,
   * and a null user becomes "User not found".
   */
  public void isFollowingUserOnProvider(String userId, String provider, final OperationCallback<Boolean> operationCallback) {
    UserHelper.getInternalUser(userId, provider, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          operationCallback.onSuccess(result.getRelationshipStatus().isFollowing());
        } else {
          operationCallback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        operationCallback.onFailure(exception);
      }
    });
  }

  /**
   * Returns the cached follower flag directly, unlike the other checks, which report through a
   * callback.
   */
  public boolean isFollowedByUser(final User user) {
    return user.getInternalUser().getRelationshipStatus().isFollower();
  }

  /**
   * Same guid-based fetch as isFollowingUserInternal, but reports isFollower instead of
   * isFollowing.
   */
  public void isFollowedByUserInternal(final String userId, final OperationCallback<Boolean> callback) {
    getUser(userId, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          boolean isFollowed = result.getRelationshipStatus().isFollower();
          callback.onSuccess(isFollowed);
        } else {
          callback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }

  public void isFollowedByUserOnProvider(String userId, String provider, final OperationCallback<Boolean> operationCallback) {
    UserHelper.getInternalUser(userId, provider, new OperationCallback<InternalUser>() {
      @Override
      public void onSuccess(InternalUser result) {
        if (result != null) {
          operationCallback.onSuccess(result.getRelationshipStatus().isFollower());
        } else {
          operationCallback.onFailure(new Exception("User not found"));
        }
      }

      @Override
      public void onFailure(Exception exception) {
        operationCallback.onFailure(exception);
      }
    });
  }

  /**
   * Both counts come from the session user's relationships summary. If no user is in session,
   * getInternalUser returns null and these throw.
   */
  public int getFollowersCount() {
    return getInternalUser().getRelationshipsSummary().getNumberOfFollowers();
  }

  public int getFollowingCount() {
    return getInternalUser().getRelationshipsSummary().getNumberOfFollowed();
  }

  /**
   * Two-step lookup: GetGuid maps the external id and provider to a guid, and its success handler
   * chains into the guid-based getUser. A failure at either step produces the same "Could not
   * retrieve user" error.
   */
  private void getUser(String userId, String provider, final OperationCallback<InternalUser> operationCallback) {
    final GetGuid getGuidOperation = new GetGuid();
    getGuidOperation.id = userId;
    getGuidOperation.provider = provider;
    getGuidOperation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        CurrentUser.this.getUser(getGuidOperation.guid, operationCallback);
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        operationCallback.onFailure(new Exception("Could not retrieve user"));
      }
    });

    OperationHandler.getInstance().sendOperation(getGuidOperation);
  }

  /**
   * The operation's user field is handed to the callback as is; callers turn a null value into
   * "User not found".
   */
  private void getUser(String userGuid, final OperationCallback<InternalUser> operationCallback) {
    final GetUser getUserOperation = new GetUser();
    getUserOperation.guid = userGuid;
    getUserOperation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        operationCallback.onSuccess(getUserOperation.user);
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        operationCallback.onFailure(new Exception("Could not retrieve user"));
      }
    });

    OperationHandler.getInstance().sendOperation(getUserOperation);
  }

  /**
   * Package-private, so other classes in this package can toggle a follow by guid. isFollowed is
   * set to the negation of follow: follow=true sends isFollowed=false, and follow=false sends
   * true.
   */
  void setFollowUser(String userGuid, final boolean follow, final OperationVoidCallback operationCallback) {
    final ToggleFollow setFollowOperation = new ToggleFollow();
    setFollowOperation.entity = userGuid;
    setFollowOperation.isFollowed = !follow;
    setFollowOperation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        // The local count is adjusted before the caller hears of success, so a callback that reads
        // getFollowingCount already sees the new value.
        updateFollowingCountLocally(follow);
        operationCallback.onSuccess();
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        String message = follow ? "Could not follow user" : "Could not unfollow user";
        operationCallback.onFailure(new Exception(message));
      }
    });

    OperationHandler.getInstance().sendOperation(setFollowOperation);
  }


  /**
   * Adjusts the cached count by one with no server round trip; for example, 4 becomes 5 on follow
   * and 3 on unfollow. The value is read with getNumberOfFollowed and written with
   * setNumberOfFollowing.
   */
  private void updateFollowingCountLocally(final boolean increase) {
    int currentCount = getInternalUser().getRelationshipsSummary().getNumberOfFollowed();

    int newCount;
    if (increase)
      newCount = currentCount + 1;
    else
      newCount = currentCount - 1;

    getInternalUser().getRelationshipsSummary().setNumberOfFollowing(newCount);
  }


  /**
   * Requests the given list type for the session user's guid. On success each returned CoreEntity
   * is cast to InternalUser and wrapped in a User, keeping the iteration order; an empty result
   * gives an empty list. Any failure is reported as "Cannot retrieve user".
   */
  private void getUsers(final int offset, final int count, final GetCoreEntityList.EntityListType list, final OperationCallback<List<User>> operationCallback) {
    final GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
    getCoreEntityList.list = list;
    getCoreEntityList.guid = getInternalUser().getGuid();
    getCoreEntityList.offset = offset;
    getCoreEntityList.count = count;

    getCoreEntityList.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        List<User> users = new ArrayList<>();

        for (CoreEntity coreEntity : getCoreEntityList.coreEntities) {
          InternalUser internalUser = (InternalUser) coreEntity;
          User user = User.userWithInternalUser(internalUser);

          users.add(user);
        }
        operationCallback.onSuccess(users);
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        operationCallback.onFailure(new Exception("Cannot retrieve user"));
      }
    });

    OperationHandler.getInstance().sendOperation(getCoreEntityList);
  }


}
