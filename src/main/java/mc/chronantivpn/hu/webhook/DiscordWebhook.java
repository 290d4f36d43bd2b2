/*
 * Builds a webhook JSON body from the username, the avatar and the added embeds, and posts it in
 * one HTTP request. toJson writes nested maps, lists and strings as JSON by hand. Each Embed is an
 * ordered map whose nested objects come from its set helper. execute rebuilds the body from the
 * current fields on every call, so it can be called again after more embeds are added.
 */
package mc.chronantivpn.hu.webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts a message with embeds to a Discord webhook. The JSON body is written with the strings as
 * given, only quotes escaped, so a "\n" escape in a text reaches Discord as a line break. Null
 * fields are left out.
 */
public class DiscordWebhook {

    private final String url;
    private String avatarUrl;
    private String username;
    /**
     * Kept in the order they were added, and written to the JSON array in that order.
     */
    private final List<Embed> embeds = new ArrayList<Embed>();

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void addEmbed(Embed embed) {
        this.embeds.add(embed);
    }

    public void execute() throws IOException {
        // LinkedHashMap keeps insertion order, so the JSON always lists username, then avatar_url,
        // then embeds.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("username", this.username);
        body.put("avatar_url", this.avatarUrl);
        List<Object> embedList = new ArrayList<Object>();
        for (Embed embed : this.embeds) {
            // Only the embed's field map is sent, and toJson writes it as one JSON object.
            embedList.add(embed.fields);
        }
        // embeds is always present, written as [] when none were added, while username and
        // avatar_url are dropped when null.
        body.put("embeds", embedList);

        HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "AntiVPN-Webhook");
            // Output must be enabled before getOutputStream, which otherwise throws.
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the answer. Any status outside 200 to 299, for example 400
            // for a rejected body, becomes an IOException for the caller.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Discord webhook answered HTTP " + code);
            }
        } finally {
            // In finally, so the connection is released even when writing or the status check
            // throws.
            connection.disconnect();
        }
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Null values are skipped, so setAuthor("x", null, null) writes only
                // {"author":{"name":"x"}}.
                if (entry.getValue() != null) {
                    // The comma goes before every entry but the first: the builder holds only "{"
                    // (length 1) until an entry is written, even when earlier entries were skipped
                    // as null.
                    json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
                }
            }
            return json.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder json = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                // Same comma rule as for maps: the builder holds only "[" until the first item is
                // written.
                json.append(json.length() > 1 ? "," : "").append(toJson(item));
            }
            return json.append(']').toString();
        }
        // Every other value is written as a quoted string through toString, with only quotes
        // escaped: say "hi" becomes "say \"hi\"", and a number is quoted like text.
        return "\"" + value.toString().replace("\"", "\\\"") + "\"";
    }

    public static class Embed {

        /**
         * Ordered map of the embed's top-level keys; a second call to the same setter replaces the
         * earlier value.
         */
        private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        public Embed setAuthor(String name, String url, String icon) {
            // Stored as a nested object with keys name, url and icon_url; null parts are dropped
            // when written.
            return this.set("author", "name", name, "url", url, "icon_url", icon);
        }

        public Embed setDescription(String description) {
            this.fields.put("description", description);
            return this;
        }

        public Embed setThumbnail(String url) {
            return this.set("thumbnail", "url", url);
        }

        public Embed setFooter(String text, String icon) {
            return this.set("footer", "text", text, "icon_url", icon);
        }

        /**
         * pairs alternate key and value, so ("url", u) becomes the nested object {"url": u}.
         */
        private Embed set(String key, String... pairs) {
            Map<String, Object> object = new LinkedHashMap<String, Object>();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
            this.fields.put(key, object);
            return this;
        }
    }
}
