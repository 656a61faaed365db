/*
 * Holds the process-wide session: at most one APP, USER and DEVELOPER entity, each made of a guid,
 * secret and URI plus an optional loaded resource. These are mirrored in the private "Session"
 * SharedPreferences so they survive restarts. The singleton must first be created with a Context,
 * and the no-argument getInstance throws until then. Reads and writes of the entity table go
 * through a TransferableLock, and put and clear notify every registered EntityChangedObserver of
 * the old and new entity while that lock is held.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.TransferableLock;

import java.util.ArrayList;
import java.util.List;

public class Session {

  private static final String LOG_TAG = "Session";

  private static final String GUID_SUFFIX = "_guid";
  private static final String SECRET_SUFFIX = "_secret";
  private static final String URI_SUFFIX = "_uri";
  private static final String PUSH_NOTIFICATIONS_TOKEN_KEY = "pn_token_key";

  // Singleton
  private static volatile Session singleton;

  /**
   * Double-checked creation guarded by the GetSocial class monitor; the field is volatile so other
   * threads see a fully built instance. Once the singleton exists, the Context passed to later
   * calls is ignored.
   */
  public static Session getInstance(Context context) {
    if (singleton == null) {
      synchronized (GetSocial.class) {
        if (singleton == null) {
          singleton = new Session(context);
        }
      }
    }
    return singleton;
  }

  /**
   * Never creates the session: if neither getInstance(Context) nor getNewInstance has run yet, it
   * throws NullPointerException.
   */
  public static Session getInstance() {
    if (singleton == null) {
      synchronized (GetSocial.class) {
        if (singleton == null) throw new NullPointerException();
      }
    }
    return singleton;
  }

  // New session will totally replace the old one
  public static Session getNewInstance(Context context) {
    // Code that already holds the old instance keeps using it; only lookups made afterwards see
    // the new one, which is built by re-reading SharedPreferences.
    synchronized(GetSocial.class) {
      singleton = new Session(context);
    }
    return singleton;
  }


  // Entity observers
  private static List<EntityChangedObserver> observers = new ArrayList<>();

  /**
   * The observer list is static, so observers outlive getNewInstance replacements; the list itself
   * is the monitor for add, remove and notification.
   */
  public static void addEntityChangedObserver(EntityChangedObserver observer) {
    synchronized (observers) {
      observers.add(observer);
    }
  }

  public static void removeOnEntityChangedObserver(EntityChangedObserver observer) {
    synchronized (observers) {
      observers.remove(observer);
    }
  }


  // Instance members
  private TransferableLock transferableLock;
  private SharedPreferences sharedPreferences;
  private SparseArray<Entity> entities;

  private String pushNotificationToken;




  /**
   * Restores each entity type whose guid, secret and uri keys are all stored. Restored entities
   * have no resource, so isAppInSession and isUserInSession stay false for them until a put
   * supplies one.
   */
  private Session(Context context) {
    transferableLock = new TransferableLock();
    entities = new SparseArray<>();

    // Insure shared preferences is set before getEntityFromSharedPreferences
    this.sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);

    for (Entity.Type entityType : Entity.Type.values()) {
      Entity entity = getEntityFromSharedPreferences(entityType);
      if (entity != null) {
        entities.put(entityType.ordinal(), entity);
      }
    }

    pushNotificationToken = sharedPreferences.getString(PUSH_NOTIFICATIONS_TOKEN_KEY, null);
  }

  public String getPushNotificationsToken() {
    return pushNotificationToken;
  }

  /**
   * A non-empty token is persisted and cached; null or empty clears only the cached value and
   * leaves any stored token in preferences.
   */
  public void setPushNotificationsToken(String token) {
    if (!TextUtils.isEmpty(token)) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(PUSH_NOTIFICATIONS_TOKEN_KEY, token);
      editor.apply();

      pushNotificationToken = token;
    } else {
      pushNotificationToken = null;
    }
  }


  /**
   * Takes the lock that has, get, put and clear also use, passing the caller's tag through to
   * TransferableLock.
   */
  public void lock(String tag) {
    transferableLock.lock(tag);
  }

  public void unlock(String tag) {
    transferableLock.unlock(tag);
  }

  public TransferableLock getLock() {
    return transferableLock;
  }

  /**
   * Partial records count as absent: if any of the three keys is missing, null is returned and
   * that type is not loaded.
   */
  private Entity getEntityFromSharedPreferences(Entity.Type entityType) {

    final String guid = sharedPreferences.getString(entityType.name() + GUID_SUFFIX, null);
    final String secret = sharedPreferences.getString(entityType.name() + SECRET_SUFFIX, null);
    final String uri = sharedPreferences.getString(entityType.name() + URI_SUFFIX, null);

    if (guid != null && secret != null && uri != null) {
      return new Entity(entityType, guid, secret, uri);
    }
    return null;
  }


  public boolean has(Entity.Type entityType) {
    // Lock
    transferableLock.lock("has");

    boolean result = entities.get(entityType.ordinal()) != null;

    // Unlock
    transferableLock.unlock("has");

    return result;
  }


  /**
   * The app counts as in session only with a non-empty guid and a loaded resource; the user check
   * below also needs a non-empty secret.
   */
  public boolean isAppInSession() {
    Entity entity = get(Entity.Type.APP);
    return entity != null && !Utilities.isStringNullOrEmpty(entity.getGuid()) && entity.getResource() != null;
  }

  public boolean isUserInSession() {
    Entity entity = get(Entity.Type.USER);
    return entity != null && !Utilities.isStringNullOrEmpty(entity.getGuid()) && !Utilities.isStringNullOrEmpty(entity.getSecret()) && entity.getResource() != null;
  }


  public Entity get(Entity.Type entityType) {
    // Lock
    transferableLock.lock("get");

    Entity entity = entities.get(entityType.ordinal());

    // Unlock
    transferableLock.unlock("get");

    return entity;
  }

  /**
   * A non-null guid stores a new Entity and writes its three keys, and resource must then be
   * non-null because its URI is read. A null guid deletes the keys and stores null under the type,
   * which has and get then report as absent. commit writes synchronously, so the values are stored
   * before observers run.
   */
  public void put(Entity.Type entityType, String guid, String secret, Resource resource) {
    // Lock
    transferableLock.lock("put");

    Log.d(LOG_TAG, "Putting entity with type %s: %s", entityType.name(), guid);

    // Entities store
    Entity oldEntity = entities.get(entityType.ordinal());


    Entity newEntity = null;
    SharedPreferences.Editor editor = sharedPreferences.edit();

    if (guid != null) {
      newEntity = new Entity(entityType, guid, secret, resource);

      editor.putString(entityType.name() + GUID_SUFFIX, guid);
      editor.putString(entityType.name() + SECRET_SUFFIX, secret);
      editor.putString(entityType.name() + URI_SUFFIX, resource.getUri());

    } else {
      editor.remove(entityType.name() + GUID_SUFFIX);
      editor.remove(entityType.name() + SECRET_SUFFIX);
      editor.remove(entityType.name() + URI_SUFFIX);
    }

    editor.commit();
    entities.put(entityType.ordinal(), newEntity);

    // Observers
    synchronized (observers) {
      for (EntityChangedObserver entityChangedObserver : observers) {
        entityChangedObserver.callOnEntityChanged(entityType, oldEntity, newEntity);
      }
    }

    // Unlock
    transferableLock.unlock("put");
  }


  /**
   * Removes entities from the end backwards so that removeAt does not shift indexes still to be
   * visited. Observers are notified with a null new entity for each removed one.
   */
  public void clear() {
    // Lock
    transferableLock.lock("clear");

    for (int i = entities.size() - 1; i >= 0; i--) {
      Entity entity = entities.valueAt(i);
      entities.removeAt(i);

      if (entity != null) {
        synchronized (observers) {
          for (EntityChangedObserver entityChangedObserver : observers) {
            entityChangedObserver.callOnEntityChanged(entity.getType(), entity, null);
          }
        }
      }
    }
    entities.clear();

    // Clears shared preferences
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Removing the guid and secret is enough for the constructor to skip each type later, since it
    // needs all three keys; the push token is dropped as well, and apply writes the changes
    // asynchronously.
    for (Entity.Type entityType : Entity.Type.values()) {
      editor.remove(entityType.name() + GUID_SUFFIX);
      editor.remove(entityType.name() + SECRET_SUFFIX);
    }
    editor.remove(PUSH_NOTIFICATIONS_TOKEN_KEY);

    pushNotificationToken = null;

    editor.apply();


    // Unlock
    transferableLock.unlock("clear");
  }


  // Inner Entity class

  public static class Entity {

    /**
     * Each type's ordinal is its key in the in-memory SparseArray, while preference keys use the
     * type name.
     */
    public enum Type {
      APP,
      USER,
      DEVELOPER
    }

    private String guid;
    private String secret;
    private Type type;
    private String uri;// set even when resource is null
    /**
     * Null for entities restored from preferences; set when an entity is created through put.
     */
    private Resource resource;

    private Entity(Type type, String guid, String secret, String entityUri) {
      this.type = type;
      this.guid = guid;
      this.secret = secret;
      this.uri = entityUri;
    }

    /**
     * Takes its URI from the resource, so resource must not be null here.
     */
    private Entity(Type type, String guid, String secret, Resource resource) {
      this(type, guid, secret, resource.getUri());
      this.resource = resource;
    }

    public Type getType() {
      return type;
    }

    public String getGuid() {
      return guid;
    }

    public String getSecret() {
      return secret;
    }

    private String getUri() {
      return uri;
    }

    public Resource getResource() {
      return resource;
    }

    private void setResource(Resource resource) {
      this.resource = resource;
    }

    @Override
    public String toString() {
      return guid;
    }

  }

}
