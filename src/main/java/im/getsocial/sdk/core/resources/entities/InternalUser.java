/*
 * Parses a user record and keeps two mutable views of it: the relationship to the asking user and
 * the follower counts. The update methods change these only locally after a follow or unfollow,
 * with no server call, so a caller can keep an object in step with the server.
 */
package im.getsocial.sdk.core.resources.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's record of a user, with his relationship to the user who asked for it.
 */
public class InternalUser extends CoreEntity {

  private final RelationshipStatus relationshipStatus = new RelationshipStatus();
  private final RelationshipsSummary relationshipsSummary = new RelationshipsSummary();

  public InternalUser(JSONObject record) throws JSONException {
    super(record);
    relationshipStatus.following = record.getBoolean("is_following");
    relationshipStatus.follower = record.getBoolean("is_follower");
    relationshipsSummary.numberOfFollowers = record.getInt("followers");
    // The record's "following" key fills numberOfFollowed.
    relationshipsSummary.numberOfFollowed = record.getInt("following");
  }

  public RelationshipStatus getRelationshipStatus() {
    return relationshipStatus;
  }

  public RelationshipsSummary getRelationshipsSummary() {
    return relationshipsSummary;
  }

  /**
   * The asking user now follows this one, who so has one follower more.
   */
  public void updateAfterFollow() {
    relationshipStatus.following = true;
    relationshipsSummary.numberOfFollowers++;
  }

  public void updateAfterUnfollow() {
    relationshipStatus.following = false;
    // Mirrors updateAfterFollow: following becomes false and there is one follower fewer, e.g. 1
    // becomes 0.
    relationshipsSummary.numberOfFollowers--;
  }

  public static class RelationshipStatus {

    private boolean following;
    private boolean follower;

    public boolean isFollowing() {
      return following;
    }

    public boolean isFollower() {
      return follower;
    }
  }

  public static class RelationshipsSummary {

    private int numberOfFollowers;
    private int numberOfFollowed;

    public int getNumberOfFollowers() {
      return numberOfFollowers;
    }

    public int getNumberOfFollowed() {
      return numberOfFollowed;
    }

    /**
     * Despite its name this writes numberOfFollowed, the value getNumberOfFollowed returns.
     */
    public void setNumberOfFollowing(int numberOfFollowing) {
      numberOfFollowed = numberOfFollowing;
    }
  }
}
