/*
 * Checks that a new CacheUtils entry is unexpired under the configured lifetime and already
 * expired when CacheConf.CACHE_EXPIRATION is 0.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.*;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

import org.junit.jupiter.api.Test;

class CacheUtilsTest {

    @Test
    void anEntryExpiresCacheExpirationSecondsAfterItIsMade() {
        assertFalse(new CacheUtils<>("value").isExpiration());
        long lifetime = CacheConf.CACHE_EXPIRATION;
        CacheConf.CACHE_EXPIRATION = 0;
        try {
            assertTrue(new CacheUtils<>("value").isExpiration());
        } finally {
            // Restored because the static lifetime is shared by later tests.
            CacheConf.CACHE_EXPIRATION = lifetime;
        }
    }
}
