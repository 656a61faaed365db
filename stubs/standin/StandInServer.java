/*
 * Stand-in for the SDK's server, which can't be had here. A WAMP v2 router over WebSocket on
 * 127.0.0.1 that serves one app key and keeps its users in memory; every answer is worked out from
 * that state.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class StandInServer extends WebSocketServer {

  public static class Account {
    public final String guid = UUID.randomUUID().toString();
    public final String secret = UUID.randomUUID().toString();
    public final Map<String, String> identities = new LinkedHashMap<>();
    public String displayName;
    public String avatar;
  }

  private static class Refusal extends Exception {
    final int code;

    Refusal(String message, int code) {
      super(message);
      this.code = code;
    }
  }

  private final String appKey;
  private final String appGuid = UUID.randomUUID().toString();
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  // Each follow as {follower, followed}, in the order they were made
  private final List<String[]> follows = new ArrayList<>();
  private final CountDownLatch started = new CountDownLatch(1);

  private StandInServer(String appKey) {
    super(new InetSocketAddress("127.0.0.1", 0));
    this.appKey = appKey;
  }

  /** Starts on a free port of 127.0.0.1 and returns once it listens. */
  public static StandInServer start(String appKey) throws InterruptedException {
    StandInServer server = new StandInServer(appKey);
    server.setReuseAddr(true);
    // Java-WebSocket's server can lose the demand to write a reply that races its selector thread;
    // the ping it sends each second makes it write what is still queued.
    server.setConnectionLostTimeout(1);
    server.start();
    server.started.await();
    return server;
  }

  public String getUrl() {
    return "ws://127.0.0.1:" + getPort();
  }

  public synchronized Account getAccount(String guid) {
    return accounts.get(guid);
  }

  @Override
  public void onStart() {
    started.countDown();
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    started.countDown();
  }

  @Override
  public synchronized void onMessage(WebSocket conn, String text) {
    try {
      JSONArray message = new JSONArray(text);
      switch (message.getInt(0)) {
        case 1: // HELLO
          if (appKey.equals(message.getString(1))) {
            // Answers HELLO with a WELCOME whose details are empty, while a WAMP router announces
            // its roles there.
            conn.send(new JSONArray().put(2).put(conn.hashCode()).put(new JSONObject()).toString());
          } else {
            conn.send(new JSONArray().put(3).put(new JSONObject()).put("wamp.error.no_such_realm").toString());
            conn.close();
          }
          break;
        case 48: // CALL
          long request = message.getLong(1);
          try {
            JSONObject result = call(conn, message.getString(3), message.getJSONObject(5));
            conn.send(new JSONArray().put(50).put(request).put(new JSONObject()).put(new JSONArray()).put(result).toString());
          } catch (Exception e) {
            int code = e instanceof Refusal ? ((Refusal) e).code : 500;
            conn.send(new JSONArray().put(8).put(48).put(request).put(new JSONObject()).put("error")
                .put(new JSONArray().put(String.valueOf(e.getMessage()))).put(new JSONObject().put("code", code)).toString());
          }
          break;
        // Every other message type, GOODBYE included, only closes the connection; a WAMP router
        // first answers GOODBYE with a GOODBYE of its own.
        default: // GOODBYE
          conn.close();
      }
    } catch (JSONException e) {
      conn.close();
    }
  }

  private JSONObject call(WebSocket conn, String procedure, JSONObject arguments) throws Exception {
    Account caller = conn.getAttachment();
    switch (procedure) {
      case "authenticate":
        return authenticate(conn, arguments);
      case "identity.add":
        return addIdentity(caller, arguments.getString("provider"), arguments.getJSONObject("payload"));
      case "identity.remove":
        if (caller.identities.remove(arguments.getString("provider")) == null) {
          throw new Refusal("No identity of that provider", 404);
        }
        return new JSONObject();
      case "users.guid":
        for (Account account : accounts.values()) {
          if (arguments.getString("id").equals(account.identities.get(arguments.getString("provider")))) {
            return new JSONObject().put("guid", account.guid);
          }
        }
        throw new Refusal("No such user", 404);
      case "users.get":
        return new JSONObject().put("user", record(account(arguments.getString("guid")), caller));
      case "follow.toggle":
        Account followed = account(arguments.getString("entity"));
        removeFollow(caller, followed);
        if (!arguments.getBoolean("is_followed")) {
          follows.add(new String[] {caller.guid, followed.guid});
        }
        return new JSONObject();
      case "users.list":
        boolean following = arguments.getString("list").equals("FOLLOWING");
        List<String> guids = related(account(arguments.getString("guid")).guid, following);
        int from = Math.min(arguments.getInt("offset"), guids.size());
        int to = Math.min(from + arguments.getInt("count"), guids.size());
        JSONArray entities = new JSONArray();
        for (String guid : guids.subList(from, to)) {
          entities.put(record(accounts.get(guid), caller));
        }
        return new JSONObject().put("entities", entities);
      default:
        throw new Refusal("No such procedure: " + procedure, 404);
    }
  }

  // A known guid signs in again with its secret; none signs in a new user
  private JSONObject authenticate(WebSocket conn, JSONObject arguments) throws Exception {
    Account account;
    if (arguments.has("guid")) {
      account = account(arguments.getString("guid"));
      if (!account.secret.equals(arguments.getString("secret"))) {
        throw new Refusal("Wrong secret", 401);
      }
    } else {
      account = new Account();
      accounts.put(account.guid, account);
    }
    conn.setAttachment(account);
    JSONObject app = new JSONObject().put("guid", appGuid).put("uri", "/apps/" + appGuid);
    return new JSONObject().put("app", app).put("user", record(account, account).put("secret", account.secret));
  }

  private JSONObject addIdentity(Account caller, String provider, JSONObject payload) throws Exception {
    if (provider.equals("user_info")) {
      if (!caller.secret.equals(payload.optString("token"))) {
        throw new Refusal("Wrong token", 401);
      }
      caller.displayName = payload.optString("display_name", caller.displayName);
      caller.avatar = payload.optString("avatar", caller.avatar);
      return new JSONObject();
    }
    String id = payload.getString("id");
    for (Account account : accounts.values()) {
      if (account != caller && id.equals(account.identities.get(provider))) {
        throw new Refusal("Identity belongs to another user", 409);
      }
    }
    String result = id.equals(caller.identities.put(provider, id)) ? "IDENTITY_ALREADY_ADDED" : "IDENTITY_ADDED";
    return new JSONObject().put("result", result);
  }

  private Account account(String guid) throws Refusal {
    Account account = accounts.get(guid);
    if (account == null) {
      throw new Refusal("No such user", 404);
    }
    return account;
  }

  private void removeFollow(Account follower, Account followed) {
    Iterator<String[]> iterator = follows.iterator();
    while (iterator.hasNext()) {
      String[] follow = iterator.next();
      if (follow[0].equals(follower.guid) && follow[1].equals(followed.guid)) {
        iterator.remove();
      }
    }
  }

  // Whom guid follows, or who follow guid
  private List<String> related(String guid, boolean following) {
    List<String> guids = new ArrayList<>();
    for (String[] follow : follows) {
      if (follow[following ? 0 : 1].equals(guid)) {
        guids.add(follow[following ? 1 : 0]);
      }
    }
    return guids;
  }

  // The user's record as the viewer sees him
  private JSONObject record(Account account, Account viewer) throws JSONException {
    return new JSONObject()
        .put("guid", account.guid)
        .put("uri", "/users/" + account.guid)
        .put("is_following", related(viewer.guid, true).contains(account.guid))
        .put("is_follower", related(account.guid, true).contains(viewer.guid))
        .put("followers", related(account.guid, false).size())
        .put("following", related(account.guid, true).size());
  }
}
