/*
 * Decides whether an address accepts a TCP connection on any port listed in CacheConf.SOCKETS, and
 * caches that result per address. The consumer overload runs the cached check on an async task and
 * passes the boolean to the consumer. On a cache miss the cached check tries each port in list
 * order and stops at the first one that connects. A cached result is reused until CacheUtils
 * reports it as expired.
 */
package cord.chronantivpn.hu.fetcher;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

public class SocketFetcher {

	private final RandomUtils randomUtils;
	private final TaskUtils taskUtils;

	/**
	 * Holds each address's scan result; a concurrent map because checks run on async tasks.
	 */
	private final ConcurrentHashMap<String, CacheUtils<Boolean>> cacheSocket;

	public SocketFetcher(Main main) {
		if (main == null || (this.randomUtils = main.getRandomUtils()) == null
						|| (this.taskUtils = main.getTaskUtils()) == null)
			throw new NullPointerException("SocketFetcher class failed to load!");

		this.cacheSocket = new ConcurrentHashMap<>();
	}

	public boolean checkSocket(final String address, final Consumer<Boolean> consumer) {
		if (address == null) return false;
		// The returned true only means the task was scheduled; the real result reaches the
		// consumer later.
		this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.checkSocket(address)));
		return true;
	}

	public boolean checkSocket(final String address) {
		final CacheUtils<Boolean> checkSocket = this.cacheSocket.get(address);

		if (checkSocket != null && !checkSocket.isExpiration())
			return checkSocket.getValue();

		final boolean checkBlacklist = this.checkBlacklist(address);
		// Replaces any expired entry for this address with the fresh result.
		this.cacheSocket.put(address, new CacheUtils<>(checkBlacklist));

		return checkBlacklist;
	}

	private boolean checkBlacklist(final String address) {
		// The loop returns true at the first port that connects; if no port connects, the result
		// is false.
		for (final Integer number: CacheConf.SOCKETS)
			if (this.checkSocket(address, number))
				return true;

		return false;
	}

	public boolean checkSocket(final String address, final int number) {
		try (final Socket socket = new Socket()) {
			// RandomUtils turns SET_SOCKET_TIMEOUT into milliseconds; a refused or timed-out
			// connect throws IOException, which counts as closed.
			socket.connect(new InetSocketAddress(address, number),
							this.randomUtils.getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
			return true;
		} catch (final IOException e) {}
		return false;
	}
}
