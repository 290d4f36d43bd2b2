/*
 * Enables the plug-in on the host a subclass builds, with config.yml made from the shipped
 * defaults plus each test's settings. Tests then drive joins through host.join and read the
 * plug-in's helpers and CacheConf statics by reflection. One WebStandin, one plain-text HTTP
 * server and a root log handler are shared by every test in the JVM. Each test must call enable
 * first, since host and plugin() are unset until then.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandinHost;
import standin.WebStandin;

/**
 * The join check's jobs and the rules they rest on, run on one host's stand-in with the plug-in
 * enabled as the host enables it. The plug-in's objects are reached by reflection, since the
 * BungeeCord stand-in loads them from the built jar.
 */
abstract class PluginJobs {

    static WebStandin web;
    /**
     * Answers every path with 200 and the text/plain body ok, a reply that is not JSON.
     */
    static HttpServer textServer;
    /**
     * Concurrent because the plug-in may log from its own threads; it holds raw message texts
     * until enable or a test clears it.
     */
    static final Queue<String> log = new ConcurrentLinkedQueue<>();

    @TempDir
    File run;
    StandinHost host;

    abstract StandinHost newHost(File run, boolean onlineMode, WebStandin web);

    abstract Object plugin();

    @BeforeAll
    static void startWeb() throws IOException {
        if (web == null) {
            web = new WebStandin(0);
            textServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            textServer.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            });
            textServer.start();
            // On the root logger it sees every record passed up from any logger, the plug-in's
            // included.
            Logger.getLogger("").addHandler(new Handler() {
                public void publish(LogRecord record) {
                    log.add(record.getMessage());
                }

                public void flush() {
                }

                public void close() {
                }
            });
        }
    }

    /**
     * Also disables a second host that a test enabled itself; needs enable to have run.
     */
    @AfterEach
    void stop() {
        host.disable();
    }

    /** Enables the plug-in with config.yml's defaults and these settings, with no port to probe. */
    void enable(boolean onlineMode, Map<String, Object> settings) throws Exception {
        Map<String, Object> config = new Yaml().load(new FileReader("src/main/resources/config.yml"));
        // Each setting replaces the default of the same top-level key, or adds one.
        config.putAll(settings);
        dataFolder().mkdirs();
        // Written before the host starts, so the plug-in finds it when enabled.
        try (FileWriter writer = new FileWriter(new File(dataFolder(), "config.yml"))) {
            new Yaml().dump(config, writer);
        }
        host = newHost(run, onlineMode, web);
        host.enable();
        // Cleared only after enabling, so whatever startup put in SOCKETS, the log or posted is
        // dropped.
        sockets().clear();
        log.clear();
        web.posted.clear();
    }

    void enable(Map<String, Object> settings) throws Exception {
        enable(false, settings);
    }

    File dataFolder() {
        return new File(run, "plugins/AntiVPN");
    }

    /**
     * Gives the kick message, or null when the player was let in.
     */
    String join(String name, String address) throws Exception {
        return host.join(name, address, null);
    }

    @SuppressWarnings("unchecked")
    List<Integer> sockets() throws Exception {
        return (List<Integer>) cacheConf().getField("SOCKETS").get(null);
    }

    /**
     * Goes through the plug-in's class loader, so the statics read are those of the CacheConf the
     * plug-in uses.
     */
    Class<?> cacheConf() throws ClassNotFoundException {
        return Class.forName("mc.chronantivpn.hu.createconf.CacheConf", true, plugin().getClass().getClassLoader());
    }

    /** Calls the public method of that name whose parameters take these arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        search:
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                // wrap turns a primitive parameter type into its box, so an int parameter accepts
                // an Integer such as a port number.
                if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                    continue search;
                }
            }
            // Primitive results come back boxed, void gives null, and thrown exceptions arrive
            // wrapped in InvocationTargetException.
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    Object part(String getter) throws Exception {
        return call(plugin(), getter);
    }

    /**
     * Matches any message logged since the last clear, not only the newest.
     */
    boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void startWritesTheFilesAndReadsTheSettings() throws Exception {
        enable(Map.of("Code", "abc"));
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertTrue(new File(dataFolder(), "userdata.yml").isFile());
        // The Code setting must reach CacheConf.CODE and be the key in the lookup URL.
        assertEquals("abc", cacheConf().getField("CODE").get(null));
        assertEquals(web.url() + "/v2/203.0.113.10?key=abc&asn=1&cur=0", call(part("getJsonFetcher"), "getWebsiteUrl", "203.0.113.10"));
        assertNull(join("Alice", "203.0.113.10"));
    }

    @Test
    void anAddressInExceptionSkipsEveryCheck() throws Exception {
        enable(Map.of("Exception", List.of("203.0.113.30")));
        assertNull(join("Alice", "203.0.113.30"));
        // No retrieved and cached message means no lookup was made.
        assertFalse(logged("retrieved and cached"));
    }

    @Test
    void aLocalAddressIsKicked() throws Exception {
        enable(Map.of());
        assertEquals("(AntiVPN) Your IP address is invalid!", join("Alice", "127.0.0.2"));
        assertTrue(logged("The local IP address is banned!"));
    }

    @Test
    void offlineTheUuidMustBeTheNameBasedOne() throws Exception {
        enable(Map.of());
        assertNull(join("Alice", "203.0.113.10"));
        // nameUUIDFromBytes gives the version 3 UUID of OfflinePlayer:name; Bob's under Alice's
        // name fails, and a random version 4 UUID fails the version check.
        UUID other = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        assertEquals("(AntiVPN) Your UUID is invalid!", host.join("Alice", "203.0.113.10", other));
        assertEquals("(AntiVPN) Your UUID is invalid!", host.join("Carol", "203.0.113.10", UUID.randomUUID()));
        assertTrue(logged("Incorrect UUID version!"));
    }

    @Test
    void onlineTheUuidIsTheProfileIdKeptInUserdata() throws Exception {
        UUID kept = UUID.randomUUID();
        dataFolder().mkdirs();
        // Stored as name: 32 hex digits, dashes removed, so Bob is already known at enable.
        Files.write(new File(dataFolder(), "userdata.yml").toPath(), ("Bob: " + kept.toString().replace("-", "") + "\n").getBytes());
        enable(true, Map.of());
        assertNull(join("Alice", "203.0.113.10"));
        assertNull(host.join("Bob", "203.0.113.11", kept));
        assertEquals("(AntiVPN) Your UUID is invalid!", join("Bob", "203.0.113.11"));
        String userdata = new String(Files.readAllBytes(new File(dataFolder(), "userdata.yml").toPath()));
        assertTrue(userdata.contains("Alice: " + web.profileId("Alice").toString().replace("-", "")), userdata);
        Object uuidFetcher = part("getUuidFetcher");
        // 40 lookups on 8 threads run several at once; every name must still reach userdata, so no
        // write may drop another's entry.
        ExecutorService tasks = Executors.newFixedThreadPool(8);
        List<Future<Object>> lookups = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            String name = "Player" + i;
            lookups.add(tasks.submit(() -> call(uuidFetcher, "getOfflineUuid", name)));
        }
        for (Future<Object> lookup : lookups) {
            lookup.get();
        }
        tasks.shutdown();
        userdata = new String(Files.readAllBytes(new File(dataFolder(), "userdata.yml").toPath()));
        for (int i = 0; i < 40; i++) {
            assertTrue(userdata.contains("Player" + i + ": " + web.profileId("Player" + i).toString().replace("-", "")), userdata);
        }
    }

    @Test
    void theThirdNewNameFromOneAddressIsKicked() throws Exception {
        // With MaxCount 1, Alice and Bob pass and Ali is the first kicked; Alice, already seen
        // from that address, passes again.
        enable(Map.of("AddressLimiterCheck", true, "MaxCount", 1));
        assertNull(join("Alice", "203.0.113.10"));
        assertNull(join("Bob", "203.0.113.10"));
        assertEquals("(AntiVPN) Too many accounts use your IP address!", join("Ali", "203.0.113.10"));
        assertNull(join("Alice", "203.0.113.10"));
    }

    @Test
    void aKnownNameFromANewAddressIsKicked() throws Exception {
        enable(Map.of("SwitchAddress", true));
        assertNull(join("Alice", "203.0.113.10"));
        assertEquals("(AntiVPN) Your IP address has changed!", join("Alice", "203.0.113.11"));
        assertNull(join("Alice", "203.0.113.10"));
    }

    @Test
    void aProxyOrVpnLookupIsKicked() throws Exception {
        enable(Map.of());
        assertNull(join("Alice", "203.0.113.11"));
        assertEquals("(AntiVPN) VPN and proxy connections are not allowed!", join("Bob", "203.0.113.30"));
        assertEquals("(AntiVPN) VPN and proxy connections are not allowed!", join("Carol", "203.0.113.32"));
    }

    @Test
    void aFailedLookupLetsThePlayerStay() throws Exception {
        enable(Map.of("IsoCodeCheck", true));
        Field lookup = cacheConf().getField("PROXY_CHECK_URL");
        Object address = lookup.get(null);
        // The lookup now hits textServer, whose ok is not JSON; the player must still be let in
        // and the failure logged.
        lookup.set(null, "http://127.0.0.1:" + textServer.getAddress().getPort() + "/");
        try {
            assertNull(join("Alice", "203.0.113.20"));
            assertTrue(logged("the API status is not"));
        } finally {
            // The field is static, so the old URL returns even when an assertion fails.
            lookup.set(null, address);
        }
    }

    @Test
    void countriesOutsideIsoCodeAreKicked() throws Exception {
        enable(Map.of("IsoCodeCheck", true, "IsoCode", List.of("HU", "NL")));
        assertNull(join("Alice", "203.0.113.10"));
        assertEquals("(AntiVPN) Your country is not allowed!", join("Bob", "203.0.113.20"));
    }

    @Test
    void aKnownNameFromAnotherCountryIsKicked() throws Exception {
        enable(Map.of("SwitchIsocode", true));
        assertNull(join("Alice", "203.0.113.10"));
        assertNull(join("Alice", "203.0.113.12"));
        assertEquals("(AntiVPN) Your country has changed!", join("Alice", "203.0.113.20"));
    }

    @Test
    void everyKickIsReportedToDiscord() throws Exception {
        enable(Map.of("Url", web.url() + "/webhook"));
        join("Bob", "203.0.113.20");
        assertNull(web.posted.poll());
        join("Bob", "203.0.113.30");
        // Waits up to 10 seconds, as the post may come after join returns.
        JsonObject body = JsonParser.parseString(web.posted.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
        String description = body.getAsJsonArray("embeds").get(0).getAsJsonObject().get("description").getAsString();
        assertEquals("```md\nReason: VPN and proxy connections are not allowed\n```\n```md\nUser: Bob\n```\n```md\nAddress: 203.0.113.30\n```\n"
                + "```md\nCountry: NL\n```\n```md\nServer: Minecraft server\n```\n", description);
    }

    @Test
    void nothingIsPostedWithUrlNoneAndAFailedPostIsLogged() throws Exception {
        enable(Map.of());
        assertNotNull(join("Bob", "203.0.113.30"));
        assertNull(web.posted.poll(1, TimeUnit.SECONDS));
        // enable replaces host without disabling the old one, so it is disabled here first.
        host.disable();
        enable(Map.of("Url", web.url() + "/missing"));
        assertNotNull(join("Bob", "203.0.113.30"));
        assertTrue(logged("Discord webhook link not work!"));
    }

    @Test
    void anOpenPortFromSocketsIsFound() throws Exception {
        enable(Map.of());
        Object socketFetcher = part("getSocketFetcher");
        // A loopback socket on a free port; while it is open, the one-argument checkSocket must
        // find it through SOCKETS.
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sockets().add(open.getLocalPort());
            assertEquals(true, call(socketFetcher, "checkSocket", "127.0.0.1"));
        }
        assertEquals(false, call(socketFetcher, "checkSocket", "127.0.0.1", sockets().get(0)));
    }

    @Test
    void isUnresolvedNamesTheFirstRuleAnAddressBreaks() throws Exception {
        enable(Map.of());
        Object ipChecker = part("getIPChecker");
        String[][] cases = {{" ", "You didn't enter"}, {"Unknown", "A null IP"}, {"1.2.3.4.", "Cannot end with a dot"},
            {"1.2.3", "four sections"}, {"1.2.3.256", "between 0 and 255"}, {"1.2.x.4", "numerical values"},
            {"7.7.7.7", "The IP address is banned"}, {"192.0.2.1", "The test IP"}, {"10.1.2.3", "The local IP"}};
        for (String[] rule : cases) {
            // Cleared each round so an earlier case's message cannot satisfy this one.
            log.clear();
            assertEquals(true, call(ipChecker, "isUnresolved", null, rule[0], true), rule[0]);
            assertTrue(logged(rule[1]), rule[1]);
        }
        log.clear();
        assertEquals(false, call(ipChecker, "isUnresolved", null, "203.0.113.10", true));
        assertTrue(log.isEmpty());
    }

    @Test
    void namesMustBeThreeToSixteenPlainCharacters() throws Exception {
        enable(Map.of());
        Object uuidFetcher = part("getUuidFetcher");
        // abcdefghijklmnopq has 17 letters, one over the limit; ab is one under.
        String[][] cases = {{"", "null or empty"}, {"ab", "3 to 16"}, {"abcdefghijklmnopq", "3 to 16"}, {"a-b", "special characters"}};
        for (String[] rule : cases) {
            log.clear();
            assertEquals("Unknown", call(uuidFetcher, "getOfflineUuid", rule[0]), rule[0]);
            assertTrue(logged(rule[1]), rule[1]);
        }
        // A_b3 passes: four characters with an underscore gives the name-based UUID.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:A_b3".getBytes()).toString(), call(uuidFetcher, "getOfflineUuid", "A_b3"));
    }

    @Test
    void jsonFetcherErrorsGiveNullAndTheCacheKeepsAnswers() throws Exception {
        enable(Map.of());
        Object jsonFetcher = part("getJsonFetcher");
        String text = "http://127.0.0.1:" + textServer.getAddress().getPort() + "/";
        // One case per failure: a 404 from web, a non-JSON body from textServer, a malformed URL
        // and an empty one.
        String[][] cases = {{web.url() + "/missing", "Unexpected HTTP response code: 404"}, {text, "The response is not JSON!"},
            {"no url", "Invalid URL format!"}, {"", "URL cannot be null or empty!"}};
        for (String[] error : cases) {
            log.clear();
            assertNull(call(jsonFetcher, "fetchJson", error[0]), error[0]);
            assertTrue(logged(error[1]), error[1]);
        }
        JsonObject json = (JsonObject) call(jsonFetcher, "getJson", "203.0.113.10", 1, web.url() + "/v2/203.0.113.10");
        // An address the JSON does not hold gives Unknown and is logged; the asn field of the held
        // address also gives Unknown.
        assertEquals("Unknown", call(jsonFetcher, "getResult", json, new String[] {"203.0.113.11", "type"}));
        assertTrue(logged("does not contain the value '203.0.113.11'"));
        assertEquals("Unknown", call(jsonFetcher, "getResult", json, new String[] {"203.0.113.10", "asn"}));
        // Same address and second argument: the cached object comes back without fetching the text
        // URL.
        assertSame(json, call(jsonFetcher, "getJson", "203.0.113.10", 1, text));
        // Another second argument misses the cache, so the text URL is fetched and gives null.
        assertNull(call(jsonFetcher, "getJson", "203.0.113.10", 2, text));
    }
}
