/*
 * Wraps a value with a wall-clock expiry so a cache can tell stale entries from fresh ones. The
 * lifetime is read from CacheConf.CACHE_EXPIRATION when the entry is made, so changing that field
 * affects only entries made afterwards.
 */
package mc.chronantivpn.hu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * A cached value stamped at creation with an expiry CacheConf.CACHE_EXPIRATION seconds ahead.
 */
public class CacheUtils<T> {

    private final T value;
    private final long expiration;

    public CacheUtils(T value) {
        this.value = value;
        // With the default 1800 seconds, an entry made at time t expires at t + 1,800,000 ms.
        this.expiration = System.currentTimeMillis() + CacheConf.CACHE_EXPIRATION * 1000L;
    }

    public T getValue() {
        return this.value;
    }

    public boolean isExpiration() {
        // Because of >=, an entry already counts as expired at the exact expiry millisecond.
        return System.currentTimeMillis() >= this.expiration;
    }

    public String getExpirationFormatted() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.expiration));
    }
}
