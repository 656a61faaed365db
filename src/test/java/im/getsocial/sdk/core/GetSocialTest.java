/*
 * Drives GetSocial's init and the current user's reset against a StandInServer on the loopback
 * address, through the real WAMP client and Session. Each test starts a server and a fresh
 * Session. tearDown drops the client's connection before stopping the server, because GSWAMPClient
 * is a singleton that every test shares.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GetSocialTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private StandInServer server;

  @Before
  public void setUp() throws InterruptedException {
    server = StandInServer.start("app-key");
    Session.getNewInstance(context);
  }

  @After
  public void tearDown() throws InterruptedException {
    GSWAMPClient.getInstance().disconnect();
    server.stop();
  }

  /**
   * Turns init's callback into an Await; a failure, if any, is read from its error field, as
   * wrongAppKeyFails does.
   */
  private Await<Object> init(String appKey) throws InterruptedException {
    return Await.answer(answer -> GetSocial.getInstance().init(context, appKey, server.getUrl(), answer));
  }

  @Test
  public void initSignsInAndSignsTheStoredUserInAgain() throws InterruptedException {
    init("app-key");
    assertTrue(Session.getInstance().isAppInSession());
    assertTrue(Session.getInstance().isUserInSession());
    String guid = GetSocial.getInstance().getCurrentUser().getGuid();
    // The server keeps an account for every user it signs in, so a non-null account shows that
    // this guid came from this server.
    assertNotNull(server.getAccount(guid));

    // A restart
    GSWAMPClient.getInstance().disconnect();
    Session.getNewInstance(context);
    // The new Session reloads the stored user, so this init signs in with that guid and secret
    // instead of making a new account.
    init("app-key");
    assertTrue(Session.getInstance().isUserInSession());
    assertEquals(guid, GetSocial.getInstance().getCurrentUser().getGuid());
  }

  @Test
  public void wrongAppKeyFails() throws InterruptedException {
    // The server aborts and closes on a HELLO with an unknown key, so init fails and no user is
    // stored.
    assertNotNull(init("wrong-key").error);
    assertFalse(Session.getInstance().has(Session.Entity.Type.USER));
  }

  @Test
  public void resetSignsInANewUserAndNeedsTheConnection() throws InterruptedException {
    init("app-key");
    CurrentUser currentUser = GetSocial.getInstance().getCurrentUser();
    String first = currentUser.getGuid();
    Await.ok(currentUser::reset);
    assertNotEquals(first, currentUser.getGuid());
    assertNotNull(server.getAccount(currentUser.getGuid()));

    GSWAMPClient.getInstance().disconnect();
    // The message is compared exactly, so changing its wording breaks this test.
    assertEquals("Cannot reset user if not currently connected", Await.answer(currentUser::reset).error.getMessage());
  }
}
