/*
 * Keeps one WebSocket connection to the server and runs remote procedure calls over it. setServer
 * must come before connect; connect opens the socket, onOpen sends HELLO, and the server's WELCOME
 * marks the connection usable and answers the connect callback. call numbers each request,
 * remembers its OperationBase and sends CALL; onMessage routes RESULT or ERROR back to that
 * operation by request id, and onClose fails every call still waiting.
 */
package im.getsocial.sdk.core.communication.wamp;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WAMP v2 client over WebSocket, with JSON messages: HELLO, WELCOME, ABORT, GOODBYE, CALL, RESULT
 * and ERROR. The realm is the app key.
 */
public class GSWAMPClient {

  private static final String LOG_TAG = "GSWAMPClient";

  private static final int HELLO = 1;
  private static final int WELCOME = 2;
  private static final int ABORT = 3;
  private static final int GOODBYE = 6;
  private static final int ERROR = 8;
  private static final int CALL = 48;
  private static final int RESULT = 50;

  private static volatile GSWAMPClient singleton;

  public static GSWAMPClient getInstance() {
    if (singleton == null) {
      synchronized (GSWAMPClient.class) {
        if (singleton == null) {
          singleton = new GSWAMPClient();
        }
      }
    }
    return singleton;
  }

  // Kept so that a later sign-in can connect again
  private String serverUrl;
  private String appKey;

  /**
   * Replaced by each connect and cleared by disconnect; readers copy it into a local first, so a
   * concurrent change can't swap it between the null check and the use.
   */
  private volatile Connection connection;

  public void setServer(String serverUrl, String appKey) {
    this.serverUrl = serverUrl;
    this.appKey = appKey;
  }

  /**
   * True from WELCOME until the connection closes.
   */
  public boolean isConnected() {
    Connection current = connection;
    return current != null && current.welcomed;
  }

  /**
   * The callback succeeds on WELCOME and fails on ABORT or when the connection closes before.
   */
  public void connect(OperationVoidCallback callback) {
    // The WebSocketClient connects on its own thread, so this returns before the outcome; the
    // callback is answered later from that thread.
    connection = new Connection(URI.create(serverUrl), callback);
    connection.connect();
  }

  public void disconnect() {
    Connection current = connection;
    // Cleared before closing, so isConnected turns false at once and new calls fail with "Not
    // connected" instead of reaching the closing socket.
    connection = null;
    if (current != null) {
      if (current.isOpen()) {
        // GOODBYE goes out only while the socket is open; the old connection's onClose then fails
        // any calls it still holds.
        current.send(new JSONArray().put(GOODBYE).put(new JSONObject()).put("wamp.close.close_realm").toString());
      }
      current.close();
    }
  }

  public void call(OperationBase operation, String procedure, JSONObject arguments) {
    Connection current = connection;
    if (current == null || !current.welcomed) {
      operation.onError("Not connected", 0);
      return;
    }
    long request;
    synchronized (current.calls) {
      // Ids start at 1 on each connection: the first call after a connect gets 1 and the next gets
      // 2. The id is taken and the call registered under one lock, so two threads can't share an
      // id, and registering before CALL is sent lets a fast RESULT find the operation.
      request = ++current.lastRequest;
      current.calls.put(request, operation);
    }
    // CALL layout: type, request id, empty options, procedure, empty positional arguments, then
    // the arguments as keyword arguments.
    current.send(new JSONArray().put(CALL).put(request).put(new JSONObject()).put(procedure)
        .put(new JSONArray()).put(arguments).toString());
  }

  private class Connection extends WebSocketClient {

    // Calls still waiting for their RESULT or ERROR, by request id
    private final Map<Long, OperationBase> calls = new HashMap<>();
    private long lastRequest;
    /**
     * Set on WELCOME and cleared on close; call and isConnected read it from other threads.
     */
    private volatile boolean welcomed;
    private OperationVoidCallback callback;

    private Connection(URI serverUri, OperationVoidCallback callback) {
      super(serverUri);
      this.callback = callback;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
      // HELLO carries the app key as the realm, followed by empty details.
      send(new JSONArray().put(HELLO).put(appKey).put(new JSONObject()).toString());
    }

    @Override
    public void onMessage(String text) {
      try {
        JSONArray message = new JSONArray(text);
        switch (message.getInt(0)) {
          case WELCOME:
            welcomed = true;
            answer(null);
            break;
          case ABORT:
            answer(new Exception(message.getString(2)));
            close();
            break;
          case RESULT:
            // RESULT: index 1 is the request id and index 4 the keyword result that the operation
            // reads; a RESULT for an unknown or already answered id is dropped.
            OperationBase operation = takeCall(message.getLong(1));
            if (operation != null) {
              operation.onResult(message.getJSONObject(4));
            }
            break;
          case ERROR:
            // ERROR: index 2 is the request id, the first entry at index 5 is the message, and the
            // details at index 6 give the code, 0 when absent.
            OperationBase failed = takeCall(message.getLong(2));
            if (failed != null) {
              failed.onError(message.getJSONArray(5).getString(0), message.getJSONObject(6).optInt("code"));
            }
            break;
          default:
            Log.d(LOG_TAG, "Ignored: %s", text);
        }
      } catch (JSONException e) {
        Log.d(LOG_TAG, "Unreadable message %s: %s", text, e);
      }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      welcomed = false;
      // Fails the connect callback only when neither WELCOME nor ABORT has answered it yet; after
      // WELCOME the callback is null and nothing happens.
      answer(new Exception("Connection closed: " + reason));
      List<OperationBase> waiting;
      synchronized (calls) {
        // Copied and cleared under the lock, then failed outside it, so observers don't run while
        // calls is held.
        waiting = new ArrayList<>(calls.values());
        calls.clear();
      }
      for (OperationBase operation : waiting) {
        operation.onError("Connection closed", 0);
      }
    }

    @Override
    public void onError(Exception e) {
      // Only logged here; waiting calls are failed in onClose.
      Log.d(LOG_TAG, "Connection error: %s", e);
    }

    private OperationBase takeCall(long request) {
      synchronized (calls) {
        return calls.remove(request);
      }
    }

    // The connect callback hears only the first outcome
    private void answer(Exception failure) {
      OperationVoidCallback answered;
      // The calls lock also guards the callback swap, so WELCOME, ABORT and close answer it once
      // between them.
      synchronized (calls) {
        answered = callback;
        callback = null;
      }
      if (answered == null) {
        return;
      }
      if (failure == null) {
        answered.onSuccess();
      } else {
        answered.onFailure(failure);
      }
    }
  }
}
