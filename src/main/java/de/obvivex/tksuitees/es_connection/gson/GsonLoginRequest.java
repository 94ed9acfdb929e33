/*
 * Login request body with a nested data object holding login and password, which
 * EsGsonRequest.toString masks when requests are logged.
 */
package de.obvivex.tksuitees.es_connection.gson;

public class GsonLoginRequest {
    public Data data;

    public class Data {
        public String login;
        public String password;

        Data(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    /**
     * The inner Data needs this enclosing instance, so it is created here.
     */
    public GsonLoginRequest(String login, String password) {
        data = new Data(login, password);
    }
}
