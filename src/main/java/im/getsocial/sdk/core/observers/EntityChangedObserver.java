/*
 * Listener through which Session reports each entity that is put or removed, with the entity
 * before and after.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Session;

/**
 * Told by {@link Session} of every entity that is put or removed.
 */
public interface EntityChangedObserver {

  void callOnEntityChanged(Session.Entity.Type type, Session.Entity oldEntity, Session.Entity newEntity);
}
