/*
 * Sync adapter that asks the server to activate push delivery and turns the reply into an
 * AppError, or into null when there is nothing to report.
 */
package de.obvivex.tksuitees.notifications;

import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

class PushRegistrationSyncAdapter extends BaseSyncAdapter {

    PushRegistrationSyncAdapter(Context context, boolean autoInitialize) {
        super(context, "de.obvivex.tksuitees.providers.pushregistration", autoInitialize);
        logger.logDebug("PushRegistrationSyncAdapter(" + context + ", " + autoInitialize + ")");
    }

    @Override
    protected AppError performSync() {
        GsonStatus status = connection.activatePush();
        // Cancellation is checked before any error, so a cancelled sync returns null, the same as
        // success.
        if (cancelled) return null; //return if cancelled

        // A login error recorded by EsConnection takes precedence over the response itself.
        if (EsConnection.getLoginError() != null)
            return EsConnection.getLoginError(); //return if login error exists

        if (status == null) return new AppError(AppError.ErrorType.RESPONSE_NULL); //return if status is null

        if (!status.statusOkay())
            return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + status.status); //return if status is not okay

        logger.logInfo("Push registration success");

        return null;
    }
}
