/*
 * Looks up a user from an external identity in two chained server operations: GetGuid turns the
 * identity id and provider into a guid, then the guid overload sends GetUser and hands the
 * resulting user to the callback. A failure at either stage reaches the callback as the same
 * generic Exception, so callers cannot tell which step failed.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public abstract class UserHelper {

    public static void getInternalUser(String identityId,
                                       String identityProvider,
                                       final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.id = identityId;
        getGuid.provider = identityProvider;

        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected final void onSuccess(OperationBase operation) {
                // Runs after GetGuid succeeds, reading the guid the operation filled in and
                // starting the second lookup with the same callback.
                getInternalUser(getGuid.guid, callback);
            }

            @Override
            protected final void onFailure(OperationBase operation) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });

        // The observer is attached before sending so it is in place whenever the operation
        // completes.
        OperationHandler.getInstance().sendOperation(getGuid);
    }

    public static void getInternalUser(String guid, final OperationCallback<InternalUser> callback) {

        final GetUser getUser = new GetUser();
        getUser.guid = guid;

        getUser.setObserver(new OperationObserver(true) {

            @Override
            protected final void onSuccess(OperationBase operation) {
                // The user is read from the GetUser operation's own field once it reports success.
                callback.onSuccess(getUser.user);
            }

            @Override
            protected final void onFailure(OperationBase operation) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });

        OperationHandler.getInstance().sendOperation(getUser);
    }

}
