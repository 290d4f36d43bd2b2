/*
 * Fetches JSON from HTTP URLs, mainly a proxy-check service addressed by IP, and keeps parsed
 * results in a per-instance map keyed by value plus index until each entry reports expiration. A
 * lookup goes getJson, then fetchJson, which chains getUrl, openConnection (configured by
 * setUrlConnection), isValidResponse and readJsonResponse, and disconnects at the end; any failing
 * step logs to the console and yields null. The asynchronous overloads run the blocking versions
 * through taskUtils and hand the result, possibly null, to randomUtils.callback. getResult,
 * checkJson, checkResult and checkStatus then read nested fields out of a returned object, falling
 * back to CacheConf.UNKNOWN or a caller-supplied default.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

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
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;

    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
    private Gson gson;

    public JsonFetcher(Main main) {
        // The final fields are assigned inside the short-circuit condition, so a null main throws
        // before either is set, and a null randomUtils throws before taskUtils is read.
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null)
            throw new NullPointerException("JsonFetcher class failed to load!");
        cacheJson = new ConcurrentHashMap<>();
        gson = new Gson();
    }
    public String getCode() {
        return CacheConf.CODE;
    }
    public String getWebsiteUrl(String ip) {
        String code = getCode();
        return CacheConf.PROXY_CHECK_URL + ip + (code.trim().isEmpty() || code.equals("none") ? "?asn=1&cur=0" : "?key=" + code + "&asn=1&cur=0");
    }
    public boolean getJson(String value, int index, String url, Consumer<JsonObject> consumer, boolean sync) {
        if (value == null || url == null || index <= 0) return false;
        // The return value only reports that the arguments were accepted and the task was queued;
        // a failed fetch reaches the consumer as null.
        taskUtils.runTaskAsynchronously(() ->
                randomUtils.callback(consumer, getJson(value, index, url), sync));
        return true;
    }
    public JsonObject getJson(String value, int index, String url) {
        // Cache key combines the value and its index
        String valueIndex = value + index;
        CacheUtils<JsonObject> saveJson = cacheJson.get(valueIndex);
        // Only an unexpired entry is reused; an expired one falls through and is fetched again and
        // overwritten.
        if (saveJson != null && !saveJson.isExpiration()) return saveJson.getValue();
        JsonObject fetch = fetchJson(url);
        // Failed fetches are not cached, so every later call for the same key retries the request.
        if (fetch != null) {
            randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + value + "' &8(&5" + index + "&8) &fretrieved and cached successfully!", false);
            cacheJson.put(valueIndex, new CacheUtils<>(fetch));
        }
        return fetch;
    }
    public boolean fetchJson(String url, Consumer<JsonObject> consumer, boolean sync) {
        if (url == null) return false;
        taskUtils.runTaskAsynchronously(() ->
                randomUtils.callback(consumer, fetchJson(url), sync));
        return true;
    }
    public JsonObject fetchJson(String url) {
        URL parsedUrl = getUrl(url);
        if (parsedUrl == null) return null;
        HttpURLConnection connection = openConnection(parsedUrl);
        if (connection == null) return null;
        try {
            // The finally block disconnects whether the response was rejected, read, or threw.
            return isValidResponse(connection) ? readJsonResponse(connection) : null;
        } finally {
            closeConnection(connection);
        }
    }
    public URL getUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            randomUtils.sendConsoleError("&cError! &cInvalid URL format!", e, false);
            return null;
        }
    }
    public HttpURLConnection openConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
            // The connection is returned only when every setting in setUrlConnection was applied;
            // otherwise the caller gets null and skips the request.
            return setUrlConnection(connection) ? connection : null;
        } catch (IOException e) {
            randomUtils.sendConsoleError("&cError! &cFailed to open connection!", e, false);
            return null;
        }
    }

    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP, which is logged apart
            // from other non-200 codes.
            if (responseCode <= -1) {
                randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + responseCode, false);
                return false;
            }
            String content = connection.getContentType();
            // A substring test, so "application/json; charset=utf-8" is accepted as well.
            if (content == null || !content.contains("application/json")) {
                randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }
            return true;
        } catch (IOException e) {
            randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", e, false);
            return false;
        }
    }
    private JsonObject readJsonResponse(HttpURLConnection connection) {
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
                return null;
            }
            // The inner catch covers parse and read errors while reading the body; the outer one
            // covers getInputStream and closing the stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                if (gson == null) {
                    randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                    // Gson is recreated on demand if the field was cleared, so parsing can still
                    // go on.
                    gson = new Gson();
                }
                // Gson returns null for an empty body, which is logged and passed on as null.
                JsonObject json = gson.fromJson(reader, JsonObject.class);
                if (json == null) randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return json;
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", e, false);
                return null;
            }
        } catch (IOException e) {
            randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", e, false);
            return null;
        }
    }
    public boolean setUrlConnection(HttpURLConnection connection) throws IOException {
        try {
            // Each setting is tried in turn and the first failure returns false, so a partly
            // configured connection is never used.
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException e) {
            randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", e, false);
            return false;
        }
        try {
            // Both timeouts come from configuration, converted by randomUtils.getMilliseconds; a
            // negative result makes the setter throw IllegalArgumentException.
            connection.setReadTimeout(randomUtils.getMilliseconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(randomUtils.getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException e) {
            randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", e, false);
            return false;
        }
        try {
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
        } catch (IllegalStateException e) {
            randomUtils.sendConsoleError("&cError! &cThe connection is established already!", e, false);
            return false;
        }
        return true;
    }
    public void closeConnection(HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
        else randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
    }
    public String getResult(JsonObject json, String... values) {
        if (json == null || values == null || values.length == 0) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
            return CacheConf.UNKNOWN;
        }
        JsonObject currentJson = json;
        for (int i = 0; i < values.length - 1; i++) {
            String value = values[i];
            if (currentJson.has(value) && currentJson.get(value).isJsonObject()) {
                currentJson = currentJson.getAsJsonObject(value);
            } else {
                // The logged position counts from one, so a failure on the first name shows 1.
                randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                return CacheConf.UNKNOWN;
            }
        }
        String finalValue = values[values.length - 1];
        if (currentJson.has(finalValue)) {
            return currentJson.get(finalValue).getAsString();
        } else {
            randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!", false);
            return CacheConf.UNKNOWN;
        }
    }
    public boolean checkResult(String value, String otherValue, boolean defaultValue) {
        // A value that PlatformUtils treats as unknown short-circuits to defaultValue before any
        // comparison.
        if (PlatformUtils.checkUnknown(value, defaultValue)) return defaultValue;
        return PlatformUtils.equals(value, otherValue, defaultValue);
    }
    public boolean checkJson(JsonObject json, String[] path, String[] valuesToCheck, boolean defaultValue) {
        if (json == null) return defaultValue;
        String result = getResult(json, path);
        if (PlatformUtils.checkUnknown(result, true)) return defaultValue;
        for (String value : valuesToCheck) {
            if (PlatformUtils.equals(result, value, false)) return false;
        }
        return true;
    }
    public boolean checkStatus(JsonObject json) {
        // Passing false as default means a missing or unknown status counts as failure, which is
        // logged.
        if (json != null && checkResult(getResult(json, "status"), "ok", false)) return true;
        randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
        return false;
    }
}
