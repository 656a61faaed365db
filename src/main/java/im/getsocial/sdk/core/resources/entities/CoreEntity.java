/*
 * Base for server records that have both a uri and a guid; the constructor reads both keys and
 * throws JSONException when either is missing.
 */
package im.getsocial.sdk.core.resources.entities;

import im.getsocial.sdk.core.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resource of the server that has a guid, read from the server's record of it.
 */
public class CoreEntity extends Resource {

  private final String guid;

  public CoreEntity(JSONObject record) throws JSONException {
    super(record.getString("uri"));
    guid = record.getString("guid");
  }

  public String getGuid() {
    return guid;
  }
}
