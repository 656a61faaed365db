/*
 * Paged listing operation: callers set list, guid, offset and count before sending, and read
 * coreEntities after success. Every entry is parsed as an InternalUser, so each must carry the
 * user fields that class reads.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the users whom guid follows, or who follow guid: at most count, from offset.
 */
public class GetCoreEntityList extends OperationBase {

  public enum EntityListType {
    FOLLOWING,
    FOLLOWERS
  }

  public EntityListType list;
  public String guid;
  public int offset;
  public int count;

  public List<CoreEntity> coreEntities;

  @Override
  protected String getProcedure() {
    return "users.list";
  }

  @Override
  protected JSONObject getArguments() throws JSONException {
    // list is sent by its enum name, FOLLOWING or FOLLOWERS.
    return new JSONObject().put("list", list.name()).put("guid", guid).put("offset", offset).put("count", count);
  }

  @Override
  protected void readResult(JSONObject result) throws JSONException {
    JSONArray entities = result.getJSONArray("entities");
    // A new list each time, so an empty page gives an empty list; before any result coreEntities
    // is null.
    coreEntities = new ArrayList<>();
    for (int i = 0; i < entities.length(); i++) {
      coreEntities.add(new InternalUser(entities.getJSONObject(i)));
    }
  }
}
