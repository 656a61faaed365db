/*
 * Base for objects the server holds; keeps only the uri given at construction.
 */
package im.getsocial.sdk.core.resource;

/**
 * Something the server holds, known by its uri.
 */
public class Resource {

  private final String uri;

  public Resource(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
