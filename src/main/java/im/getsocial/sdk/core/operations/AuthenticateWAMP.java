/*
 * Sign-in operation whose send is overridden so it can run on a closed client: it opens the
 * connection first and makes the call from the WELCOME callback. The session's USER decides
 * whether an existing account is resumed or a new one is made, and the answer replaces APP and
 * USER.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects when not connected, then signs in: as the session's USER when there is one (after a
 * restart), else as a new user. The answer puts APP and USER into the session.
 */
public class AuthenticateWAMP extends OperationBase {

  @Override
  public void send() {
    if (GSWAMPClient.getInstance().isConnected()) {
      super.send();
      return;
    }
    GSWAMPClient.getInstance().connect(new OperationVoidCallback() {
      @Override
      public void onSuccess() {
        // Runs on the socket thread once WELCOME has arrived.
        AuthenticateWAMP.super.send();
      }

      @Override
      public void onFailure(Exception exception) {
        // A failed connect fails the sign-in with code 0.
        onError(exception.getMessage(), 0);
      }
    });
  }

  @Override
  protected String getProcedure() {
    return "authenticate";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    JSONObject arguments = new JSONObject();
    Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
    // With no USER in the session the arguments stay empty: {}.
    if (user != null) {
      arguments.put("guid", user.getGuid());
      arguments.put("secret", user.getSecret());
    }
    return arguments;
  }

  @Override
  protected void readResult(JSONObject result) throws JSONException {
    JSONObject app = result.getJSONObject("app");
    JSONObject user = result.getJSONObject("user");
    Session.getInstance().put(Session.Entity.Type.APP, app.getString("guid"), null, new Resource(app.getString("uri")));
    // The user record must carry uri, guid, is_following, is_follower, followers and following,
    // which InternalUser reads; a missing key fails the sign-in with code 0.
    Session.getInstance().put(Session.Entity.Type.USER, user.getString("guid"), user.getString("secret"), new InternalUser(user));
  }
}
