/*
 * Template for one remote call: send asks the subclass for its procedure and arguments and hands
 * them to GSWAMPClient, which later calls onResult or onError. Either path ends by telling the
 * observer once, of success or of failure.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote call. Each operation names its procedure and arguments and reads the result into its
 * own fields; then its observer is told.
 */
public abstract class OperationBase {

  private OperationObserver observer;
  private String errorMessage;
  private int errorCode;

  public void setObserver(OperationObserver observer) {
    this.observer = observer;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  protected abstract String getProcedure();

  protected abstract JSONObject getArguments() throws JSONException;

  protected abstract void readResult(JSONObject result) throws JSONException;

  public void send() {
    try {
      GSWAMPClient.getInstance().call(this, getProcedure(), getArguments());
    } catch (JSONException e) {
      // Arguments that can't be built never reach the client; the failure is reported with code 0.
      onError(e.getMessage(), 0);
    }
  }

  public void onResult(JSONObject result) {
    try {
      readResult(result);
    } catch (JSONException e) {
      // A result that can't be read counts as a failure, so the observer hears failure, not
      // success.
      onError(e.getMessage(), 0);
      return;
    }
    if (observer != null) {
      observer.operationFinished(this, true);
    }
  }

  public void onError(String message, int code) {
    // The error fields are set before the observer runs, so onFailure can read them; without an
    // observer they are still recorded.
    errorMessage = message;
    errorCode = code;
    if (observer != null) {
      observer.operationFinished(this, false);
    }
  }
}
