/*
 * Singleton for running operations. sendOperation relies on the operation's own send, while
 * execute first makes sure the client is signed in, sending the operation only after a fresh
 * AuthenticateWAMP succeeds when it isn't.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;

public class OperationHandler {

  private static volatile OperationHandler singleton;

  public static OperationHandler getInstance() {
    if (singleton == null) {
      synchronized (OperationHandler.class) {
        if (singleton == null) {
          singleton = new OperationHandler();
        }
      }
    }
    return singleton;
  }

  /**
   * Sends at once, whether or not the client is connected.
   */
  public void sendOperation(OperationBase operation) {
    // An unconnected client fails ordinary operations with "Not connected" and code 0;
    // AuthenticateWAMP connects by itself.
    operation.send();
  }

  /**
   * Signs in first when the client isn't connected; the operation fails when signing in fails.
   */
  public void execute(final OperationBase operation) {
    if (GSWAMPClient.getInstance().isConnected()) {
      sendOperation(operation);
      return;
    }
    final AuthenticateWAMP authenticate = new AuthenticateWAMP();
    // false: the chained send runs on the thread that finished signing in, without being posted to
    // the main Looper.
    authenticate.setObserver(new OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase authenticated) {
        sendOperation(operation);
      }

      @Override
      protected void onFailure(OperationBase authenticated) {
        // The operation fails with the sign-in's message and code, so its own observer hears of
        // the failure.
        operation.onError(authenticate.getErrorMessage(), authenticate.getErrorCode());
      }
    });
    sendOperation(authenticate);
  }
}
