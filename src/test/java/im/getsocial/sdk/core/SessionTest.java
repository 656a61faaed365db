/*
 * Checks Session against Robolectric's SharedPreferences. Entities put into a session are stored
 * and restored by a fresh instance, and a null guid or clear removes them and tells the registered
 * observers. The push token outlives a restart, and the named lock lets its holder in again but
 * keeps other threads out until it is released. Each test gets a new instance. The observer list
 * is static, so the observer is removed after each test to keep notifications from adding up
 * across tests.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.core.Session.Entity.Type;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.resource.Resource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Read and written directly to check what Session stores, under keys made of the type and a
   * field, such as USER_guid.
   */
  private final SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
  private final List<Object[]> told = new ArrayList<>();
  /**
   * Records each notification as {type, old entity, new entity}, in the order they arrive.
   */
  private final EntityChangedObserver observer = (type, oldEntity, newEntity) -> told.add(new Object[] {type, oldEntity, newEntity});
  private Session session;

  @Before
  public void setUp() {
    session = Session.getNewInstance(context);
    Session.addEntityChangedObserver(observer);
  }

  @After
  public void tearDown() {
    Session.removeOnEntityChangedObserver(observer);
  }

  @Test
  public void keepsEntitiesAndRestoresThemWithoutResource() {
    session.put(Type.APP, "app", "app-secret", new Resource("/apps/app"));
    session.put(Type.USER, "user", "user-secret", new Resource("/users/user"));
    assertTrue(session.isAppInSession());
    assertTrue(session.isUserInSession());
    assertEquals("user", session.get(Type.USER).getGuid());
    assertFalse(session.has(Type.DEVELOPER));

    // A partly stored record counts as absent
    preferences.edit().putString("DEVELOPER_guid", "developer").putString("DEVELOPER_secret", "s").commit();
    Session restored = Session.getNewInstance(context);
    assertFalse(restored.has(Type.DEVELOPER));
    assertTrue(restored.has(Type.USER));
    assertEquals("user-secret", restored.get(Type.USER).getSecret());
    // A restored entity keeps its guid and secret but has no resource, and being in session needs
    // one, so both checks below stay false until the put with a resource.
    assertNull(restored.get(Type.USER).getResource());
    assertFalse(restored.isUserInSession());
    assertFalse(restored.isAppInSession());

    restored.put(Type.USER, "user", "user-secret", new Resource("/users/user"));
    assertTrue(restored.isUserInSession());
  }

  @Test
  public void nullGuidRemovesEntityAndItsKeysAndTellsObservers() {
    session.put(Type.USER, "user", "secret", new Resource("/users/user"));
    Session.Entity old = session.get(Type.USER);
    session.put(Type.USER, null, null, null);

    assertFalse(session.has(Type.USER));
    // Removal also deletes every stored key of the type, so the fresh instance below finds no
    // user.
    assertFalse(preferences.contains("USER_guid") || preferences.contains("USER_secret") || preferences.contains("USER_uri"));
    assertFalse(Session.getNewInstance(context).has(Type.USER));
    // The last notification carries the removed entity as old and null as new.
    assertArrayEquals(new Object[] {Type.USER, old, null}, told.get(told.size() - 1));
  }

  @Test
  public void clearTellsOfEveryEntityAndForgetsStoredKeys() {
    session.put(Type.APP, "app", "app-secret", new Resource("/apps/app"));
    session.put(Type.USER, "user", "user-secret", new Resource("/users/user"));
    session.setPushNotificationsToken("token");
    Session.Entity app = session.get(Type.APP);
    Session.Entity user = session.get(Type.USER);
    // Drops the notifications from the puts above so only clear's are counted.
    told.clear();

    session.clear();

    assertEquals(2, told.size());
    // Clear tells USER before APP, each with null as the new entity, and this order is checked.
    assertArrayEquals(new Object[] {Type.USER, user, null}, told.get(0));
    assertArrayEquals(new Object[] {Type.APP, app, null}, told.get(1));
    assertFalse(session.has(Type.APP) || session.has(Type.USER));
    assertNull(session.getPushNotificationsToken());
    Session restored = Session.getNewInstance(context);
    assertFalse(restored.has(Type.APP) || restored.has(Type.USER));
    // Clear removes the stored push token as well as the one in memory.
    assertNull(restored.getPushNotificationsToken());
  }

  @Test
  public void pushTokenSurvivesRestartAndEmptyTokenClearsOnlyMemory() {
    session.setPushNotificationsToken("token");
    assertEquals("token", Session.getNewInstance(context).getPushNotificationsToken());

    // An empty token makes the getter give null, yet the stored token stays, so the new instance
    // below reads it back.
    Session.getInstance().setPushNotificationsToken("");
    assertNull(Session.getInstance().getPushNotificationsToken());
    assertEquals("token", Session.getNewInstance(context).getPushNotificationsToken());
  }

  @Test
  public void lockHoldsOthersOffLetsHolderInAndAnyThreadReleases() throws InterruptedException {
    // Observers run under put's lock and may read the session
    EntityChangedObserver reader = (type, oldEntity, newEntity) -> session.get(type);
    // If get waited on the lock that put holds while it tells observers, this put would never
    // return.
    Session.addEntityChangedObserver(reader);
    session.put(Type.USER, "user", "secret", new Resource("/users/user"));
    Session.removeOnEntityChangedObserver(reader);

    session.lock("first");
    // The holding thread may lock again, here under a second name, without blocking.
    session.lock("again");
    AtomicBoolean entered = new AtomicBoolean();
    Thread other = new Thread(() -> {
      session.lock("other");
      entered.set(true);
      session.unlock("other");
    });
    other.start();
    // Waits only 200 ms; by then the other thread must still be blocked in lock.
    other.join(200);
    assertFalse(entered.get());

    // Both holds are released from a thread that never took the lock, and the test needs this to
    // let the other thread in, unlike java.util.concurrent's ReentrantLock, which only its owner
    // may unlock.
    Thread releaser = new Thread(() -> {
      session.getLock().unlock("first");
      session.getLock().unlock("again");
    });
    releaser.start();
    // Bounds the wait so that a lock which never opens fails the test instead of hanging it.
    other.join(5000);
    assertTrue(entered.get());
  }
}
