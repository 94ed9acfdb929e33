/*
 * Models a login reply: `data` holds a `Login` with a status text, a user UUID and a `LoginInfo`
 * that groups product, user, version, data-protection and license details. `loginOkay` combines
 * the inherited `statusOkay` check with an exact match on `data.status`. Each nested `toString`
 * prints its own fields, so the whole tree can be logged as one string.
 */
package de.obvivex.tksuitees.es_connection.gson;

import java.util.Arrays;

public class GsonLoginTksuite extends AbstractEsGson {

    /**
     * Inner class, so each instance belongs to an enclosing `GsonLoginTksuite`; the classes nested
     * in it work the same way.
     */
    public class LoginInfo {
        public String productId;
        public String userObjectId;
        public VersionInfo versionInfo;
        public DataProtection dataprotecton;
        public License[] licenses;

        @Override
        public String toString() {
            return "LoginInfo{"
                    + productId
                    + ", "
                    + userObjectId
                    + ", "
                    + versionInfo
                    + ", "
                    + dataprotecton
                    + ", "
                    + Arrays.toString(licenses)
                    + "}";
        }

        public class VersionInfo {
            public String swVersion;
            public String namePbx;
            public String suite;

            @Override
            public String toString() {
                return "VersionInfo{" + namePbx + ", " + suite + ", " + swVersion + "}";
            }
        }

        public class DataProtection {
            public int timelimitLoghistory;
            public int timelimitCallhistory;

            @Override
            public String toString() {
                // Prints the call-history limit before the log-history limit, which is the reverse
                // of the field order.
                return "DataProtection{" + timelimitCallhistory + ", " + timelimitLoghistory + "}";
            }
        }

        public class License {
            public LicenseInfo license;

            @Override
            public String toString() {
                // Expects `license` to be set; a null `license` makes this throw
                // `NullPointerException` instead of printing.
                return "License{" + license.name + "}";
            }

            public class LicenseInfo {
                public String name;
            }
        }
    }

    public Login data;

    public class Login {
        public String status;
        public LoginInfo loginInfo;
        public String userUUID;

        @Override
        public String toString() {
            return "Login{" + status + ", " + userUUID + ", " + loginInfo + "}";
        }
    }

    public boolean loginOkay() {
        // Short-circuits, so `data` is read only when `statusOkay()` is true. In that case `data`
        // and `data.status` must be non-null. The match is exact and case-sensitive: "login ok"
        // gives false.
        return statusOkay() && data.status.equals("Login Ok");
    }

    @Override
    public String toString() {
        return "GsonLogin{" + data + "}";
    }
}
