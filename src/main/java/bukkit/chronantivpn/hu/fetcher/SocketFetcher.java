/*
 * Tests whether an IP accepts a TCP connection on any port listed in CacheConf.SOCKETS and caches
 * the boolean per IP until the entry expires. The asynchronous overload runs the blocking check
 * through taskUtils and hands the result to randomUtils.callback.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

public class SocketFetcher {
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;

    private final ConcurrentHashMap<String, CacheUtils<Boolean>> cacheSocket;

    public SocketFetcher(Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null)
            throw new NullPointerException("SocketFetcher class failed to load!");
        cacheSocket = new ConcurrentHashMap<>();
    }
    public boolean checkSocket(String ip, Consumer<Boolean> consumer, boolean sync) {
        if (ip == null) return false;
        // True only means the check was queued; the outcome arrives through the consumer.
        taskUtils.runTaskAsynchronously(() ->
                randomUtils.callback(consumer, checkSocket(ip), sync));
        return true;
    }
    public boolean checkSocket(String ip) {
        CacheUtils<Boolean> cacheBoolean = cacheSocket.get(ip);
        if (cacheBoolean != null && !cacheBoolean.isExpiration()) return cacheBoolean.getValue();
        boolean result = checkBlacklist(ip);
        // Both outcomes are cached, so an address with no open port is not probed again until its
        // entry expires.
        cacheSocket.put(ip, new CacheUtils<>(result));
        return result;
    }
    // True if any configured port on the address accepts a connection
    private boolean checkBlacklist(String ip) {
        // Ports are tried in configured order and the loop stops at the first that connects; an
        // empty list gives false.
        for (int number : CacheConf.SOCKETS) {
            if (checkSocket(ip, number)) return true;
        }
        return false;
    }
    public boolean checkSocket(String ip, int number) {
        // Try-with-resources closes the socket after the probe; a refused, unreachable or
        // timed-out connect all surface as IOException and count as closed.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, number), randomUtils.getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
