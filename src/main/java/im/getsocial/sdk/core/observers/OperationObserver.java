/*
 * Base for reacting to a finished OperationBase; subclasses implement the two outcome hooks and
 * read results or error fields from the operation passed in.
 */
package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Told when an operation has finished: on the main Looper when created with true, otherwise on the
 * thread that finished the operation.
 */
public abstract class OperationObserver {

  private final boolean onMainThread;

  public OperationObserver(boolean onMainThread) {
    this.onMainThread = onMainThread;
  }

  protected abstract void onSuccess(OperationBase operation);

  protected abstract void onFailure(OperationBase operation);

  public void operationFinished(final OperationBase operation, final boolean succeeded) {
    Runnable notification = new Runnable() {
      @Override
      public void run() {
        if (succeeded) {
          onSuccess(operation);
        } else {
          onFailure(operation);
        }
      }
    };
    if (onMainThread) {
      // Once posted, the hooks run only after operationFinished has returned and the main Looper
      // handles the message; the tests idle it through Await.
      new Handler(Looper.getMainLooper()).post(notification);
    } else {
      notification.run();
    }
  }
}
