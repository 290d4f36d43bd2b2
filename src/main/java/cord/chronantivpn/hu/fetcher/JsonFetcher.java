/*
 * Fetches JSON over HTTP GET, mainly from the proxy-check service whose URL getWebsiteUrl builds,
 * and offers helpers to read and test values in the result. fetchJson parses the URL, opens and
 * configures a connection, checks the response code and content type, and parses the body with
 * Gson. Any failure logs a console message and yields null. getJson adds an in-memory cache keyed
 * by identifier plus index. The asynchronous overloads run the same work through TaskUtils and
 * hand the result to a consumer. getResult walks a key path, and checkJson and checkStatus build
 * yes/no decisions on top of it.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class JsonFetcher {
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;
    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
    /**
     * Not final because readJsonResponse creates a new Gson if this is null.
     */
    private Gson gson;

    public JsonFetcher(Main main) {
        if (main == null ||
            (this.randomUtils = main.getRandomUtils()) == null ||
            (this.taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("JsonFetcher class failed to load!");
        }
        this.cacheJson = new ConcurrentHashMap<>();
        this.gson = new Gson();
    }

    private String getCode() {
        return CacheConf.CODE;
    }

    public String getWebsiteUrl(String address) {
        String code = this.getCode();
        if (code.trim().isEmpty() || code.equals("none")) {
            return new StringBuilder(CacheConf.PROXY_CHECK_URL)
                    .append(address)
                    .append("?asn=1&cur=0")
                    .toString();
        }
        return new StringBuilder(CacheConf.PROXY_CHECK_URL)
                .append(address)
                .append("?key=")
                .append(code)
                .append("&asn=1&cur=0")
                .toString();
    }

    /**
     * Requires a non-null identifier and url and a positive index; true only means the task was
     * scheduled, and the consumer may receive null.
     */
    public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer) {
        if (identifier == null || url == null || index <= 0) return false;
        this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.getJson(identifier, index, url)));
        return true;
    }

    /**
     * The url is not part of the cache key, so a fresh entry for the same identifier and index is
     * returned whatever url is passed. A null identifier becomes "null" through String.valueOf.
     */
    public JsonObject getJson(String identifier, int index, String url) {
        final String identifierIndex = String.valueOf(identifier) + index;
        CacheUtils<JsonObject> saveJson = this.cacheJson.get(identifierIndex);
        if (saveJson != null && !saveJson.isExpiration())
            return saveJson.getValue();

        JsonObject fetch = this.fetchJson(url);
        // A null result is not cached, so a failed fetch is attempted again on the next call.
        if (fetch != null) {
            this.randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!", false);
            this.cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
        }
        return fetch;
    }

    public boolean fetchJson(String url, Consumer<JsonObject> consumer) {
        if (url == null) return false;
        this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.fetchJson(url)));
        return true;
    }

    /**
     * The finally block disconnects after validation or reading, including the early return for an
     * invalid response.
     */
    public JsonObject fetchJson(String url) {
        URL targetUrl = this.getUrl(url);
        if (targetUrl == null) return null;

        HttpURLConnection connection = this.openConnection(targetUrl);
        if (connection == null) return null;

        try {
            if (!this.isValidResponse(connection)) return null;
            return this.readJsonResponse(connection);
        } finally {
            this.closeConnection(connection);
        }
    }

    /**
     * Returns null for a blank string or a MalformedURLException, after logging.
     */
    public URL getUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            this.randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            this.randomUtils.sendConsoleError("&cError! &cInvalid URL format!", ex, false);
            return null;
        }
    }

    /**
     * Returns the connection only if setUrlConnection accepted it; an IOException or a rejected
     * setup gives null.
     */
    public HttpURLConnection openConnection(URL url) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                this.randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
            }
            if (this.setUrlConnection(connection))
                return connection;
        } catch (IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to open connection!", ex, false);
        }
        return null;
    }

    /**
     * getResponseCode returns -1 when the reply is not valid HTTP. Only 200 is accepted, and the
     * content type must contain "application/json", so "application/json; charset=utf-8" passes.
     */
    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            int code = connection.getResponseCode();
            if (code <= -1) {
                this.randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                this.randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + code, false);
                return false;
            }
            String content = connection.getContentType();
            if (content == null || !content.contains("application/json")) {
                this.randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }
        } catch (IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", ex, false);
            return false;
        }
        return true;
    }
    
    /**
     * InputStreamReader without a charset decodes with the platform default. Malformed JSON or a
     * top-level non-object raises JsonSyntaxException, which is logged and gives null.
     */
    private JsonObject readJsonResponse(HttpURLConnection connection) {
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                this.randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                if (this.gson == null) {
                    this.randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                    this.gson = new Gson();
                }
                JsonObject json = this.gson.fromJson(reader, JsonObject.class);
                if (json == null)
                    this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return json;
            }
        } catch (JsonSyntaxException | JsonIOException | IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
        }
        return null;
    }

    /**
     * The setup runs in order: GET method, read and connect timeouts, cache flag. The first
     * failure logs and returns false, and the later settings are skipped. A timeout of zero means
     * wait indefinitely, and a negative one raises IllegalArgumentException.
     */
    public boolean setUrlConnection(HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException ex) {
            this.randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", ex, false);
            return false;
        }
        try {
            connection.setReadTimeout(this.randomUtils.getMilliseconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(this.randomUtils.getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException ex) {
            this.randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", ex, false);
            return false;
        }
        try {
            // Throws IllegalStateException once the connection is already open.
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
        } catch (IllegalStateException ex) {
            this.randomUtils.sendConsoleError("&cError! &cThe connection is established already!", ex, false);
            return false;
        }
        return true;
    }

    /**
     * A null connection is only logged.
     */
    public void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        } else {
            this.randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
        }
    }

    /**
     * All keys but the last must name nested objects; the last is read as a string. Example: ("a",
     * "b") reads json.a.b. The index in the error message is 1-based. getAsString throws if the
     * final value is a nested object or a JSON null.
     */
    public String getResult(JsonObject json, String... values) {
        if (json == null || values == null || values.length == 0) {
            this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
            return CacheConf.UNKNOWN;
        }

        JsonObject currentJson = json;
        for (int i = 0; i < values.length - 1; i++) {
            String value = values[i];
            if (!currentJson.has(value) || !currentJson.get(value).isJsonObject()) {
                this.randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                return CacheConf.UNKNOWN;
            }
            currentJson = currentJson.getAsJsonObject(value);
        }

        String finalValue = values[values.length - 1];
        if (currentJson.has(finalValue)) {
            return currentJson.get(finalValue).getAsString();
        }

        this.randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!", false);
        return CacheConf.UNKNOWN;
    }

    /**
     * Returns defaultValue when initialValue counts as unknown to PlatformUtils.checkUnknown;
     * otherwise returns the PlatformUtils.equals comparison.
     */
    public boolean checkResult(String initialValue, String secondValue, boolean defaultValue) {
        if (PlatformUtils.checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        }
        return PlatformUtils.equals(initialValue, secondValue, defaultValue);
    }

    /**
     * Returns defaultValue for null JSON or an unresolved path, false if the value equals any
     * entry of jsonChecks, and otherwise true. Example: checks {"yes"} give false for "yes" and
     * true for "no"; an empty check list always gives true.
     */
    public boolean checkJson(JsonObject json, String[] jsonPath, String[] jsonChecks, boolean defaultValue) {
        if (json == null) return defaultValue;

        String jsonValue = this.getResult(json, jsonPath);
        if (PlatformUtils.checkUnknown(jsonValue, true)) {
            return defaultValue;
        }
        for (String jsonCheck : jsonChecks) {
            if (PlatformUtils.equals(jsonValue, jsonCheck, false)) return false;
        }
        return true;
    }

    /**
     * True only when the top-level "status" resolves and equals "ok"; a missing status makes
     * checkResult return false.
     */
    public boolean checkStatus(JsonObject json) {
        if (json != null && this.checkResult(this.getResult(json, "status"), "ok", false)) {
            return true;
        }

        this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
        return false;
    }
}
