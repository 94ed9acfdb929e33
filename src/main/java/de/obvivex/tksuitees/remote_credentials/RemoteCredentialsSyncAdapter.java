/*
 * Fetches remote login credentials from the server and stores them through accountHelper. An
 * INITIAL sync first asks the server to start the remote request, then polls getRemoteCredentials.
 * While appAccessState is 1 or 2 it recurses, up to ten retries counted in retryCount, which
 * performSync resets. State 3 with currentRemoteState 1 supplies the login and password, and every
 * other state becomes an AppError.
 */
package de.obvivex.tksuitees.remote_credentials;

import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonRemoteCredentials;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.AppError.ErrorType;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

/**
 * SyncAdapter for login data.
 */
class RemoteCredentialsSyncAdapter extends BaseSyncAdapter
{
	/**
	 * Shared by the recursive requestCredentials calls of one sync, so it bounds the total number
	 * of retries.
	 */
	private short retryCount = 0;

	/**
	 * @param context
	 * @param autoInitialize
	 *            see {@link android.content.AbstractThreadedSyncAdapter
	 *            #AbstractThreadedSyncAdapter(android.content.Context, boolean)
	 *            AbstractThreadedSyncAdapter}
	 */
	RemoteCredentialsSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, "de.obvivex.tksuitees.providers.remotecredentials", autoInitialize);
		logger.logDebug("RemoteCredentialsSyncAdapter(" + context + ", " + autoInitialize + ")");
	}

	@Override
	protected AppError performSync()
	{
		// Each sync starts with its own 10 retries.
		retryCount = 0;
		return requestCredentials();
	}

	private AppError requestCredentials()
	{
		// Because retries re-enter this method, an INITIAL sync repeats the start request on every
		// retry.
		if (syncReason == SyncReason.INITIAL)
		{
			GsonStatus status = connection.startRemoteRequest();
			logger.logInfo("Remote start requested, status[" + status + "]");
			if (cancelled)
				return null;
		}

		GsonRemoteCredentials response = connection.getRemoteCredentials();
		if (cancelled)
			return null;

		if (EsConnection.getLoginError() != null)
			return EsConnection.getLoginError();
		else if (response == null)
			return new AppError(ErrorType.RESPONSE_NULL);
		else if (!response.statusOkay())
			return new AppError(ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + response.status);
		else if (response.data == null)
			return new AppError(ErrorType.NO_REMOTE_DATA, "No remote data");
		else
		{
			// State 0 ends the sync at once without a retry.
			if (response.data.appAccessState == 0)
			{
				logger.logInfo("appAccessState: 0 (switch off)");
				return new AppError(ErrorType.PBX_REMOTE_SWITCH_OFF);
			}

			else if (response.data.appAccessState == 1)
			{
				// Retries are allowed while the count is 0 to 9, so one sync makes at most 11
				// fetches before reporting the tunnel inactive.
				if (retryCount < 10)
				{
					logger.logInfo("appAccessState: 1 (start request), performSync()");
					retryCount++;
					return requestCredentials();
				}
				return new AppError(ErrorType.PBX_REMOTE_TUNNEL_INACTIVE);
			}

			else if (response.data.appAccessState == 2)
			{
				logger.logInfo("appAccessState: 2 (establishing), performSync()");
				if (retryCount < 10)
				{
					try
					{
						// Only state 2 waits before the next attempt, so ten retries add about
						// five seconds.
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						// An interruption only shortens the wait; the retry still happens.
						logger.logWarning("Interrupted while waiting");
					}
					retryCount++;
					return requestCredentials();
				}
				return new AppError(ErrorType.PBX_REMOTE_TUNNEL_INACTIVE);
			}
			else if (response.data.appAccessState == 3
					&& response.data.currentRemoteState == 1)
			{
				logger.logDebug("Remote alive and well");

				if (response.data.login.isEmpty() || response.data.password.isEmpty())
				{
					// the password itself is never put into the message
					return new AppError(
							ErrorType.REMOTE_CREDENTIALS_INVALID,
							"Login data incomplete login[" + response.data.login + "], password["
									+ (response.data.password.isEmpty() ? "" : "***") + "]");
				}
				// The stored credentials are replaced and the invalid flag is cleared, and the
				// null return reports success to the base class.
				accountHelper.setRemoteLogin(response.data.login);
				accountHelper.setRemotePassword(response.data.password);
				accountHelper
						.setRemoteCredentialsInvalid(false);
				return null;
			}
			// Covers state 3 with any other currentRemoteState and any state value outside 0 to 3.
			return new AppError(ErrorType.REMOTE_UNKNOWN, "Error on remote appAccessState["
					+ response.data.appAccessState + "], currentRemoteState["
					+ response.data.currentRemoteState + "]");
		}
	}
}
