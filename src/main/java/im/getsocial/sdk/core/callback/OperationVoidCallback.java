/*
 * Callback for operations that succeed without a value, or fail; GetSocial.init takes one.
 */
package im.getsocial.sdk.core.callback;

public interface OperationVoidCallback {

  void onSuccess();

  void onFailure(Exception exception);
}
