/*
 * Entry point that ties the session, the WAMP client and the first sign-in together, so init has
 * to run before anything else. It gives the server URL and app key to GSWAMPClient, then sends an
 * AuthenticateWAMP, whose own send opens the connection. The callback hears the sign-in's outcome
 * on the main thread.
 */
package im.getsocial.sdk.core;

import android.content.Context;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;

/**
 * The SDK's start: creates the session, connects to the server at the given URL with the app key
 * and signs in.
 */
public class GetSocial {

  /**
   * volatile lets the double-checked creation in getInstance publish a fully built instance to
   * other threads.
   */
  private static volatile GetSocial singleton;

  public static GetSocial getInstance() {
    if (singleton == null) {
      synchronized (GetSocial.class) {
        if (singleton == null) {
          singleton = new GetSocial();
        }
      }
    }
    return singleton;
  }

  private CurrentUser currentUser;

  public void init(Context context, String appKey, String serverUrl, final OperationVoidCallback callback) {
    // Called with the context before the sign-in reads the session without one.
    Session.getInstance(context);
    currentUser = new CurrentUser(null);
    GSWAMPClient.getInstance().setServer(serverUrl, appKey);

    AuthenticateWAMP operation = new AuthenticateWAMP();
    operation.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operationBase) {
        callback.onSuccess();
      }

      @Override
      protected void onFailure(OperationBase operationBase) {
        // Failures raised by the client itself, such as a closed connection, carry code 0.
        callback.onFailure(new GetSocialApiException(operationBase.getErrorMessage(), operationBase.getErrorCode()));
      }
    });
    OperationHandler.getInstance().sendOperation(operation);
  }

  public CurrentUser getCurrentUser() {
    return currentUser;
  }
}
