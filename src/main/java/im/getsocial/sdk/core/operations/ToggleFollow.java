/*
 * Operation that flips the follow state of entity; callers set both fields before sending.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isFollowed is the current state: the server follows the entity when it is false and unfollows it
 * when it is true.
 */
public class ToggleFollow extends OperationBase {

  public String entity;
  public boolean isFollowed;

  @Override
  protected String getProcedure() {
    return "follow.toggle";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    return new JSONObject().put("entity", entity).put("is_followed", isFollowed);
  }

  @Override
  protected void readResult(JSONObject result) {
  }
}
