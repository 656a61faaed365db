/*
 * Walks through the public API in one run: signs in, sets profile fields and adds an identity,
 * then resets to a new user who follows the first user through that identity, lists and checks the
 * follow, and unfollows. Each step's outcome is printed, and a failed step doesn't stop the run
 * because Await.answer returns failures instead of throwing.
 */
package example;

import android.content.Context;

import im.getsocial.sdk.core.Await;
import im.getsocial.sdk.core.CurrentUser;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The library's example: an app's part, against the server's stand-in on loopback, with Robolectric
 * as the Android host. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws InterruptedException {
    StandInServer server = StandInServer.start("example-app-key");
    Context context = RuntimeEnvironment.getApplication();

    print("sign in", Await.answer(answer -> GetSocial.getInstance().init(context, "example-app-key", server.getUrl(), answer)));
    CurrentUser user = GetSocial.getInstance().getCurrentUser();
    // The first user's guid is kept, since after reset getGuid names a new user.
    String ann = user.getGuid();
    System.out.println("signed in as " + ann);
    print("set display name", Await.answer(answer -> user.setDisplayName("Ann", answer)));
    print("set avatar", Await.answer(answer -> user.setAvatarUrl("https://example.com/ann.png", answer)));
    UserIdentity identity = UserIdentity.create("facebook", Map.of("id", "ann"));
    print("add identity facebook/ann", Await.answer(answer -> user.addUserIdentity(identity, answer)));

    print("reset", Await.answer(user::reset));
    System.out.println("signed in as " + user.getGuid());
    // Follows the first user through the facebook identity added above.
    print("follow facebook/ann", Await.answer(answer -> user.followUser("ann", "facebook", answer)));
    Await<List<User>> following = Await.answer(answer -> user.getFollowing(0, 10, answer));
    List<String> guids = new ArrayList<>();
    for (User followed : following.value) {
      guids.add(followed.getGuid());
    }
    System.out.println("following " + guids + ", following count " + user.getFollowingCount());
    print("follows " + ann, Await.<Boolean>answer(answer -> user.isFollowingUserInternal(ann, answer)));
    print("unfollow facebook/ann", Await.answer(answer -> user.unfollowUser("ann", "facebook", answer)));
    System.out.println("following count " + user.getFollowingCount());

    // Disconnecting sends GOODBYE while the socket is still open, before the server is stopped.
    GSWAMPClient.getInstance().disconnect();
    server.stop();
  }

  private static void print(String step, Await<?> answer) {
    // Prints the identity result if there is one, else the callback value, else "done" for void
    // steps.
    Object result = answer.result != null ? answer.result : answer.value != null ? answer.value : "done";
    System.out.println(step + ": " + (answer.error != null ? "failed, " + answer.error : result));
  }
}
