/*
 * Resolves a username to a UUID string. In offline mode the UUID is derived from the name; in
 * online mode it is the id from a profile web endpoint, which is also stored in a userdata
 * configuration. The name is validated first and then looked up in an in-memory cache. On a miss,
 * the mode's generator produces a raw value, and get checks its length, dash format and version
 * before caching it. Failures are logged to the console and return CacheConf.UNKNOWN. Async
 * overloads run the same lookup on a task and pass the result to a consumer.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class UuidFetcher {

	private final JsonFetcher jsonFetcher;
	private final CreateUserdata createUserdata;
	private final TaskUtils taskUtils;
	private final RandomUtils randomUtils;

	/**
	 * Picks the generator used by getOfflineUuid and sets the version getOnlineUuid expects: 4
	 * when true, 3 when false.
	 */
	private final boolean checkOnlineMode;
	/**
	 * Maps usernames to cached UUIDs; only values that passed validation are stored, and nothing
	 * in this class removes entries.
	 */
	private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

	public UuidFetcher(final Main main, final boolean checkOnlineMode) {
		if (main == null || (this.jsonFetcher = main.getJsonFetcher()) == null
						|| (this.createUserdata = main.getCreateUserdata()) == null
						|| (this.taskUtils = main.getTaskUtils()) == null
						|| (this.randomUtils = main.getRandomUtils()) == null)
			throw new NullPointerException("UuidFetcher class failed to load!");

		this.checkOnlineMode = checkOnlineMode;
		this.cacheUuid = new ConcurrentHashMap<>();
	}

	public String getWebsiteUrl(final String username) {
		return CacheConf.PROFILE_URL + username;
	}

	public boolean getOfflineUuid(final String username, final Consumer<String> consumer) {
		if (username == null) return false;
		this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.getOfflineUuid(username)));
		return true;
	}

	public String getOfflineUuid(final String username) {
		// An invalid name returns UNKNOWN before the cache, the config or the network is touched.
		if (!this.isValidName(null, username, true)) return CacheConf.UNKNOWN;
		if (this.isUuidCached(username)) return this.getCachedUuid(username);

		return this.checkOnlineMode ? this.handleOnlineMode(username) : this.handleOfflineMode(username);
	}

	/**
	 * The sender may be null; it is passed with checkConsole to sendError. For example, "ab" fails
	 * the length check, "Ste-ve" fails the character check and "Steve_1" passes.
	 */
	public boolean isValidName(final CommandSender user, final String username, final boolean checkConsole) {
		if (username == null || username.trim().isEmpty()) {
			this.randomUtils.sendError(user, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY, checkConsole);
			return false;
		}

		final int usernameSize = username.length();

		// Length is measured on the untrimmed string, so " ab " passes here but then fails the
		// pattern because of its spaces.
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

	private boolean isUuidCached(final String username) {
		final CacheUtils<String> saveUuid = this.cacheUuid.get(username);
		return saveUuid != null && !saveUuid.isExpiration();
	}

	private String getCachedUuid(final String username) {
		// Callers check isUuidCached first, so this lookup expects an entry to be present.
		return this.cacheUuid.get(username).getValue();
	}

	/**
	 * These synchronized helpers and confOfflineUuid lock the same object, so config reads and the
	 * check-then-write never interleave.
	 */
	private synchronized boolean isUuidConf(final Configuration conf, final String username) {
		return conf != null && conf.contains(username);
	}

	private synchronized String getConfUuid(final Configuration conf, final String username) {
		return this.createUserdata.getText(conf, username);
	}

	/**
	 * The raw length is checked before dashes are added. For example, a 32-character online id
	 * becomes a 36-character dashed string, which must then parse as version 4.
	 */
	private String getValidUuid(final String uuid, final int size, final int version, final boolean format) {
		if (this.checkSize(uuid, size)) {
			String u = uuid;
			if (format) u = this.formatUuid(uuid);
			if (this.isValidUuid(u, version)) return u;
		}

		return CacheConf.UNKNOWN;
	}

	private String get(final String username, String uuid, final int size, final int version, final boolean format) {
		uuid = this.getValidUuid(uuid, size, version, format);
		// Unresolved results are not cached, so the next call tries again.
		if (!this.isUnresolved(uuid))
			this.saveOfflineUuid(username, uuid);
		return uuid;
	}

	private String handleOfflineMode(final String username) {
		// nameUUIDFromBytes gives a 36-character dashed version 3 UUID.
		return this.get(username, this.handleGenerateOfflineUuid(username), 36, 3, false);
	}

	private String handleOnlineMode(final String username) {
		// The endpoint's id comes as 32 characters without dashes, so get formats it and expects
		// version 4.
		return this.get(username, this.handleGenerateOnlineUuid(username), 32, 4, true);
	}

	private boolean checkSize(final String uuid, final int size) {
		if (uuid == null || uuid.trim().isEmpty()) {
			this.randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
			return false;
		}

		if (this.isUnresolved(uuid)) {
			this.randomUtils.sendConsoleError("&cError! &cUnknown UUID creation!", false);
			return false;
		}

		// For example, a dashed 36-character value fails here when size is 32.
		if (uuid.length() != size) {
			this.randomUtils.sendConsoleError("&cError! &cThe size of UUID must be " + size + " characters!", false);
			return false;
		}

		return true;
	}

	private boolean isValidUuid(final String uuid, final int version) {
		if (!this.isValidUuidFormat(uuid)) {
			this.randomUtils.sendConsoleError("&cError! &cInvalid UUID format!", false);
			return false;
		}

		try {
			// \w in the pattern also allows letters outside hex; fromString rejects those, and the
			// catch below handles that.
			final UUID id = UUID.fromString(uuid);

			if (id.version() != version) {
				this.randomUtils.sendConsoleError("&cError! &cIncorrect UUID version!", false);
				return false;
			}

			return true;
		} catch (final IllegalArgumentException ex) {
			this.randomUtils.sendConsoleError("&cError! &cUUID format is incorrect!", ex, false);
			return false;
		}
	}

	private boolean isValidUuidFormat(final String uuid) {
		return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
	}

	// Inserts the dashes into a 32-character UUID without separators
	private String formatUuid(final String uuid) {
		return uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
	}

	private String handleGenerateOnlineUuid(final String username) {
		final Configuration conf = this.createUserdata.getUuiddata();

		// The config acts as a lasting cache: the web endpoint is only queried for names not yet
		// stored there, and a stored value is still validated by get.
		if (!this.isUuidConf(conf, username)) {
			final JsonObject json = this.jsonFetcher.fetchJson(this.getWebsiteUrl(username));

			if (json == null) {
				this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
				return CacheConf.UNKNOWN;
			}

			final String uuid = this.jsonFetcher.getResult(json, "id");

			if (this.isUnresolved(uuid)) {
				this.randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
				return CacheConf.UNKNOWN;
			}

			// The undashed id is stored as is; dashes are added later, in get.
			this.confOfflineUuid(conf, username, uuid);
			return uuid;
		}

		return this.getConfUuid(conf, username);
	}

	private String handleGenerateOfflineUuid(final String username) {
		final UUID offlineRealUuid;

		try {
			// Hashes "OfflinePlayer:" plus the name, so the same name always yields the same UUID.
			offlineRealUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(Charsets.UTF_8));
		} catch (final IllegalArgumentException ex) {
			this.randomUtils.sendConsoleError("&cError! &cThe UUID creation failed!", ex, false);
			return CacheConf.UNKNOWN;
		}

		return offlineRealUuid.toString();
	}

	private void saveOfflineUuid(final String username, final String uuid) {
		if (username == null || uuid == null) {
			this.randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
			return;
		}

		// If another lookup cached this name first, the existing entry is kept and both values are
		// logged.
		if (this.isUuidCached(username)) {
			this.randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" +
							"\n&f &8» &fCached UUID: &b" + this.getCachedUuid(username) +
							"\n&f &8» &fUncached UUID: &b" + uuid +
							"\n&f &8» &fExpiration: &b" + this.cacheUuid.get(username).getExpirationFormatted(), false);
			return;
		}

		this.randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and cached successfully!", false);
		this.cacheUuid.put(username, new CacheUtils<>(uuid));
	}

	private synchronized void confOfflineUuid(final Configuration conf, final String username, final String uuid) {
		if (username == null || uuid == null) {
			this.randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
			return;
		}

		if (this.isUuidConf(conf, username)) {
			this.randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" +
							"\n&f &8» &fSaved UUID: &b" + this.getConfUuid(conf, username) +
							"\n&f &8» &fUnsaved UUID: &b" + uuid, false);
			return;
		}

		this.randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", false);
		conf.set(username, uuid);
		// Writes the userdata to storage after each new entry.
		this.createUserdata.saveUuiddata();
	}

	public boolean getOnlineUuid(final ProxiedPlayer user, final Consumer<String> consumer) {
		if (user == null) return false;
		this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.getOnlineUuid(user)));
		return true;
	}

	public String getOnlineUuid(final ProxiedPlayer user) {
		if (user == null) {
			this.randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
			return CacheConf.UNKNOWN;
		}

		// The proxied player's name is validated, but the cache is not consulted.
		if (!this.isValidName(null, user.getName(), true)) return CacheConf.UNKNOWN;

		final String uuid = user.getUniqueId().toString();
		// The proxy's UUID already has dashes, so no formatting is needed; only its length and
		// version are checked.
		return this.getValidUuid(uuid, 36, this.checkOnlineMode ? 4 : 3, false);
	}

	public boolean isUnresolved(final String uuid) {
		return PlatformUtils.checkUnknown(uuid, true);
	}
}
