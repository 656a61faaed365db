/*
 * Callback for operations that produce a value of type T, or fail.
 */
package im.getsocial.sdk.core.callback;

public interface OperationCallback<T> {

  void onSuccess(T result);

  void onFailure(Exception exception);
}
