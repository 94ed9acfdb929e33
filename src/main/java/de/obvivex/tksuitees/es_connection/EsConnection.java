/*
 * Keeps one connection at a time to a phone system and sends it JSON or byte requests through a
 * Volley queue. Requests go straight to the account's IP or to a remote address. The public data,
 * download and action methods build a request body, then call getGsonFromUrl or getBytes. Those
 * pass through queueProtoRequest, which checks the network and logs in (remote, then TKSET or
 * TKSUITE) if needed, and then block the calling thread on a RequestFuture for up to 15 s. A
 * failure goes to handleError, which may log in again and resend once. The static loginError is
 * shared by all instances and stops further logins until reset or testLogin clears it.
 */
package de.obvivex.tksuitees.es_connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.es_connection.request.ProtoRequest;
import de.obvivex.tksuitees.es_connection.request.RemoteLoginRequest;
import de.obvivex.tksuitees.es_connection.gson.AbstractEsGson;
import de.obvivex.tksuitees.es_connection.gson.GsonConnections;
import de.obvivex.tksuitees.es_connection.gson.GsonConnectionsRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonContacts;
import de.obvivex.tksuitees.es_connection.gson.GsonContactsRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonDataRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversions;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversionsRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversionsSwitchRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonFaxes;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginTkset;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginTksuite;
import de.obvivex.tksuitees.es_connection.gson.GsonMultifunctions;
import de.obvivex.tksuitees.es_connection.gson.GsonMultifunctionsSwitchRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonNumberbundles;
import de.obvivex.tksuitees.es_connection.gson.GsonProfiles;
import de.obvivex.tksuitees.es_connection.gson.GsonProfilesActivateRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonProfilesRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonPushRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonRemoteCredentials;
import de.obvivex.tksuitees.es_connection.gson.GsonRemoteCredentialsRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonRemoteStartRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.es_connection.gson.GsonUsers;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxDataRequest;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxGlobal;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxList;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxMessages;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static de.obvivex.tksuitees.log.AppError.ErrorType.*;

/**
 * Only one instance exists at a time. getInstance replaces it when the account's hash code or the
 * useLocal mode changes.
 */
@SuppressLint("StaticFieldLeak")
public class EsConnection {

	/**
	 * Guarded by instanceLock. It is replaced, not reused, when the account or mode differs.
	 */
	private static EsConnection instance;
	/**
	 * This is the last login or retry failure, kept across instances. While it is set,
	 * handleLoginTkset and handleLoginTksuite return it at once, and queueProtoRequest skips
	 * product logins. Only reset, testLogin and the session-expiry path in handleError clear it.
	 */
	private static volatile AppError loginError;
	/**
	 * instanceLock guards instance. queueLock makes queueProtoRequest run one at a time, so
	 * concurrent requests cannot start overlapping logins. errorLock does the same for handleError
	 * retries.
	 */
	private static final Object instanceLock = new Object();
	private static final Object queueLock = new Object();
	private static final Object errorLock = new Object();

	private Gson gson = new Gson();

	private Context context;
	private Resources resources;
	private Logger logger;
	private RequestQueue requestQueue;
	private ConnectivityManager connectivityManager;
	private CookieManager cookieManager;
	private AccountStore account;
	/**
	 * These are login states per instance. sessionExpired is set when an auth or parse error
	 * triggers a re-login, so a repeated error during that re-login is not treated as a new
	 * expiry.
	 */
	private boolean loggedInTksuite, useLocal, loggedInTkset, loggedInRemote, sessionExpired;
	/**
	 * This is the account's hash code at construction, which getInstance compares to detect a
	 * different account.
	 */
	private int accountHash;
	private String baseUrl;

	private EsConnection(AccountStore account, boolean useLocal) {
		context = account.getContext();
		logger = new Logger(context, "EsConnection");
		logger.logDebug("EsConnection(" + account + ")");

		resources = context.getResources();
		loggedInTksuite = false;
		loggedInTkset = false;
		loggedInRemote = false;
		sessionExpired = false;
		this.account = account;
		accountHash = account.hashCode();
		// Each instance gets its own queue, built on the pinned stack from SslPinningStack.
		requestQueue = Volley.newRequestQueue(context, SslPinningStack.createPinned(context));
		connectivityManager = (ConnectivityManager) this.account.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		this.useLocal = useLocal;
		// With useLocal set, requests go to the account's IP; otherwise they go to the
		// url_pbx_remote address formed with the product id.
		baseUrl = useLocal ? this.account.getIp() : resources.getString(R.string.url_pbx_remote, this.account.getProductId());
		// Accepts all cookies and becomes the default CookieHandler for the whole process.
		// Creating a new instance therefore replaces the previous instance's cookie store.
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}

	/**
	 * Returns null when the TKSET login is accepted. Otherwise it returns an AppError and also
	 * stores it in loginError, so later requests fail fast. An error already stored wins over the
	 * given response.
	 */
	private AppError handleLoginTkset(GsonLoginTkset loginTkset) {
		logger.logInfo("handleLoginTkset(" + loginTkset + ")");

		if (loginError != null) {
			return loginError;
		}
		// A null response means loginTkset failed. That method normally stores an error first, so
		// the earlier check usually returns.
		if (loginTkset == null) {
			loginError = new AppError(RESPONSE_NULL);
			return loginError;
		}
		if (!loginTkset.loginOkay()) {
			loginError = new AppError(AUTHENTICATION, "LoginState NOT OK, was " + loginTkset.status);
			return loginError;
		}
		return null;
	}

	/**
	 * Checks the TKSUITE login like handleLoginTkset, then copies the user UUID, object id and
	 * product id into the account. It also records the fax license and stores the API level and
	 * data-protection limits. A failure is stored in loginError and returned.
	 */
	private AppError handleLoginTksuite(GsonLoginTksuite loginTksuite) {
		logger.logInfo("handleLoginTksuite(" + loginTksuite + ")");

		if (loginError != null) {
			return loginError;
		}
		if (loginTksuite == null) {
			loginError = new AppError(RESPONSE_NULL);
			return loginError;
		}
		if (!loginTksuite.loginOkay()) {
			loginError = new AppError(AUTHENTICATION, "LoginState NOT OK, was " + loginTksuite.status);
			return loginError;
		}
		// Each setter is called only when the stored value is null or differs. This avoids writing
		// the account when nothing changed.
		if (account.getUuid() == null || !account.getUuid().equals(loginTksuite.data.userUUID)) {
			account.setUuid(loginTksuite.data.userUUID);
		}
		if (account.getObjectId() == null || !account.getObjectId().equals(loginTksuite.data.loginInfo.userObjectId)) {
			account.setObjectId(loginTksuite.data.loginInfo.userObjectId);
		}
		if (account.getProductId() == null || !account.getProductId().equals(loginTksuite.data.loginInfo.productId)) {
			account.setProductId(loginTksuite.data.loginInfo.productId);
		}
		boolean fax = false;
		// The fax license is set to true as soon as one license is named FAXBOX003. With no such
		// entry, or an empty list, it is set to false.
		for (final GsonLoginTksuite.LoginInfo.License license : loginTksuite.data.loginInfo.licenses) {
			if (license.license.name.equals("FAXBOX003")) {
				fax = true;
				break;
			}
		}
		account.setFaxLicense(fax);
		int apiLevel = 0;
		// For example, a suite of "3" parses to 3 and is stored. "1" fails the check below, and a
		// non-numeric value leaves 0 and fails too. Both produce an API_LEVEL error.
		try {
			apiLevel = Integer.parseInt(loginTksuite.data.loginInfo.versionInfo.suite);
		} catch (NumberFormatException e) {
			logger.logError("Error trying to parse ApiLevel[" + loginTksuite.data.loginInfo.versionInfo.suite + "]", e);
		}
		if (apiLevel >= 2) {
			account.setApiLevel(apiLevel);
			// Time limits are updated only when the data protection block is present. Otherwise
			// the account keeps its previous limits.
			if (loginTksuite.data.loginInfo.dataprotecton != null) {
				account.setTimeLimitCalls(loginTksuite.data.loginInfo.dataprotecton.timelimitCallhistory);
				account.setTimeLimitLogs(loginTksuite.data.loginInfo.dataprotecton.timelimitLoghistory);
			}
		} else {
			loginError = new AppError(API_LEVEL, "API Level was " + apiLevel);
			return loginError;
		}
		return null;
	}

	public static AppError getLoginError() {
		return loginError;
	}

	/**
	 * Returns the shared instance, building a new one under instanceLock when needed. For example,
	 * calling with the same account but useLocal flipped from true to false builds a new instance
	 * with the remote baseUrl and fresh login flags.
	 */
	public static EsConnection getInstance(AccountStore account, boolean useLocal) {
		EsConnection esConnection;
		synchronized (instanceLock) {
			if (instance == null || instance.accountHash != account.hashCode() || useLocal != instance.useLocal) {
				instance = new EsConnection(account, useLocal);
			}
			esConnection = instance;
		}
		return esConnection;
	}

	/**
	 * Test login to pbx
	 */
	public static GsonLoginTksuite testLogin(Context context, String ip, String login, String password) {
		Logger logger = new Logger(context, "EsConnection");
		logger.logInfo("testLogin(" + context + ", " + ip + ", " + login + ", ***)");

		Resources resources = context.getResources();
		Gson gson = new Gson();
		String loginRequest = gson.toJson(new GsonLoginRequest(login, password));
		RequestFuture<AbstractEsGson> listener = RequestFuture.newFuture();
		ProtoRequest protoRequest = new ProtoRequest(
				resources.getString(
						R.string.url_https_ip_port_url, ip, resources.getInteger(R.integer.connection_port), resources.getString(R.string.url_login_tksuite)
				),
				loginRequest,
				listener,
				GsonLoginTksuite.class
		);
		// Unlike sendRequest, no base URL is added here, because the address given to the
		// constructor is already complete.
		protoRequest.setRequestName(protoRequest.getEndpoint());
		Request request = protoRequest.createRequest();
		RequestQueue queue = Volley.newRequestQueue(context, SslPinningStack.createPinned(context));
		queue.add(request);
		GsonLoginTksuite loginResponse = null;
		loginError = null;
		try {
			loginResponse = (GsonLoginTksuite) listener.get(resources.getInteger(R.integer.connection_timeout_login_ms),
			                                                TimeUnit.MILLISECONDS
			);
		} catch (Exception e) {
			logger.logError("Error on test login tksuite", e);
			// A failed test replaces the cleared loginError, so the shared instance will not log
			// in until reset or another test succeeds.
			loginError = new AppError(toErrorType(e));
		}
		// The queue serves this one test only
		queue.stop();
		return loginResponse;
	}

	/**
	 * The first matching branch wins. An ExecutionException is examined only when its cause is a
	 * VolleyError; anything else maps to UNKNOWN.
	 */
	private static AppError.ErrorType toErrorType(Throwable e) {
		AppError.ErrorType err;
		// InterruptedException and TimeoutException come straight from RequestFuture.get. Volley
		// failures arrive wrapped in an ExecutionException.
		if (e instanceof InterruptedException) {
			err = THREAD_INTERRUPTED;
		} else if (e instanceof TimeoutException) {
			err = TIMEOUT;
		} else if (e instanceof ExecutionException && e.getCause() != null && e.getCause() instanceof VolleyError) {
			Throwable cause = e.getCause();
			// AppError is tested first because queueProtoRequest hands AppErrors to the request's
			// error listener. NoConnectionError must come before NetworkError because Volley makes
			// it a subclass of NetworkError. For example, a wrapped NoConnectionError gives
			// NO_CONNECTION, not NETWORK.
			if (cause instanceof AppError) {
				err = ((AppError) cause).errorType;
			} else if (cause instanceof NoConnectionError) {
				err = NO_CONNECTION;
			} else if (cause instanceof TimeoutError) {
				err = TIMEOUT;
			} else if (cause instanceof com.android.volley.AuthFailureError) {
				err = AUTHENTICATION;
			} else if (cause instanceof ServerError) {
				err = SERVER;
			} else if (cause instanceof NetworkError) {
				err = NETWORK;
			} else if (cause instanceof com.android.volley.ParseError) {
				err = PARSER_VOLLEY;
			} else {
				err = UNKNOWN;
			}
		} else {
			err = UNKNOWN;
		}
		return err;
	}

	/**
	 * @param request the request that resulted in an error
	 * @param retry   true if this is a second try after a failed first try.
	 * @return response on success, null otherwise
	 */

	private Object handleError(Exception exception, ProtoRequest request, boolean retry) {
		// Runs under errorLock. The result is a byte[] or an AbstractEsGson, chosen by whether the
		// request has a byte listener, and the callers cast it. Example: a first try fails with
		// AUTHENTICATION while logged in to TKSUITE. All flags are cleared and the request is
		// resent with retry true, which logs in again in queueProtoRequest. If that fails as well,
		// the nested call stores loginError and returns null.
		synchronized (errorLock) {
			AppError.ErrorType errorType = toErrorType(exception);
			logger.logErrorText("handleError(" + errorType + ", " + request + ", " + retry + ")");
			Object response = null;
			// On a retry no further attempt is made. The error is kept in loginError, which blocks
			// later logins until reset.
			if (retry) {
				loginError = new AppError(errorType, "Error getting " + request.getEndpoint(), exception);
				logger.logException(loginError);
			} else {
				// Only TKSUITE sessions are treated as expired. The sessionExpired check stops a
				// second expiry from being handled during the re-login it started.
				if ((errorType == AUTHENTICATION || errorType == PARSER) && loggedInTksuite && !sessionExpired) {
					// Session timed out - login
					logger.logErrorText("Session timed out");
					sessionExpired = true;
					loggedInRemote = false;
					loggedInTksuite = false;
					loggedInTkset = false;
					loginError = null;
					if (request.getByteListener() == null) {
						response = getGsonFromUrlWithRetry(request.getBody(), request.getEndpoint(), request.getResponseClass(), true);
					} else {
						response = getBytesFromUrl(request.getEndpoint(), true);
					}
				} else if (loginError == null) {
					// Other errors are resent once, but only when no login error is stored and
					// some product login has already succeeded.
					if (loggedInTksuite || loggedInTkset) {
						if (request.getByteListener() == null) {
							response = getGsonFromUrlWithRetry(request.getBody(), request.getEndpoint(), request.getResponseClass(), true);
						} else {
							response = getBytesFromUrl(request.getEndpoint(), true);
						}
					}
				}
				// A failed first try leaves the session flag as it is
				if (response == null) {
					return null;
				}
			}
			// The flag is cleared on a successful resend, and on the retry path after its error is
			// stored.
			sessionExpired = false;
			return response;
		}
	}

	/**
	 * Logs in if needed, then queues the request or passes the error to its listener
	 */
	private void queueProtoRequest(ProtoRequest request) {
		logger.logVerbose("queueProtoRequest(" + request + ")");
		logger.logDebug("mLoggedInTksuite[" + loggedInTksuite + "], mLoggedInTkset[" + loggedInTkset + "], mLoggedInRemote[" + loggedInRemote + "]");

		// Every failure below is reported through this listener instead of being thrown. For a
		// RequestFuture, that makes its get throw, which leads the caller into handleError.
		Response.ErrorListener errorListener = request.getListener();
		synchronized (queueLock) {
			AppError connectionError = getEnvError();
			// Environment errors stop the request only when useLocal is set and the error is
			// something other than missing remote credentials.
			if (connectionError != null && connectionError.errorType != REMOTE_CREDENTIALS_INVALID && useLocal) {
				logger.logException(connectionError);
				errorListener.onErrorResponse(connectionError);
				return;
			}
			// In remote mode the remote login runs once per instance, before any product login.
			// Its result overwrites loginError, so a success also clears an earlier error.
			if (!useLocal && !loggedInRemote) {
				loginError = loginRemote();
				if (loginError != null) {
					if (loginError.errorType == REMOTE_CREDENTIALS_INVALID) {
						account.setRemoteCredentialsInvalid(true);
					}
					errorListener.onErrorResponse(loginError);
					return;
				}
			}
			// Each branch sends at once when already logged in. Otherwise it logs in only if no
			// error is stored. Any failure leaves the flag false and passes loginError, which is
			// set on every failing path, to the listener.
			switch (request.getProductType()) {
				case TKSET:
					if (loggedInTkset) {
						sendRequest(request);
						return;
					}
					if (loginError == null) {
						loggedInTkset = handleLoginTkset(loginTkset()) == null;
						if (loggedInTkset) {
							sendRequest(request);
							return;
						}
					}
					loggedInTkset = false;
					errorListener.onErrorResponse(loginError);
					return;
				case TKSUITE:
					if (loggedInTksuite) {
						sendRequest(request);
						return;
					}
					if (loginError == null) {
						loggedInTksuite = handleLoginTksuite(loginTksuite()) == null;
						if (loggedInTksuite) {
							sendRequest(request);
							return;
						}
					}
					loggedInTksuite = false;
					errorListener.onErrorResponse(loginError);
			}
		}
	}

	/**
	 * Clears only the shared error. The instance's login flags stay, and missing logins are tried
	 * on the next request.
	 */
	public static void reset() {
		loginError = null;
	}

	/**
	 * Turns the relative endpoint into a full URL made of baseUrl, connection_port and the
	 * endpoint, set as the request name, and queues it without waiting.
	 */
	private void sendRequest(ProtoRequest request) {
		request.setRequestName(resources.getString(R.string.url_https_ip_port_url,
		                                           baseUrl,
		                                           resources.getInteger(R.integer.connection_port),
		                                           request.getEndpoint()
		));
		Request volleyRequest = request.createRequest();
		logger.logInfo("Adding request to queue[" + volleyRequest + "]");
		requestQueue.add(volleyRequest);
	}

	// Proto connection

	private byte[] getBytesFromUrl(String url, boolean retry) {
		logger.logDebug("getBytesFromUrl(" + url + ", " + retry + ")");
		RequestFuture<byte[]> listener = RequestFuture.newFuture();
		ProtoRequest protoRequest = new ProtoRequest(url, listener);
		queueProtoRequest(protoRequest);
		byte[] common;
		try {
			common = listener.get(15000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			common = (byte[]) handleError(e, protoRequest, retry);
		}
		return common;
	}

	/**
	 * This is always the first attempt, so a failure may be resent once by handleError.
	 */
	private AbstractEsGson getGsonFromUrl(Object request, String url, Class aClass) {
		return getGsonFromUrlWithRetry(request, url, aClass, false);
	}

	/**
	 * @param request the json string or object that should be sent
	 * @param url     the part of the url to retrieve
	 * @param retry   whether this is the repeat of a failed first try to send this request
	 */
	private AbstractEsGson getGsonFromUrlWithRetry(Object request, String url, Class aClass, boolean retry) {
		logger.logDebug("getGsonFromUrl(" + request + ", " + url + ", " + aClass.getSimpleName() + ", " + retry + ")");
		// A String is sent as it is, and any other object is serialized with Gson. That lets
		// handleError resend the already serialized body of a failed request.
		String json = request instanceof String ? (String) request : gson.toJson(request);
		RequestFuture<AbstractEsGson> listener = RequestFuture.newFuture();
		AbstractEsGson response;
		ProtoRequest protoRequest = new ProtoRequest(url, json, listener, aClass);
		queueProtoRequest(protoRequest);
		try {
			response = listener.get(15000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			response = (AbstractEsGson) handleError(e, protoRequest, retry);
		}
		return response;
	}

	// Login requests

	/**
	 * @return null on success, AppError on error
	 */
	private AppError loginRemote() {
		logger.logInfo("loginRemote()");
		RequestFuture<Boolean> listener = RequestFuture.newFuture();
		RemoteLoginRequest request = new RemoteLoginRequest(
				account.getProductId(),
				account.getRemoteLogin(),
				account.getRemotePassword(),
				listener
		);
		// The cookie store is emptied first, so cookies from an earlier session are not sent with
		// the new login.
		cookieManager.getCookieStore().removeAll();
		logger.logInfo("Adding request to queue[" + request + "]");
		requestQueue.add(request);
		try {
			loggedInRemote = listener.get(resources.getInteger(R.integer.connection_timeout_login_ms), TimeUnit.MILLISECONDS);
			logger.logInfo("mLoggedInRemote[" + loggedInRemote + "]");
			return null;
		} catch (Exception e) {
			logger.logError("Error on remote login", e);
			AppError.ErrorType errorType = toErrorType(e);
			// Connection and authentication failures are mapped to their remote-specific types, so
			// they can be told apart from failures of the phone system itself. Other types are
			// kept unchanged.
			if (errorType == NO_CONNECTION) {
				errorType = NO_CONNECTION_REMOTE;
			} else if (errorType == AUTHENTICATION) {
				errorType = AUTHENTICATION_REMOTE;
			}
			return new AppError(errorType);
		}
	}

	/**
	 * Posts the account's login and password to the TKSUITE login endpoint at baseUrl. It adds the
	 * request to the queue directly, because queueProtoRequest would try to log in again. On
	 * failure it stores loginError and returns null, and handleLoginTksuite then returns that
	 * stored error.
	 */
	private GsonLoginTksuite loginTksuite() {
		logger.logInfo("loginTksuite()");
		String request = gson.toJson(new GsonLoginRequest(account.getLogin(), account.getPassword()));
		RequestFuture<AbstractEsGson> listener = RequestFuture.newFuture();
		ProtoRequest protoRequest = new ProtoRequest(
				resources.getString(R.string.url_https_ip_port_url, baseUrl, resources.getInteger(R.integer.connection_port), resources.getString(R.string.url_login_tksuite)),
				request,
				listener,
				GsonLoginTksuite.class
		);
		protoRequest.setRequestName(protoRequest.getEndpoint());
		Request volleyRequest = protoRequest.createRequest();
		logger.logInfo("Adding request to queue[" + volleyRequest + "]");
		requestQueue.add(volleyRequest);
		GsonLoginTksuite loginResponse;
		try {
			loginResponse = (GsonLoginTksuite) listener.get(resources.getInteger(R.integer.connection_timeout_login_ms),
			                                                TimeUnit.MILLISECONDS
			);
		} catch (Exception e) {
			logger.logError("Error on login tksuite", e);
			loginError = new AppError(toErrorType(e));
			loginResponse = null;
		}
		return loginResponse;
	}

	/**
	 * Same flow as loginTksuite, but for the TKSET login endpoint and response type.
	 */
	private GsonLoginTkset loginTkset() {
		logger.logInfo("loginTkset()");
		String request = gson.toJson(new GsonLoginRequest(account.getLogin(), account.getPassword()));
		RequestFuture<AbstractEsGson> listener = RequestFuture.newFuture();
		ProtoRequest protoRequest = new ProtoRequest(
				resources.getString(R.string.url_https_ip_port_url, baseUrl, resources.getInteger(R.integer.connection_port), resources.getString(R.string.url_login_tkset)),
				request,
				listener,
				GsonLoginTkset.class
		);
		protoRequest.setRequestName(protoRequest.getEndpoint());
		Request volleyRequest = protoRequest.createRequest();
		logger.logInfo("Adding request to queue[" + volleyRequest + "]");
		requestQueue.add(volleyRequest);
		GsonLoginTkset loginResponse;
		try {
			loginResponse = (GsonLoginTkset) listener.get(resources.getInteger(R.integer.connection_timeout_login_ms),
			                                              TimeUnit.MILLISECONDS
			);
		} catch (Exception e) {
			logger.logError("Error on login tkset", e);
			loginError = new AppError(toErrorType(e));
			loginResponse = null;
		}
		return loginResponse;
	}

	// Credentials verifications

	/**
	 * @return null if no error, AppError if error
	 */
	private AppError getEnvError() {
		logger.logVerbose("getEnvError()");
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			return new AppError(NO_NETWORK_INFO, "activeNetworkInfo NULL");
		}
		if (!activeNetworkInfo.isConnected()) {
			return new AppError(NO_CONNECTION, "No network connection");
		}
		if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !account.isSyncMobile()) {
			return new AppError(OPTION_REMOTE_MOBILE_OFF);
		}
		String login = account.getRemoteLogin();
		String password = account.getRemotePassword();
		if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
			return new AppError(REMOTE_CREDENTIALS_INVALID, "mRemoteLogin[" + login + "], mRemotePassword[" + password + "]");
		}
		return null;
	}

	// Data requests

	public GsonConnections getConnections(int offset) {
		logger.logDebug("getConnections(" + offset + ")");
		GsonConnectionsRequest connectionsRequest = new GsonConnectionsRequest(offset, account.getUuid());
		return (GsonConnections) getGsonFromUrl(connectionsRequest, context.getString(R.string.url_connections), GsonConnections.class);
	}

	/**
	 * Both voicebox queries send the same body type and differ only in endpoint and response
	 * class.
	 */
	public GsonVoiceboxMessages getVoiceboxMessages(String objectId) {
		logger.logDebug("getVoiceboxMessages(" + objectId + ")");
		GsonVoiceboxDataRequest voiceboxDataRequest = new GsonVoiceboxDataRequest(objectId);
		return (GsonVoiceboxMessages) getGsonFromUrl(voiceboxDataRequest, context.getString(R.string.url_voiceboxmessages), GsonVoiceboxMessages.class);
	}

	public GsonVoiceboxList getVoiceboxList(String objectId) {
		logger.logDebug("getVoiceboxList(" + objectId + ")");
		GsonVoiceboxDataRequest voiceboxDataRequest = new GsonVoiceboxDataRequest(objectId);
		return (GsonVoiceboxList) getGsonFromUrl(voiceboxDataRequest, context.getString(R.string.url_voiceboxlist), GsonVoiceboxList.class);
	}

	public GsonVoiceboxGlobal getVoiceboxGlobal() {
		logger.logDebug("getVoiceboxGlobal()");
		GsonDataRequest dataRequest = new GsonDataRequest();
		return (GsonVoiceboxGlobal) getGsonFromUrl(dataRequest, context.getString(R.string.url_voiceboxglobal), GsonVoiceboxGlobal.class);
	}

	public GsonUsers getUsers() {
		logger.logDebug("getUsers()");
		GsonDataRequest dataRequest = new GsonDataRequest();
		return (GsonUsers) getGsonFromUrl(dataRequest, context.getString(R.string.url_users), GsonUsers.class);
	}

	public GsonContacts getContacts(int limit, int offset) {
		logger.logDebug("getContacts(" + limit + ", " + offset + ")");
		// The offset and limit come from the caller. The 50 and 7 are fixed values passed to the
		// request.
		GsonContactsRequest contactsRequest = new GsonContactsRequest(offset, 50, 7, limit);
		return (GsonContacts) getGsonFromUrl(contactsRequest, context.getString(R.string.url_contacts), GsonContacts.class);
	}

	public GsonProfiles getProfiles() {
		logger.logDebug("getProfiles()");
		// Profiles and diversions are scoped by the object id stored at the last TKSUITE login.
		GsonProfilesRequest profilesRequest = new GsonProfilesRequest(account.getObjectId());
		return (GsonProfiles) getGsonFromUrl(profilesRequest, context.getString(R.string.url_profiles), GsonProfiles.class);
	}

	public GsonDiversions getDiversions() {
		logger.logDebug("getDiversions()");
		GsonDiversionsRequest diversionsRequest = new GsonDiversionsRequest(account.getObjectId());
		return (GsonDiversions) getGsonFromUrl(diversionsRequest, context.getString(R.string.url_diversions), GsonDiversions.class);
	}

	public GsonMultifunctions getMultifunctions() {
		logger.logDebug("getMultifunctions()");
		GsonDataRequest multifunctionsRequest = new GsonDataRequest();
		return (GsonMultifunctions) getGsonFromUrl(multifunctionsRequest, context.getString(R.string.url_multifunctions), GsonMultifunctions.class);
	}

	/**
	 * Each download formats its resource URL with the given id, then takes the byte path with one
	 * possible resend.
	 */
	public byte[] downloadContactFile(String object_id) {
		logger.logDebug("downloadContactFile(" + object_id + ")");
		return getBytes(resources.getString(R.string.url_contactfile, object_id));
	}

	public byte[] downloadFileEntry(String object_id) {
		logger.logDebug("downloadFileEntry(" + object_id + ")");
		return getBytes(resources.getString(R.string.url_fileentry, object_id));
	}

	public byte[] downloadFaxFile(String faxId) {
		logger.logDebug("downloadFaxFile(" + faxId + ")");
		return getBytes(resources.getString(R.string.url_faxfile, faxId));
	}

	public byte[] downloadImageFile(String object_id) {
		logger.logDebug("downloadImageFile(" + object_id + ")");
		return getBytes(resources.getString(R.string.url_imagefile, object_id));
	}

	public byte[] downloadLegacyVoiceFile(String voiceboxId,
	                                      String voiceboxMessageId,
	                                      String voiceboxFileId) {
		logger.logDebug("downloadLegacyVoiceFile(" + voiceboxId + ", " + voiceboxMessageId + ", " + voiceboxFileId + ")");
		return getBytes(resources.getString(R.string.url_voiceboxfile, voiceboxId, voiceboxMessageId, voiceboxFileId));
	}

	public GsonNumberbundles getNumberbundles() {
		logger.logDebug("getNumberbundles()");
		GsonDataRequest bundlesRequest = new GsonDataRequest();
		return (GsonNumberbundles) getGsonFromUrl(bundlesRequest, context.getString(R.string.url_numberbundles), GsonNumberbundles.class);
	}

	public GsonFaxes getFaxes() {
		logger.logDebug("getFaxes()");
		GsonDataRequest faxesRequest = new GsonDataRequest();
		return (GsonFaxes) getGsonFromUrl(faxesRequest, context.getString(R.string.url_faxes), GsonFaxes.class);
	}

	// Actions

	public GsonStatus activateProfile(String objectId) {
		logger.logDebug("activateProfile(" + objectId + ")");
		GsonProfilesActivateRequest activateRequest = new GsonProfilesActivateRequest(objectId);
		return (GsonStatus) getGsonFromUrl(activateRequest, context.getString(R.string.url_profile_action), GsonStatus.class);
	}

	public GsonStatus switchDiversion(String objectId, boolean enable) {
		logger.logDebug("switchDiversion(" + objectId + ", " + enable + ")");
		GsonDiversionsSwitchRequest switchRequest = new GsonDiversionsSwitchRequest(objectId, enable);
		return (GsonStatus) getGsonFromUrl(switchRequest, context.getString(R.string.url_diversion_action), GsonStatus.class);
	}

	public GsonStatus switchMultifunction(String objectId, boolean enable) {
		logger.logDebug("switchMultifunction(" + objectId + ", " + enable + ")");
		GsonMultifunctionsSwitchRequest switchRequest = new GsonMultifunctionsSwitchRequest(objectId, enable);
		return (GsonStatus) getGsonFromUrl(
				switchRequest,
				context.getString(R.string.url_multifunction_action),
				GsonStatus.class
		);
	}

	/**
	 * Initializes Firebase, asks for the instance id (the outcome is only logged) and subscribes
	 * to a topic built from the product id followed by the user UUID. For example, "P1" and "U9"
	 * give the topic "P1U9". The push request is sent without waiting for either callback. Null is
	 * returned without sending when the product id is missing.
	 */
	public GsonStatus activatePush() {
		logger.logDebug("activatePush()");
		FirebaseApp.initializeApp(context);
		FirebaseInstanceId.getInstance()
		                  .getInstanceId()
		                  .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
			                  @Override
			                  public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
				                  if (task.isSuccessful()) {
					                  logger.logDebug("FCM getInstanceId() success");
				                  } else {
					                  logger.logError("FCM getInstanceId() failed", task.getException());
				                  }
			                  }
		                  });
		String pushType = account.getUuid();
		if (account.getProductId() == null) {
			logger.logErrorText("ProductId null");
			return null;
		}
		String productUuid = account.getProductId().concat(pushType);
		com.google.firebase.messaging.FirebaseMessaging.getInstance()
		                                 .subscribeToTopic(productUuid)
		                                 .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
			                                 @Override
			                                 public void onComplete(Task<Void> task) {
				                                 if (task.isSuccessful()) {
					                                 logger.logDebug("FCM subscribeToTopic() success");
				                                 } else {
					                                 logger.logError("FCM subscribeToTopic() failed", task.getException());
				                                 }
			                                 }
		                                 });
		GsonPushRequest pushRequest = new GsonPushRequest(productUuid, pushType);
		return (GsonStatus) getGsonFromUrl(pushRequest, context.getString(R.string.url_user_action), GsonStatus.class);
	}

	/**
	 * This and getRemoteCredentials share the user action endpoint. Only the body type sent and
	 * the response class differ.
	 */
	public GsonStatus startRemoteRequest() {
		logger.logDebug("remoteRequestStart()");
		GsonRemoteStartRequest remoteRequest = new GsonRemoteStartRequest();
		return (GsonStatus) getGsonFromUrl(remoteRequest, context.getString(R.string.url_user_action), GsonStatus.class);
	}

	public GsonRemoteCredentials getRemoteCredentials() {
		logger.logDebug("getRemoteCredentials()");
		GsonRemoteCredentialsRequest credentialsRequest = new GsonRemoteCredentialsRequest();
		return (GsonRemoteCredentials) getGsonFromUrl(
				credentialsRequest,
				context.getString(R.string.url_user_action),
				GsonRemoteCredentials.class
		);
	}

	/**
	 * Byte downloads start here as a first try, so handleError may resend once.
	 */
	private byte[] getBytes(String url) {
		return getBytesFromUrl(url, false);
	}

	@Override
	public String toString() {
		return "EsConnection{" + account + "}";
	}
}
