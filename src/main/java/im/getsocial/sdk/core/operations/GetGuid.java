/*
 * Lookup operation: set provider and id, send, then read guid after success; a result without the
 * guid key fails the operation with code 0.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guid of the user who has the identity id at the provider.
 */
public class GetGuid extends OperationBase {

  public String id;
  public String provider;

  public String guid;

  @Override
  protected String getProcedure() {
    return "users.guid";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    return new JSONObject().put("provider", provider).put("id", id);
  }

  @Override
  protected void readResult(JSONObject result) throws JSONException {
    guid = result.getString("guid");
  }
}
