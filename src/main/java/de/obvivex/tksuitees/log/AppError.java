/*
 * An error that travels through Volley and carries a category from ErrorType, optional details and
 * an optional sync authority. getMessage reports the category name plus the details. toString also
 * adds the authority. The constructors that take a Throwable flatten it into the details string.
 * setNotified records a flag on the instance.
 */
package de.obvivex.tksuitees.log;

import com.android.volley.VolleyError;

public class AppError extends VolleyError {

  public final ErrorType errorType;
  private final String details;
  private final String syncAuthority;
  private boolean notified = false;

  public AppError(ErrorType type) {
    this.errorType = type;
    this.syncAuthority = null;
    this.details = null;
  }

  public AppError(ErrorType type, String details) {
    this.errorType = type;
    this.syncAuthority = null;
    this.details = details;
  }

  public AppError(ErrorType type, String authority, String details) {
    this.errorType = type;
    this.syncAuthority = authority;
    this.details = details;
  }

  public AppError(ErrorType type, String authority, String details, Throwable throwable) {
    this.errorType = type;
    this.syncAuthority = authority;
    // The details come first, then the Throwable's class, its message and each stack frame, all
    // joined by ", " into one line, e.g. "load failed, Throwable: class java.io.IOException,
    // Message: x, a.B.c(B.java:1)".
    StringBuilder sb = new StringBuilder(details);
    if (throwable != null) {
      if (throwable.getClass() != null) {
        sb.append(", Throwable: ").append(throwable.getClass().toString());
      }
      sb.append(", Message: ").append(throwable.getMessage());

      for (StackTraceElement e : throwable.getStackTrace()) {
        sb.append(", ").append(e.toString());
      }
    }
    this.details = sb.toString();
  }

  public AppError(ErrorType type, String details, Throwable throwable) {
    // Delegates with a null authority, so toString prints "SyncAuthority: null".
    this(type, null, details, throwable);
  }

  public void setNotified(boolean notified) {
    this.notified = notified;
  }

  @Override
  public String getMessage() {
    // With type NETWORK and details "timeout" this gives "NETWORK timeout". With null details it
    // gives just "NETWORK".
    return errorType.name() + (details != null ? " " + details : "");
  }

  @Override
  public String toString() {
    return "Error{" +
        "Cause: " + errorType +
        ", SyncAuthority: " + syncAuthority +
        ", Message: " + details +
        '}';
  }

  public enum ErrorType {
    ADD_ACCOUNT,
    ADMIN_FORBIDDEN,
    API_LEVEL,
    AUTHENTICATION,
    AUTHENTICATION_REMOTE,
    DB_INSERT,
    DB_QUERY,
    DOWNLOAD_FILE,
    DOWNLOAD_FAX,
    DOWNLOAD_VOICE,
    DOWNLOAD_TFE,
    ENCODING,
    EXECUTION,
    FILESYSTEM,
    HOSTNAME_MISMATCH,
    JSON,
    LOGIN,
    NETWORK,
    NETWORK_REMOTE,
    NO_CONNECTION,
    NO_CONNECTION_REMOTE,
    NO_PROFILES,
    NO_USERS,
    NO_NETWORK_INFO,
    NO_NUMBERBUNDLES,
    NO_REMOTE_DATA,
    OPTION_REMOTE_MOBILE_OFF,
    PARSER,
    PARSER_REMOTE,
    PARSER_VOLLEY,
    PBX_REMOTE_SWITCH_OFF,
    PBX_REMOTE_START_REQUESTED,
    PBX_REMOTE_TUNNEL_INACTIVE,
    PBX_REMOTE_TUNNEL_ESTABLISHING,
    REMOTE_CREDENTIALS_INVALID,
    REMOTE_UNKNOWN,
    RESPONSE_NULL,
    SERVER,
    SERVER_REMOTE,
    STATUS_NOT_OKAY,
    SYNC_CANCELED,
    SYSTEMSERVICE_NULL,
    THREAD_INTERRUPTED,
    TIMEOUT,
    TIMEOUT_REMOTE,
    UNKNOWN
  }
}
