/*
 * Turns three account operations (login, logout and device status) into requests on a pluggable
 * Transport and maps each reply to an outcome enum, so response bodies never leave the class.
 * Login serialises the credentials through the JsonCodec and posts them, then chooses a result by
 * HTTP status. It parses the body only for statuses 200, 403, 423 and 429. Logout and device send
 * the device token as a Bearer authorization value. An IOException becomes NETWORK_ERROR, and any
 * other exception, unexpected status or unusable body becomes BAD_RESPONSE, so callers branch only
 * on outcomes.
 */
package org.dalvato.jammervpn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Transport-independent account-API client: builds the fixed-route requests and maps
 * every reply to a typed outcome without passing the response body on.
 */
public final class AccountClient {
    /**
     * Both collaborators are fixed at construction, and the client keeps no other state between
     * calls.
     */
    private final Transport transport;
    private final JsonCodec json;

    public AccountClient(Transport transport, JsonCodec json) {
        this.transport = transport;
        this.json = json;
    }

    public enum LoginOutcome {
        SUCCESS, INVALID_CREDENTIALS, DEVICE_LIMIT, LOCKED, RATE_LIMITED, NETWORK_ERROR, BAD_RESPONSE
    }

    /**
     * Only the fields that belong to the outcome are filled; the rest stay null or zero. For
     * example, a DEVICE_LIMIT result carries maxDevices but no token or config, and a LOCKED
     * result carries only retryAfterSeconds.
     */
    public static final class LoginResult {
        public final LoginOutcome outcome;
        public final String deviceId;
        public final String deviceToken;
        public final ApprovedPairConfig config;
        public final int maxDevices;
        public final long retryAfterSeconds;

        private LoginResult(LoginOutcome outcome, String deviceId, String deviceToken,
                            ApprovedPairConfig config, int maxDevices, long retryAfterSeconds) {
            this.outcome = outcome;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.config = config;
            this.maxDevices = maxDevices;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        static LoginResult success(String deviceId, String deviceToken, ApprovedPairConfig config) {
            return new LoginResult(LoginOutcome.SUCCESS, deviceId, deviceToken, config, 0, 0);
        }

        static LoginResult failure(LoginOutcome outcome) {
            return new LoginResult(outcome, null, null, null, 0, 0);
        }

        static LoginResult deviceLimit(int maxDevices) {
            return new LoginResult(LoginOutcome.DEVICE_LIMIT, null, null, null, maxDevices, 0);
        }

        static LoginResult retryAfter(LoginOutcome outcome, long retryAfterSeconds) {
            return new LoginResult(outcome, null, null, null, 0, retryAfterSeconds);
        }
    }

    public LoginResult login(String username, String password, String deviceName,
                             String devicePublicKey) {
        // The codec may fail before anything is sent; that is returned as BAD_RESPONSE instead of
        // being thrown to the caller.
        final byte[] body;
        try {
            body = json.loginRequestBody(username, password, deviceName, devicePublicKey)
                    .getBytes(StandardCharsets.UTF_8);
        } catch (CodecException e) {
            return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
        }
        final HttpReply reply;
        try {
            reply = transport.exchange("POST", "/v1/login", body, null);
        } catch (IOException e) {
            return LoginResult.failure(LoginOutcome.NETWORK_ERROR);
        } catch (Exception e) {
            return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
        }
        switch (reply.status) {
            case 200:
                try {
                    LoginSuccess success = json.parseLoginSuccess(reply.body);
                    return LoginResult.success(success.deviceId, success.deviceToken, success.config);
                } catch (CodecException e) {
                    return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
                }
            case 401:
                return LoginResult.failure(LoginOutcome.INVALID_CREDENTIALS);
            // A 403 counts as a device limit only when the body parses, the code is exactly
            // "device_limit" and maxDevices is present and non-negative; any other 403 becomes
            // BAD_RESPONSE.
            case 403: {
                AccountError error = parseError(reply.body);
                if (error == null
                        || !"device_limit".equals(error.code)
                        || error.maxDevices == null
                        || error.maxDevices < 0) {
                    return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
                }
                // The Long is unboxed and then narrowed to int, so a value above Integer.MAX_VALUE
                // wraps, e.g. 4294967299 becomes 3.
                return LoginResult.deviceLimit((int) (long) error.maxDevices);
            }
            // The 423 and 429 branches share one shape: the error code must match the status, and
            // retryAfterSeconds must be present and non-negative, or the reply is BAD_RESPONSE.
            case 423: {
                AccountError error = parseError(reply.body);
                if (error == null || !"locked".equals(error.code)
                        || !validRetryAfter(error.retryAfterSeconds)) {
                    return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
                }
                return LoginResult.retryAfter(LoginOutcome.LOCKED, error.retryAfterSeconds);
            }
            case 429: {
                AccountError error = parseError(reply.body);
                if (error == null || !"rate_limited".equals(error.code)
                        || !validRetryAfter(error.retryAfterSeconds)) {
                    return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
                }
                return LoginResult.retryAfter(LoginOutcome.RATE_LIMITED, error.retryAfterSeconds);
            }
            // Although 400 is listed explicitly, it falls into default, so a rejected request and
            // every unlisted status (including redirects) give BAD_RESPONSE.
            case 400:
            default:
                return LoginResult.failure(LoginOutcome.BAD_RESPONSE);
        }
    }

    public enum LogoutOutcome {
        LOGGED_OUT, INVALID_TOKEN, NETWORK_ERROR, BAD_RESPONSE
    }

    /**
     * Sends no body, only the token as a Bearer value. Status 204 means logged out, 401 means the
     * token was refused, and anything else is BAD_RESPONSE. A null token is concatenated as the
     * text "null".
     */
    public LogoutOutcome logout(String deviceToken) {
        try {
            HttpReply reply = transport.exchange("POST", "/v1/logout", null,
                    "Bearer " + deviceToken);
            if (reply.status == 204) {
                return LogoutOutcome.LOGGED_OUT;
            }
            if (reply.status == 401) {
                return LogoutOutcome.INVALID_TOKEN;
            }
            return LogoutOutcome.BAD_RESPONSE;
        } catch (IOException e) {
            return LogoutOutcome.NETWORK_ERROR;
        } catch (Exception e) {
            return LogoutOutcome.BAD_RESPONSE;
        }
    }

    public enum DeviceOutcome {
        ACTIVE, REVOKED, NETWORK_ERROR, BAD_RESPONSE
    }

    /**
     * The config is set only for ACTIVE; every failure result carries null.
     */
    public static final class DeviceResult {
        public final DeviceOutcome outcome;
        public final ApprovedPairConfig config;

        private DeviceResult(DeviceOutcome outcome, ApprovedPairConfig config) {
            this.outcome = outcome;
            this.config = config;
        }

        static DeviceResult active(ApprovedPairConfig config) {
            return new DeviceResult(DeviceOutcome.ACTIVE, config);
        }

        static DeviceResult failure(DeviceOutcome outcome) {
            return new DeviceResult(outcome, null);
        }
    }

    /**
     * A 401 is read as revocation. A 200 is accepted only when the parsed status is exactly
     * "active" and a config is present. A CodecException from parsing is caught by the generic
     * handler and becomes BAD_RESPONSE.
     */
    public DeviceResult device(String deviceToken) {
        try {
            HttpReply reply = transport.exchange("GET", "/v1/device", null,
                    "Bearer " + deviceToken);
            if (reply.status == 401) {
                return DeviceResult.failure(DeviceOutcome.REVOKED);
            }
            if (reply.status != 200) {
                return DeviceResult.failure(DeviceOutcome.BAD_RESPONSE);
            }
            DeviceStatus status = json.parseDeviceStatus(reply.body);
            if (!"active".equals(status.status) || status.config == null) {
                return DeviceResult.failure(DeviceOutcome.BAD_RESPONSE);
            }
            return DeviceResult.active(status.config);
        } catch (IOException e) {
            return DeviceResult.failure(DeviceOutcome.NETWORK_ERROR);
        } catch (Exception e) {
            return DeviceResult.failure(DeviceOutcome.BAD_RESPONSE);
        }
    }

    /** Ceil-minutes, never below one. */
    public static long retryMinutes(long retryAfterSeconds) {
        // Adding 59 before integer division rounds up: 61 s gives 120/60 = 2, 60 s gives 1, and 0
        // s gives 0, which max lifts to 1.
        return Math.max(1, (retryAfterSeconds + 59) / 60);
    }

    private static boolean validRetryAfter(Long retryAfterSeconds) {
        // Null means the field was absent from the error body. Because login builds LOCKED and
        // RATE_LIMITED results only after this check, those results never carry a negative wait.
        return retryAfterSeconds != null && retryAfterSeconds >= 0;
    }

    /**
     * Turning a parse failure into null lets each status branch reject an unparseable body and a
     * wrong code with the same condition.
     */
    private AccountError parseError(String body) {
        try {
            return json.parseError(body);
        } catch (CodecException e) {
            return null;
        }
    }

    public static final class HttpReply {
        public final int status;
        public final String body;

        public HttpReply(int status, String body) {
            this.status = status;
            // Normalising null to "" means the body field is never null, whatever the transport
            // passes in.
            this.body = body == null ? "" : body;
        }
    }

    public static final class LoginSuccess {
        public final String deviceId;
        public final String deviceToken;
        public final ApprovedPairConfig config;

        public LoginSuccess(String deviceId, String deviceToken, ApprovedPairConfig config) {
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.config = config;
        }
    }

    public static final class DeviceStatus {
        public final String status;
        public final ApprovedPairConfig config;

        public DeviceStatus(String status, ApprovedPairConfig config) {
            this.status = status;
            this.config = config;
        }
    }

    /**
     * The numeric fields are boxed so that an absent field (null) can be told apart from zero;
     * login checks for both null and negative values.
     */
    public static final class AccountError {
        public final String code;
        public final Long maxDevices;
        public final Long retryAfterSeconds;

        public AccountError(String code, Long maxDevices, Long retryAfterSeconds) {
            this.code = code;
            this.maxDevices = maxDevices;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /** Exchanges one request and returns the raw reply. */
    public interface Transport {
        /**
         * authorization is the whole Authorization value, e.g. "Bearer abc", and null sends no
         * header. A null body sends no request body. IOException is read as a network failure.
         */
        HttpReply exchange(String method, String path, byte[] body, String authorization)
                throws IOException;
    }

    /** JSON mapping for the account API; an unusable body throws. */
    public interface JsonCodec {
        String loginRequestBody(String username, String password, String deviceName,
                                String clientPublicKey) throws CodecException;

        LoginSuccess parseLoginSuccess(String body) throws CodecException;

        DeviceStatus parseDeviceStatus(String body) throws CodecException;

        AccountError parseError(String body) throws CodecException;
    }

    /** Thrown on parse failure; deliberately carries no body text. */
    public static final class CodecException extends Exception {
        /**
         * The message is fixed, so an exception raised while parsing never echoes server text into
         * logs or callers.
         */
        public CodecException() {
            super("unusable account API body");
        }
    }
}
