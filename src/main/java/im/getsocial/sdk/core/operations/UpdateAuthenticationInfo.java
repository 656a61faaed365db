/*
 * Adds or removes one identity of the signed-in user, and the constructor decides which. The
 * identity constructor takes provider from the identity and keeps it, so identity.add is chosen;
 * the provider-only constructor leaves identity null, so identity.remove is chosen.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.operation.OperationBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With an identity, adds it to the signed-in user; with a provider alone, removes that provider's
 * identity.
 */
public class UpdateAuthenticationInfo extends OperationBase {

  private UserIdentity identity;
  private final String provider;
  private AddUserIdentityObserver addUserIdentityObserver;
  private AddUserIdentityObserver.AddIdentityResult addIdentityResult;

  public UpdateAuthenticationInfo(UserIdentity identity) {
    // identity must not be null, since its provider is read before anything is stored.
    this(identity.getProvider());
    this.identity = identity;
  }

  public UpdateAuthenticationInfo(String provider) {
    this.provider = provider;
  }

  public void setAddUserIdentityObserver(AddUserIdentityObserver addUserIdentityObserver) {
    this.addUserIdentityObserver = addUserIdentityObserver;
  }

  public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult() {
    return addIdentityResult;
  }

  @Override
  protected String getProcedure() {
    return identity != null ? "identity.add" : "identity.remove";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    JSONObject arguments = new JSONObject().put("provider", provider);
    if (identity != null) {
      // The payload map becomes a nested object, e.g.
      // {"provider":"facebook","payload":{"id":"1"}}.
      arguments.put("payload", new JSONObject(identity.getPayload()));
    }
    return arguments;
  }

  @Override
  protected void readResult(JSONObject result) throws JSONException {
    // The text must be an enum name such as IDENTITY_ADDED; when result is absent, as for a
    // removal, getAddIdentityResult stays null.
    if (result.has("result")) {
      addIdentityResult = AddUserIdentityObserver.AddIdentityResult.valueOf(result.getString("result"));
    }
  }
}
