/*
 * Tests CurrentUser and UserHelper against a server started fresh for each test. Every test begins
 * signed in as a new user. The helpers switch users either by reset, which leaves a different
 * account signed in, or by signInAgainAs, which resumes a saved account the way a restart would.
 * Follow relations are checked from both sides by fetching users afresh with user(guid).
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.getsocial.sdk.core.AddUserIdentityObserver.AddIdentityResult;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentUserTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private StandInServer server;
  private CurrentUser currentUser;

  @Before
  public void setUp() throws InterruptedException {
    server = StandInServer.start("app-key");
    // A fresh session has no USER, so the sign-in creates a new account for each test.
    Session.getNewInstance(context);
    Await.ok(answer -> GetSocial.getInstance().init(context, "app-key", server.getUrl(), answer));
    currentUser = GetSocial.getInstance().getCurrentUser();
  }

  @After
  public void tearDown() throws InterruptedException {
    // Disconnecting after each test makes the next setUp's sign-in open its own connection.
    GSWAMPClient.getInstance().disconnect();
    server.stop();
  }

  private Await<Object> addIdentity(String provider, String id) throws InterruptedException {
    UserIdentity identity = UserIdentity.create(provider, Map.of("id", id));
    return Await.answer(answer -> currentUser.addUserIdentity(identity, answer));
  }

  private Session.Entity resetToANewUser() throws InterruptedException {
    // Returns the user signed in before the reset, e.g. the account made in setUp, while the new
    // one becomes current.
    Session.Entity before = Session.getInstance().get(Session.Entity.Type.USER);
    Await.ok(currentUser::reset);
    return before;
  }

  // Signs the given user in again, as a restart would
  private void signInAgainAs(Session.Entity user) throws InterruptedException {
    // Disconnecting first makes init's sign-in open a new connection; the USER put next supplies
    // the guid and secret it sends.
    GSWAMPClient.getInstance().disconnect();
    Session.getInstance().put(Session.Entity.Type.USER, user.getGuid(), user.getSecret(), user.getResource());
    Await.ok(answer -> GetSocial.getInstance().init(context, "app-key", server.getUrl(), answer));
  }

  private User user(String guid) throws InterruptedException {
    // Fetched anew through UserHelper each time, so assertions see the server's latest counts
    // rather than an old object.
    return User.userWithInternalUser(Await.<InternalUser>ok(answer -> UserHelper.getInternalUser(guid, answer)));
  }

  private List<String> guids(List<User> users) {
    List<String> guids = new ArrayList<>();
    for (User user : users) {
      guids.add(user.getGuid());
    }
    return guids;
  }

  @Test
  public void displayNameAndAvatarReachTheServer() throws InterruptedException {
    Await.ok(answer -> currentUser.setDisplayName("Ann", answer));
    Await<Object> avatar = new Await<>();
    // The avatar goes through its own observer interface, bridged into an Await by hand.
    currentUser.setAvatarUrl("https://example.com/ann.png", new CurrentUser.UpdateUserInfoObserver() {
      @Override
      public void onComplete() {
        avatar.onSuccess();
      }

      @Override
      public void onError(Exception exception) {
        avatar.onFailure(exception);
      }
    });
    avatar.await();
    StandInServer.Account account = server.getAccount(currentUser.getGuid());
    assertEquals("Ann", account.displayName);
    assertEquals("https://example.com/ann.png", account.avatar);

    Session.getInstance().clear();
    // With the session cleared, the test expects the update to fail with IllegalStateException.
    assertTrue(Await.answer(answer -> currentUser.setDisplayName("Bob", answer)).error instanceof IllegalStateException);
  }

  @Test
  public void identitiesAreAddedAndRemoved() throws InterruptedException {
    String first = currentUser.getGuid();
    assertEquals(AddIdentityResult.IDENTITY_ADDED, addIdentity("facebook", "1").result);
    // Looking up facebook/1 returns the first user's guid, which shows the identity is attached.
    assertEquals(first, Await.<InternalUser>ok(answer -> UserHelper.getInternalUser("1", "facebook", answer)).getGuid());
    assertEquals(AddIdentityResult.IDENTITY_ALREADY_ADDED, addIdentity("facebook", "1").result);
    // The test expects the user_info provider to be refused with IllegalArgumentException.
    assertTrue(addIdentity("user_info", "1").error instanceof IllegalArgumentException);

    resetToANewUser();
    // facebook/1 now belongs to the earlier user, so the server answers with code 409.
    assertEquals(409, ((GetSocialApiException) addIdentity("facebook", "1").error).getErrorCode());
    addIdentity("google", "2");
    Await.ok(answer -> currentUser.removeUserIdentity("google", answer));
    // After removal the google/2 lookup fails, and removing it a second time fails too.
    assertNotNull(Await.<InternalUser>answer(answer -> UserHelper.getInternalUser("2", "google", answer)).error);
    assertNotNull(Await.answer(answer -> currentUser.removeUserIdentity("google", answer)).error);
  }

  @Test
  public void followsAndUnfollowsByUserAndByProvider() throws InterruptedException {
    addIdentity("facebook", "a");
    // The first user, owner of facebook/a, becomes the one to follow, and the new current user is
    // the follower.
    String followed = resetToANewUser().getGuid();

    Await.ok(answer -> currentUser.followUser("a", "facebook", answer));
    assertEquals(1, currentUser.getFollowingCount());
    assertEquals(1, user(followed).getInternalUser().getRelationshipsSummary().getNumberOfFollowers());
    assertEquals(1, user(currentUser.getGuid()).getInternalUser().getRelationshipsSummary().getNumberOfFollowed());

    User user = user(followed);
    Await.ok(answer -> currentUser.unfollowUser(user, answer));
    assertEquals(0, currentUser.getFollowingCount());
    // The test expects unfollowUser to lower the passed User's local count as well, not only the
    // server's.
    assertEquals(0, user.getInternalUser().getRelationshipsSummary().getNumberOfFollowers());
    assertEquals(0, user(followed).getInternalUser().getRelationshipsSummary().getNumberOfFollowers());

    Await.ok(answer -> currentUser.followUser(user, answer));
    assertEquals(1, user(followed).getInternalUser().getRelationshipsSummary().getNumberOfFollowers());
    Await.ok(answer -> currentUser.unfollowUser("a", "facebook", answer));
    assertEquals(0, currentUser.getFollowingCount());
    // The flag is read from the signed-in user's view, so false means the current user no longer
    // follows.
    assertFalse(user(followed).getInternalUser().getRelationshipStatus().isFollowing());
  }

  @Test
  public void pagesFollowersAndFollowing() throws InterruptedException {
    // first is the account from setUp, second follows first, and third follows both.
    Session.Entity first = resetToANewUser();
    String second = currentUser.getGuid();
    User firstUser = user(first.getGuid());
    Await.ok(answer -> currentUser.followUser(firstUser, answer));
    resetToANewUser();
    String third = currentUser.getGuid();
    // Users as the third sees them
    User firstSeen = user(first.getGuid());
    User secondSeen = user(second);
    Await.ok(answer -> currentUser.followUser(firstSeen, answer));
    Await.ok(answer -> currentUser.followUser(secondSeen, answer));

    // Following pages come in follow order: offset 0 with count 1 gives first, and offset 1 gives
    // second.
    assertEquals(List.of(first.getGuid()), guids(Await.ok(answer -> currentUser.getFollowing(0, 1, answer))));
    assertEquals(List.of(second), guids(Await.ok(answer -> currentUser.getFollowing(1, 5, answer))));

    signInAgainAs(first);
    // Seen by first, the followers are second then third; offset 1 with count 1 skips to third,
    // and first follows nobody.
    assertEquals(List.of(second, third), guids(Await.ok(answer -> currentUser.getFollowers(0, 5, answer))));
    assertEquals(List.of(third), guids(Await.ok(answer -> currentUser.getFollowers(1, 1, answer))));
    assertEquals(List.of(), guids(Await.ok(answer -> currentUser.getFollowing(0, 5, answer))));
  }

  @Test
  public void answersWhoFollowsWhom() throws InterruptedException {
    addIdentity("facebook", "a");
    Session.Entity followed = resetToANewUser();
    String follower = currentUser.getGuid();
    Await.ok(answer -> currentUser.followUser("a", "facebook", answer));

    User user = Await.<List<User>>ok(answer -> currentUser.getFollowing(0, 1, answer)).get(0);
    assertTrue(Await.<Boolean>ok(answer -> currentUser.isFollowingUser(user, answer)));
    // The same follow is confirmed by User, by guid and by provider id; the reverse checks below
    // are all false.
    assertTrue(Await.<Boolean>ok(answer -> currentUser.isFollowingUserInternal(followed.getGuid(), answer)));
    assertTrue(Await.<Boolean>ok(answer -> currentUser.isFollowingUserOnProvider("a", "facebook", answer)));
    // isFollowedByUser returns its answer directly, with no callback.
    assertFalse(currentUser.isFollowedByUser(user));
    assertFalse(Await.<Boolean>ok(answer -> currentUser.isFollowedByUserInternal(followed.getGuid(), answer)));
    assertFalse(Await.<Boolean>ok(answer -> currentUser.isFollowedByUserOnProvider("a", "facebook", answer)));
    assertEquals(0, currentUser.getFollowersCount());
    assertEquals(1, currentUser.getFollowingCount());

    signInAgainAs(followed);
    // Signed in as the followed user, the relations reverse: one follower and no one followed.
    assertTrue(Await.<Boolean>ok(answer -> currentUser.isFollowedByUserInternal(follower, answer)));
    assertFalse(Await.<Boolean>ok(answer -> currentUser.isFollowingUserInternal(follower, answer)));
    assertEquals(1, currentUser.getFollowersCount());
    assertEquals(0, currentUser.getFollowingCount());
  }

  @Test
  public void userHelperLooksUpByProviderAndByGuid() throws InterruptedException {
    addIdentity("facebook", "a");
    String guid = currentUser.getGuid();
    assertEquals(guid, Await.<InternalUser>ok(answer -> UserHelper.getInternalUser("a", "facebook", answer)).getGuid());
    assertEquals(guid, Await.<InternalUser>ok(answer -> UserHelper.getInternalUser(guid, answer)).getGuid());
    // An unknown provider id fails with this exact message.
    assertEquals("Could not retrieve user",
        Await.<InternalUser>answer(answer -> UserHelper.getInternalUser("b", "facebook", answer)).error.getMessage());
  }
}
