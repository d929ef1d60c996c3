/*
 * Converts between AccountClient's types and the server's JSON using org.json: it writes the login
 * request and reads login, error and device-status replies. Every JSONException, including those
 * raised by the field checks here, is rethrown as a CodecException without detail. Required
 * strings must be present and non-blank, and are returned trimmed. The nested config object is
 * read by config, which also screens the MTU and bypass routes.
 */
package org.dalvato.jammervpn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict JSON adapter for the account server contract. */
final class OrgAccountJsonCodec implements AccountClient.JsonCodec {

    @Override
    public String loginRequestBody(String username, String password, String deviceLabel, String clientPublicKey)
            throws AccountClient.CodecException {
        try {
            JSONObject body = new JSONObject();
            // In org.json a null value leaves its key out of the object.
            body.put("username", username);
            body.put("password", password);
            body.put("public_key", clientPublicKey);
            if (deviceLabel != null && !deviceLabel.isEmpty()) {
                body.put("device_label", deviceLabel);
            }
            return body.toString();
        } catch (JSONException exception) {
            throw new AccountClient.CodecException();
        }
    }

    @Override
    public AccountClient.LoginSuccess parseLoginSuccess(String body)
            throws AccountClient.CodecException {
        try {
            JSONObject json = new JSONObject(body);
            // getJSONObject throws when config is absent or not an object; arguments are read in
            // order, so the first bad field ends parsing.
            return new AccountClient.LoginSuccess(
                    requiredString(json, "device_id"),
                    requiredString(json, "device_token"),
                    config(json.getJSONObject("config")));
        } catch (JSONException exception) {
            throw new AccountClient.CodecException();
        }
    }

    @Override
    public AccountClient.AccountError parseError(String body) throws AccountClient.CodecException {
        try {
            JSONObject json = new JSONObject(body);
            // Only error is required; max_devices and retry_after become null when absent or JSON
            // null.
            return new AccountClient.AccountError(
                    requiredString(json, "error"),
                    optionalLong(json, "max_devices"),
                    optionalLong(json, "retry_after"));
        } catch (JSONException exception) {
            throw new AccountClient.CodecException();
        }
    }

    @Override
    public AccountClient.DeviceStatus parseDeviceStatus(String body)
            throws AccountClient.CodecException {
        try {
            JSONObject json = new JSONObject(body);
            return new AccountClient.DeviceStatus(
                    requiredString(json, "status"),
                    config(json.getJSONObject("config")));
        } catch (JSONException exception) {
            throw new AccountClient.CodecException();
        }
    }

    private static ApprovedPairConfig config(JSONObject json) throws JSONException {
        return new ApprovedPairConfig(
                requiredString(json, "address"),
                requiredString(json, "dns"),
                requiredString(json, "server_public_key"),
                requiredString(json, "endpoint"),
                requiredString(json, "allowed_ips"),
                (int) requiredLong(json, "persistent_keepalive"),
                optionalMtu(json),
                optionalBypassRoutes(json));
    }

    private static Integer optionalMtu(JSONObject json) throws JSONException {
        // Absent and JSON null both mean no MTU was issued, leaving the default to later stages.
        if (!json.has("mtu") || json.isNull("mtu")) {
            return null;
        }
        Object value = json.get("mtu");
        // org.json parses 1420 as Integer or Long, but 1420.0 as Double and "1420" as a String, so
        // only the first is accepted.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("mtu must be an integer");
        }
        // The range is checked on the long, so values past the int range are rejected before the
        // cast.
        long number = ((Number) value).longValue();
        // This is the same range that PairedConfigValidator.requireMtu enforces.
        if (number < TunnelDefaults.MTU_MIN || number > TunnelDefaults.MTU_MAX) {
            throw new JSONException("mtu is out of range");
        }
        return (int) number;
    }

    private static List<String> optionalBypassRoutes(JSONObject json)
            throws JSONException {
        // Absent or null yields null, unlike an empty array, which becomes an empty list and still
        // goes through validateIssued.
        if (!json.has("bypass_routes") || json.isNull("bypass_routes")) {
            return null;
        }
        Object value = json.get("bypass_routes");
        if (!(value instanceof JSONArray)) {
            throw new JSONException("bypass_routes must be an array");
        }
        JSONArray array = (JSONArray) value;
        List<String> routes = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof String)) {
                throw new JSONException("bypass_routes entries must be strings");
            }
            routes.add((String) item);
        }
        try {
            // A rejection from validateIssued becomes a JSONException, so callers see a
            // CodecException.
            return BypassRoutes.validateIssued(routes);
        } catch (IllegalArgumentException malformed) {
            throw new JSONException("bypass_routes is invalid");
        }
    }

    private static String requiredString(JSONObject json, String field) throws JSONException {
        // getString throws when the key is missing and coerces numbers and booleans to text, so 5
        // yields "5"; the check below then rejects blank text.
        String value = json.getString(field);
        if (value == null || value.trim().isEmpty()) {
            throw new JSONException(field + " missing");
        }
        return value.trim();
    }

    private static long requiredLong(JSONObject json, String field) throws JSONException {
        // getLong throws when the key is missing and coerces numbers and numeric strings,
        // truncating fractions, so 25.9 yields 25.
        return json.getLong(field);
    }

    private static Long optionalLong(JSONObject json, String field) throws JSONException {
        return json.has(field) && !json.isNull(field) ? json.getLong(field) : null;
    }
}
