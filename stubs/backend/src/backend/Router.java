// Stand-in for the app's backend (https://api.backend.example/v2/): the route table.
// A route is an HTTP method plus a path pattern relative to /v2/, e.g. "consumer/{id}/follow".
// Literal segments win over {params} when two patterns match the same path, so
// "consumer/myfeed" is chosen before "consumer/{id}". New endpoints are added with router.add(...).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Router {

    /** Business error: answered as HTTP 200 with {"err":{"code":code}}. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String why) {
            super(why);
            this.code = code;
        }
    }

    /** Raw (non-JSON) reply, used for the images. */
    static final class Raw {
        final byte[] bytes;
        final String contentType;
        Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Returned by a handler to answer HTTP 404 (e.g. an unknown image). */
    static final Object NOT_FOUND = new Object();

    /** A handler returns the "data" element (a JsonElement, or null for {}), or a Raw reply. */
    interface Handler {
        Object handle(Req r) throws ApiError;
    }

    /** One request as the handlers see it. */
    static final class Req {
        final Store store;
        final String method;
        final String path;
        final Map<String, String> params;
        final Map<String, String> query;
        final JsonElement body;
        final String token;

        Req(Store store, String method, String path, Map<String, String> params, Map<String, String> query,
            JsonElement body, String token) {
            this.store = store;
            this.method = method;
            this.path = path;
            this.params = params;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        String param(String name) {
            return params.get(name);
        }

        /** Query value, or null when absent, empty or the literal text "null" (the client sends that for unset ids). */
        String q(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty() || v.equals("null")) return null;
            return v;
        }

        int qInt(String name, int def) {
            String v = q(name);
            if (v == null) return def;
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long qLong(String name, long def) {
            String v = q(name);
            if (v == null) return def;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(v);
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        /** Parses doubles such as "1.0E-4"; null when absent or unparsable. */
        Double qDouble(String name) {
            String v = q(name);
            if (v == null) return null;
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Creation-time cutoff for the items of this paged listing (see Store.listingCutoff). */
        long cutoff() {
            return store.listingCutoff(token, method + " " + path, qLong("timestamp", 0), qInt("page", 1));
        }

        String query() {
            String v = q("query");
            return v == null ? null : v.trim().toLowerCase();
        }

        JsonObject bodyObject() throws ApiError {
            if (body == null || body.isJsonNull()) return new JsonObject();
            if (!body.isJsonObject()) throw new ApiError(Store.ERR_INVALID_DATA, "body is not a JSON object");
            return body.getAsJsonObject();
        }

        JsonArray bodyArray() throws ApiError {
            if (body == null || body.isJsonNull()) throw new ApiError(Store.ERR_MISSING, "empty body");
            if (!body.isJsonArray()) throw new ApiError(Store.ERR_INVALID_DATA, "body is not a JSON array");
            return body.getAsJsonArray();
        }

        /** A body string value, trimmed; null when absent, null or empty. */
        String str(String key) throws ApiError {
            JsonObject o = bodyObject();
            JsonElement e = o.get(key);
            if (e == null || e instanceof JsonNull) return null;
            String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            s = s.trim();
            return s.isEmpty() ? null : s;
        }

        String required(String key) throws ApiError {
            String s = str(key);
            if (s == null) throw new ApiError(Store.ERR_MISSING, "missing " + key);
            return s;
        }

        /** The account behind the token header. */
        Store.Account user() throws ApiError {
            return store.accountForToken(token);
        }

        Store.Consumer consumer() throws ApiError {
            Store.Account a = user();
            if (!(a instanceof Store.Consumer)) throw new ApiError(Store.ERR_WRONG_ACCOUNT, "consumer token required");
            return (Store.Consumer) a;
        }

        Store.Merchant merchant() throws ApiError {
            Store.Account a = user();
            if (!(a instanceof Store.Merchant)) throw new ApiError(Store.ERR_WRONG_ACCOUNT, "merchant token required");
            return (Store.Merchant) a;
        }

        /** Consumer if the token is a consumer's, else null (still checks the token is valid). */
        Store.Consumer consumerOrNull() throws ApiError {
            Store.Account a = user();
            return a instanceof Store.Consumer ? (Store.Consumer) a : null;
        }
    }

    static final class Route {
        final String method;
        final String pattern;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        /** Path params if this route matches, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    if (path[i].isEmpty()) return null;
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }

        /** Literal segments as a bit string, earlier segments weigh more. Higher = more specific. */
        String specificity() {
            StringBuilder b = new StringBuilder();
            for (String s : segments) b.append(s.startsWith("{") ? '0' : '1');
            return b.toString();
        }
    }

    static final class Match {
        final Route route;
        final Map<String, String> params;

        Match(Route route, Map<String, String> params) {
            this.route = route;
            this.params = params;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    Match find(String method, String path) {
        String[] parts = path.split("/", -1);
        Match best = null;
        for (Route r : routes) {
            if (!r.method.equals(method)) continue;
            Map<String, String> p = r.match(parts);
            if (p == null) continue;
            if (best == null || r.specificity().compareTo(best.route.specificity()) > 0) best = new Match(r, p);
        }
        return best;
    }

    List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Route r : routes) out.add(r.method + " " + r.pattern);
        Collections.sort(out);
        return out;
    }
}
