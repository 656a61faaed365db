/*
 * While the client has no welcomed connection, the exception is wrapped and kept as the cause;
 * otherwise it is returned unchanged.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

public class CommunicationExceptionUtil {

    /**
     * When the client is not connected, the lost connection is the likely cause of the failure.
     */
    public static Exception guessException(Exception exception) {
        if (!GSWAMPClient.getInstance().isConnected()) {
            return new Exception("Not connected to the server", exception);
        }
        return exception;
    }
}
