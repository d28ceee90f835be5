/*
 * Exposes account actions to the launcher's API layer, turning AuthManager calls and direct HTTP
 * posts into ApiResponse success or error values so that callers never see an exception.
 * Registration and pass activation post JSON to the server through the private post helper; login,
 * logout and session restore go through AuthManager. After a successful login or restore, the
 * username, token and role are read back from AuthManager's state, so those getters only hold
 * useful values once that call has returned. Failures are turned into readable messages, and HTTP
 * failures carry their status code inside the exception text.
 */
package me.solvirel.zernmc.launcher.api.auth;

import com.google.gson.JsonObject;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.auth.AuthManager;
import me.solvirel.zernmc.launcher.utils.ZHttpClient;

public class AuthService {

    /**
     * Registration is two round trips: the account is created by the post, and then a normal
     * AuthManager.login signs the new user in. The register reply body is ignored. A 200 followed
     * by a failed login still returns an error, using the login's message or a fixed fallback.
     */
    public ApiResponse<LoginResult> register(String username, String password) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("username", username);
            json.addProperty("password", password);

            post("/auth/register", json.toString());

            AuthManager.AuthResult authResult = AuthManager.login(username, password);
            if (authResult.success) {
                LoginResult loginResult = new LoginResult(AuthManager.getUsername(), AuthManager.getAccessToken());
                return ApiResponse.success(loginResult);
            }
            return ApiResponse.error(authResult.error != null ? authResult.error : "Registration failed");
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null) {
                // The post helper throws messages shaped like "HTTP 409: {...}". In that case the
                // code is 409 and the body is the text after the three digits, trimmed, so it
                // still begins with the colon. Both are handed to friendlyHttpError. Any exception
                // without that pattern, for example a refused connection, is treated as a
                // connection problem instead.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("HTTP (\\d{3})").matcher(msg);
                if (m.find()) {
                    int code = Integer.parseInt(m.group(1));
                    String body = msg.substring(m.end()).trim();
                    return ApiResponse.error(AuthManager.friendlyHttpError(code, body));
                }
            }
            return ApiResponse.error(AuthManager.friendlyConnectionError(e));
        }
    }

    /**
     * When the credentials are rejected, AuthManager reports it through result.success rather than
     * an exception. A null error text falls back to a fixed message, while exceptions are reported
     * as connection errors.
     */
    public ApiResponse<LoginResult> login(String username, String password) {
        try {
            AuthManager.AuthResult result = AuthManager.login(username, password);
            if (result.success) {
                LoginResult loginResult = new LoginResult(AuthManager.getUsername(), AuthManager.getAccessToken());
                return ApiResponse.success(loginResult);
            }
            return ApiResponse.error(
                    result.error != null ? result.error : "Неверный логин или пароль");
        } catch (Exception e) {
            return ApiResponse.error(AuthManager.friendlyConnectionError(e));
        }
    }

    public ApiResponse<Boolean> logout() {
        try {
            AuthManager.logout();
            return ApiResponse.success(true);
        } catch (Exception e) {
            return ApiResponse.error("Logout error: " + e.getMessage());
        }
    }

    /**
     * A false return from loadSavedSession becomes an error response rather than an empty success.
     * The SessionInfo fields are read from AuthManager only after the restore has filled them.
     */
    public ApiResponse<SessionInfo> checkSession() {
        try {
            boolean restored = AuthManager.loadSavedSession();
            if (restored) {
                SessionInfo info = new SessionInfo(
                    AuthManager.getUsername(),
                    AuthManager.getAccessToken(),
                    AuthManager.hasActivePass(),
                    AuthManager.getRole(),
                    AuthManager.getRoleName()
                );
                return ApiResponse.success(info);
            }
            return ApiResponse.error("Session not found");
        } catch (Exception e) {
            return ApiResponse.error("Session check error: " + e.getMessage());
        }
    }

    /**
     * The user info is refreshed only after the server answers the code with 200. Whichever of the
     * two steps fails, its exception message is included in the error.
     */
    public ApiResponse<Boolean> activatePass(String passCode) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("pass_code", passCode);

            post("/auth/pass/activate", json.toString());
            AuthManager.refreshUserInfo();
            return ApiResponse.success(true);
        } catch (Exception e) {
            return ApiResponse.error("Pass activation error: " + e.getMessage());
        }
    }

    /**
     * Sends one JSON POST to the configured base URL plus the endpoint and returns the reply body.
     * Any outcome other than status 200 is raised as an IOException with the text "HTTP <code>:
     * <body>", which register parses.
     */
    private String post(String endpoint, String jsonBody) throws Exception {
        String fullUrl = ZHttpClient.getBaseUrl() + endpoint;
        java.net.URL url = new java.net.URL(fullUrl);

        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "ZernMC-Launcher/1.0");

        // No Authorization header is sent when the stored token is null or the literal "0".
        // Registering while signed out therefore goes out without a bearer token.
        if (AuthManager.getAccessToken() != null && !AuthManager.getAccessToken().equals("0")) {
            conn.setRequestProperty("Authorization", "Bearer " + AuthManager.getAccessToken());
        }

        conn.setDoOutput(true);

        try (java.io.OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        int statusCode = conn.getResponseCode();
        java.io.InputStream is = (statusCode >= 200 && statusCode < 300)
                ? conn.getInputStream()
                : conn.getErrorStream();
        // An error reply without a body has no error stream
        if (is == null) is = java.io.InputStream.nullInputStream();

        String responseBody;
        try (java.util.Scanner scanner = new java.util.Scanner(is,
                java.nio.charset.StandardCharsets.UTF_8.name())) {
            // The delimiter \A matches only at the start of input, so the scanner returns the
            // whole stream as a single token. An empty body has no token, and the result becomes
            // "".
            responseBody = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }

        conn.disconnect();

        // Only 200 counts as success here, so another 2xx code such as 201 still throws, after its
        // body has been read.
        if (statusCode != 200) {
            throw new java.io.IOException("HTTP " + statusCode + ": " + responseBody);
        }

        return responseBody;
    }

    public boolean isLoggedIn() {
        return AuthManager.isLoggedIn();
    }

    public String getCurrentUsername() {
        return AuthManager.getUsername();
    }

    public String getCurrentToken() {
        return AuthManager.getAccessToken();
    }

    /**
     * Holds the username and token handed back after register or login, both taken from
     * AuthManager once it has signed the user in.
     */
    public static class LoginResult {
        private String username;
        private String token;

        public LoginResult(String username, String token) {
            this.username = username;
            this.token = token;
        }

        public String getUsername() { return username; }
        public String getToken() { return token; }
    }

    public static class SessionInfo {
        private String username;
        private String token;
        private boolean passActive;
        private int role;
        private String roleName;

        public SessionInfo(String username, String token, boolean passActive, int role, String roleName) {
            this.username = username;
            this.token = token;
            this.passActive = passActive;
            this.role = role;
            this.roleName = roleName;
        }

        public String getUsername() { return username; }
        public String getToken() { return token; }
        public boolean isPassActive() { return passActive; }
        public int getRole() { return role; }
        public String getRoleName() { return roleName; }
    }
}
