/*
 * Resolves a player name to a UUID string and caches it in memory. In online mode it first looks
 * in the userdata configuration; only when that has no entry does it fetch the profile JSON and
 * read its "id" field. It stores that raw 32-character value in the configuration, then adds
 * dashes and requires version 4. In offline mode it derives a version 3 name-based UUID locally.
 * Every failure yields CacheConf.UNKNOWN, and only resolved values enter the cache, so a failed
 * name is retried on the next call.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class UuidFetcher {
    private final JsonFetcher jsonFetcher;
    private final CreateUserdata createUserdata;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    /**
     * Chooses between handleOnlineMode and handleOfflineMode, and sets the version that
     * getOnlineUuid expects: 4 when true, 3 when false.
     */
    private final boolean checkOnlineMode;
    /**
     * Keyed by the exact username string, so "Steve" and "steve" are separate entries; each value
     * sits in a CacheUtils whose isExpiration decides whether it is still used.
     */
    private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

    public UuidFetcher(Main main, boolean checkOnlineMode) {
        // The assignments run inside the condition and short-circuit, so the first null dependency
        // stops the chain and the constructor throws.
        if (main == null ||
            (this.jsonFetcher = main.getJsonFetcher()) == null ||
            (this.createUserdata = main.getCreateUserdata()) == null ||
            (this.taskUtils = main.getTaskUtils()) == null ||
            (this.randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("UuidFetcher class failed to load!");
        }
        this.checkOnlineMode = checkOnlineMode;
        this.cacheUuid = new ConcurrentHashMap<>();
    }

    /**
     * The name is appended without encoding; getOfflineUuid runs isValidName first, so only
     * letters, digits and underscores reach this call on that path.
     */
    public String getWebsiteUrl(String username) {
        return new StringBuilder(CacheConf.PROFILE_URL)
                .append(username)
                .toString();
    }

    /**
     * Returns false only for a null name; true means the task was scheduled, and the result
     * arrives through randomUtils.callback, possibly as CacheConf.UNKNOWN.
     */
    public boolean getOfflineUuid(String username, Consumer<String> consumer, boolean checkSynchronously) {
        if (username == null) return false;
        this.taskUtils.runTaskAsynchronously(() -> this.randomUtils.callback(consumer, this.getOfflineUuid(username), checkSynchronously));
        return true;
    }

    /**
     * Validation comes before the cache lookup, and the cache comes before any configuration or
     * network access, so repeated lookups within the expiration period cost nothing.
     */
    public String getOfflineUuid(String username) {
        if (!this.isValidName(null, username, true))
            return CacheConf.UNKNOWN;

        if (this.isUuidCached(username))
            return this.getCachedUuid(username);

        return this.checkOnlineMode ?
                this.handleOnlineMode(username) :
                this.handleOfflineMode(username);
    }

    /**
     * The checks run in order: blank, length 3 to 16, then the character set. For example, "ab"
     * fails on length and "Steve!" fails on characters. Length counts untrimmed characters, so "
     * abc" passes the size check but fails the pattern because of the space.
     */
    public boolean isValidName(CommandSender user, String username, boolean checkConsole) {
        if (username == null || username.trim().isEmpty()) {
            this.randomUtils.sendError(user, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY, checkConsole);
            return false;
        }

        int usernameSize = username.length();
        if (usernameSize < 3 || usernameSize > 16) {
            this.randomUtils.sendError(user, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID, checkConsole);
            return false;
        }
        if (!username.matches("[a-zA-Z0-9_]+")) {
            this.randomUtils.sendError(user, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS, checkConsole);
            return false;
        }

        return true;
    }

    /**
     * An entry that exists but has expired counts as not cached, so a new lookup runs and
     * saveOfflineUuid replaces that entry.
     */
    private boolean isUuidCached(String username) {
        CacheUtils<String> saveUuid = this.cacheUuid.get(username);
        return saveUuid != null && !saveUuid.isExpiration();
    }

    /**
     * Precondition: isUuidCached returned true for this name; otherwise get returns null here.
     */
    private String getCachedUuid(String username) {
        return this.cacheUuid.get(username).getValue();
    }

    /**
     * Synchronized on this instance together with getConfUuid and confOfflineUuid, so reads and
     * writes of the userdata configuration do not interleave.
     */
    private synchronized boolean isUuidConf(FileConfiguration conf, String username) {
        return conf != null && conf.isSet(username);
    }

    private synchronized String getConfUuid(FileConfiguration conf, String username) {
        return this.createUserdata.getText(conf, username);
    }

    /**
     * Returns the UUID only if the length matches, the optional dash formatting succeeds, the
     * shape is right and the version matches. Example: "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Its version digit, the first of the third group, is
     * c, which is 12 and not 4, so the result is UNKNOWN.
     */
    private String getValidUuid(String uuid, int size, int version, boolean format) {
        if (this.checkSize(uuid, size)) {
            if (format) uuid = this.formatUuid(uuid);
            if (this.isValidUuid(uuid, version)) return uuid;
        }
        return CacheConf.UNKNOWN;
    }

    /**
     * Caches only a resolved UUID, so invalid results are never kept and the next call tries
     * again.
     */
    private String get(String username, String uuid, int size, int version, boolean format) {
        uuid = this.getValidUuid(uuid, size, version, format);
        if (!this.isUnresolved(uuid))
            this.saveOfflineUuid(username, uuid);
        return uuid;
    }

    /**
     * A value from nameUUIDFromBytes is already dashed (36 characters) and carries version 3.
     */
    private String handleOfflineMode(String username) {
        return this.get(username, this.handleGenerateOfflineUuid(username), 36, 3, false);
    }

    /**
     * The profile "id", whether fetched or read back from the configuration, is 32 characters
     * without dashes, so it is formatted before the version 4 check.
     */
    private String handleOnlineMode(String username) {
        return this.get(username, this.handleGenerateOnlineUuid(username), 32, 4, true);
    }

    /**
     * The checks run in order: blank, unresolved marker, exact length. Each failure logs to the
     * console and stops validation.
     */
    private boolean checkSize(String uuid, int size) {
        if (uuid == null || uuid.trim().isEmpty()) {
            this.randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
            return false;
        }
        if (this.isUnresolved(uuid)) {
            this.randomUtils.sendConsoleError("&cError! &cUnknown UUID creation!", false);
            return false;
        }
        if (uuid.length() != size) {
            this.randomUtils.sendConsoleError("&cError! &cThe size of UUID must be " + size + " characters!", false);
            return false;
        }
        return true;
    }

    /**
     * The regex allows any word character, so it only checks the shape. UUID.fromString rejects
     * non-hex digits with IllegalArgumentException, and then the version is compared.
     */
    private boolean isValidUuid(String uuid, int version) {
        if (!this.isValidUuidFormat(uuid)) {
            this.randomUtils.sendConsoleError("&cError! &cInvalid UUID format!", false);
            return false;
        }
        try {
            UUID id = UUID.fromString(uuid);
            if (id.version() != version) {
                this.randomUtils.sendConsoleError("&cError! &cIncorrect UUID version!", false);
                return false;
            }
        } catch (IllegalArgumentException ex) {
            this.randomUtils.sendConsoleError("&cError! &cUUID format is incorrect!", ex, false);
            return false;
        }
        return true;
    }

    private boolean isValidUuidFormat(String uuid) {
        return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
    }

    /**
     * Inserts four dashes when the string holds 32 consecutive word characters. Otherwise the
     * string is returned unchanged and the later format check rejects it.
     */
    private String formatUuid(String uuid) {
        return uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    /**
     * Configuration entries have no expiration, so a name fetched once is never fetched again,
     * even after its memory cache entry expires.
     */
    private String handleGenerateOnlineUuid(String username) {
        FileConfiguration conf = this.createUserdata.getUuiddata();
        if (!this.isUuidConf(conf, username)) {
            JsonObject json = this.jsonFetcher.fetchJson(this.getWebsiteUrl(username));
            if (json == null) {
                this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return CacheConf.UNKNOWN;
            }
            String uuid = this.jsonFetcher.getResult(json, "id");
            if (this.isUnresolved(uuid)) {
                this.randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
                return CacheConf.UNKNOWN;
            }
            this.confOfflineUuid(conf, username, uuid);
            return uuid;
        }
        return this.getConfUuid(conf, username);
    }

    /**
     * The same name always gives the same version 3 UUID. The input is case-sensitive, so a
     * different letter case gives a different UUID.
     */
    private String handleGenerateOfflineUuid(String username) {
        UUID offlineRealUuid;
        try {
            offlineRealUuid = UUID.nameUUIDFromBytes("OfflinePlayer:".concat(username).getBytes(Charsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            this.randomUtils.sendConsoleError("&cError! &cThe UUID creation failed!", ex, false);
            return CacheConf.UNKNOWN;
        }
        return offlineRealUuid.toString();
    }

    /**
     * The first unexpired value wins. A later value for the same name is only logged and is not
     * stored.
     */
    private void saveOfflineUuid(String username, String uuid) {
        if (username == null || uuid == null) {
            this.randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
            return;
        }
        if (this.isUuidCached(username)) {
            this.randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" +
                    "\n&f &8»" + " &fCached UUID: &b" + this.getCachedUuid(username) +
                    "\n&f &8»" + " &fUncached UUID: &b" + uuid +
                    "\n&f &8»" + " &fExpiration: &b" + this.cacheUuid.get(username).getExpirationFormatted(), false);
            return;
        }
        // sendConsoleError also carries this success message.
        this.randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and cached successfully!", false);
        this.cacheUuid.put(username, new CacheUtils<>(uuid));
    }

    /**
     * Never overwrites an existing configuration entry. A new entry is set and then persisted at
     * once through saveUuiddata.
     */
    private synchronized void confOfflineUuid(FileConfiguration conf, String username, String uuid) {
        if (username == null || uuid == null) {
            this.randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
            return;
        }
        if (this.isUuidConf(conf, username)) {
            this.randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" +
                    "\n&f &8»" + " &fSaved UUID: &b" + this.getConfUuid(conf, username) +
                    "\n&f &8»" + " &fUnsaved UUID: &b" + uuid, false);
            return;
        }
        this.randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", false);
        conf.set(username, uuid);
        this.createUserdata.saveUuiddata();
    }

    /**
     * Returns false only for a null player; the UUID is delivered through the callback once the
     * asynchronous task runs.
     */
    public boolean getOnlineUuid(Player user, Consumer<String> consumer, boolean checkSynchronously) {
        if (user == null) return false;
        this.taskUtils.runTaskAsynchronously(() -> this.randomUtils.callback(consumer, this.getOnlineUuid(user), checkSynchronously));
        return true;
    }

    /**
     * Takes the UUID from the Player object instead of fetching it. It expects the dashed
     * 36-character form and version 4 or 3 according to checkOnlineMode, and never caches the
     * result.
     */
    public String getOnlineUuid(Player user) {
        if (user == null) {
            this.randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
            return CacheConf.UNKNOWN;
        }
        if (!this.isValidName(null, user.getName(), true))
            return CacheConf.UNKNOWN;

        String uuid = user.getUniqueId().toString();
        return this.getValidUuid(uuid, 36, (this.checkOnlineMode ? 4 : 3), false);
    }

    /**
     * Every resolution step in this class uses this check to decide whether to stop, log or skip
     * caching.
     */
    public boolean isUnresolved(String uuid) {
        return PlatformUtils.checkUnknown(uuid, true);
    }
}
