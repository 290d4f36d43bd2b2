// Stand-in for the Bukkit API, which is not served here: only the members this plug-in calls,
// with the real kind and signature, so the jar built against it loads on a real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Keys are top-level names; dotted paths are not split.
public abstract class FileConfiguration {

    protected Map<String, Object> values = new LinkedHashMap<String, Object>();

    public boolean isSet(String path) {
        return this.values.containsKey(path);
    }

    public void set(String path, Object value) {
        this.values.put(path, value);
    }

    public String getString(String path) {
        Object value = this.values.get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(this.values.get(path));
    }

    public int getInt(String path) {
        Object value = this.values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = this.values.get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public void save(File file) throws IOException {
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public abstract String saveToString();
}
