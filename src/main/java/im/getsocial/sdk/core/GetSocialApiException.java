/*
 * Exception that carries the error code the server returned with its message; GetSocial.init
 * builds it from a failed operation's fields.
 */
package im.getsocial.sdk.core;

/**
 * An error that the server answered, with its message and code.
 */
public class GetSocialApiException extends Exception {

  private final int errorCode;

  public GetSocialApiException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
