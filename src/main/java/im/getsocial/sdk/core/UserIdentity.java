/*
 * Pairs a provider name with the payload that proves the identity; instances come only from
 * create, since the constructor is private.
 */
package im.getsocial.sdk.core;

import java.util.Map;

/**
 * An identity of the user at a provider, with the payload that proves it.
 */
public class UserIdentity {

  private final String provider;
  private final Map<String, String> payload;

  private UserIdentity(String provider, Map<String, String> payload) {
    this.provider = provider;
    // The map is kept as given and not copied, so later changes by the caller show through
    // getPayload.
    this.payload = payload;
  }

  public static UserIdentity create(String provider, Map<String, String> payload) {
    return new UserIdentity(provider, payload);
  }

  public String getProvider() {
    return provider;
  }

  public Map<String, String> getPayload() {
    return payload;
  }
}
