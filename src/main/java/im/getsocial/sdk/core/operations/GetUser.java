/*
 * Fetches one user record by guid; callers set guid and read user after success, and a result
 * without a user object fails the operation with code 0.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user of the guid, as the signed-in user sees him.
 */
public class GetUser extends OperationBase {

  public String guid;

  public InternalUser user;

  @Override
  protected String getProcedure() {
    return "users.get";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    return new JSONObject().put("guid", guid);
  }

  @Override
  protected void readResult(JSONObject result) throws JSONException {
    user = new InternalUser(result.getJSONObject("user"));
  }
}
