/*
 * Drives the proxy service end to end against a local HttpServer whose response body is the
 * request target it received. The test is also the listener: each callback becomes a string such
 * as "connected 0 http HOST:5000 6000" in a shared list, which tests compare with the exact
 * expected sequence. Raw requests go over sockets to the service's HTTP proxy or transparent
 * ports. The service is a single shared instance, so every test starts it and tearDown always
 * stops it and the server, leaving the next test a stopped service. Chain addresses on port 1 are
 * ones the tests expect to fail.
 */
package io.agora.fpa.proxy;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpaProxyServiceTest implements IFpaServiceListener {
    private static final String HOST = FpaProxyService.LOCAL_HOST;
    private final FpaProxyService service = FpaProxyService.getInstance();
    /**
     * Synchronized so appends from whatever thread the service calls back on don't race with the
     * test thread reading the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private int dest;
    private String logDir;

    @Before
    public void setUp() throws IOException {
        // The destination answers with the request's target.
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().toString().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        dest = server.getAddress().getPort();
        // A fresh directory per test, so the log assertions see only that test's lines.
        logDir = Files.createTempDirectory("fpa").toString();
    }

    @After
    public void tearDown() {
        service.stop();
        server.stop(0);
    }

    /**
     * Every test goes through here, so each start uses app id "app"; the listener is attached only
     * after start has returned.
     */
    private void start(FpaProxyServiceConfig.Builder builder) throws Exception {
        service.start(builder.setAppId("app").build());
        service.setListener(this);
    }

    private void start() throws Exception {
        start(new FpaProxyServiceConfig.Builder(logDir));
    }

    public void onConnected(FpaProxyConnectionInfo info) { record("connected 0", info); }
    public void onAccelerationSuccess(FpaProxyConnectionInfo info) { record("accelerated 0", info); }
    public void onConnectionFailed(FpaProxyConnectionInfo info, FailedReason reason) { record("failed " + reason.code, info); }
    public void onDisconnectedAndFallback(FpaProxyConnectionInfo info, FailedReason reason) { record("fallback " + reason.code, info); }

    private void record(String event, FpaProxyConnectionInfo info) {
        events.add(event + " " + info.proxy_type + " " + info.dst_ip_or_domain + ":" + info.dest_port + " " + info.local_port);
    }

    /**
     * Sends the bytes unchanged and reads until the peer closes; HTTP/1.0 requests make the far
     * end close after one response.
     */
    private static String fetch(int port, String request) throws IOException {
        try (Socket socket = new Socket(HOST, port)) {
            socket.getOutputStream().write(request.getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    private static String get(int port) {
        // Absolute-form target, as a proxy expects; the echo server answers with just "/a?b".
        return "GET http://" + HOST + ":" + port + "/a?b HTTP/1.0\r\n\r\n";
    }

    /**
     * The chain's own fallback flag is always false, so only the config-wide
     * fallbackWhenNoChainAvailable decides fallback; the service's result code is returned, 0 on
     * success.
     */
    private int setChain(int chainId, int port, boolean fallback) {
        return service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig.Builder()
                .addChainInfo(chainId, HOST, port, false).fallbackWhenNoChainAvailable(fallback).build());
    }

    @Test
    public void httpProxyRequestThroughChainIsAccelerated() throws Exception {
        start();
        int port = service.getHttpProxyPort();
        assertEquals(0, setChain(1, dest, false));
        // (?s) lets .* cross the header lines, so only the status line and the echoed target in
        // the body are pinned.
        assertTrue(fetch(port, get(dest)).matches("(?s)HTTP/1.1 200.*\r\n/a\\?b"));
        // After the CONNECT reply the same socket carries a plain GET through the tunnel to the
        // server.
        String tunnel = fetch(port, "CONNECT " + HOST + ":" + dest + " HTTP/1.1\r\n\r\nGET /c HTTP/1.0\r\n\r\n");
        assertTrue(tunnel.matches("(?s)HTTP/1.1 200 Connection established.*\r\n/c"));
        String to = " http " + HOST + ":" + dest + " " + port;
        // Both the proxied GET and the tunnel each report connected then accelerated, with the
        // proxy port as local port.
        assertEquals(List.of("connected 0" + to, "accelerated 0" + to, "connected 0" + to, "accelerated 0" + to), events);
    }

    @Test
    public void requestWithoutChainFallsBackOnlyWhenAllowed() throws Exception {
        start();
        int port = service.getHttpProxyPort();
        setChain(1, 1, false);
        // A chain that cannot be reached and no fallback gives 502 and reason 1.
        assertTrue(fetch(port, get(dest)).startsWith("HTTP/1.1 502"));
        setChain(1, 1, true);
        // With fallback the request goes direct: "fallback 1", then "connected 0" but no
        // accelerated event.
        assertTrue(fetch(port, get(dest)).startsWith("HTTP/1.1 200"));
        server.stop(0);
        // Destination now down, so even the direct path fails: 502 and reason 2.
        assertTrue(fetch(port, get(dest)).startsWith("HTTP/1.1 502"));
        String to = " http " + HOST + ":" + dest + " " + port;
        assertEquals(List.of("failed 1" + to, "fallback 1" + to, "connected 0" + to, "failed 2" + to), events);
    }

    @Test
    public void transparentPortCarriesItsChainToTheDestination() throws Exception {
        start();
        setChain(7, 1, false);
        // A transparent port is bound to a chain id and destination; the request needs no absolute
        // target.
        int port = service.getTransparentProxyPort(new FpaChainInfo(7, HOST, dest, false));
        assertTrue(fetch(port, "GET /t HTTP/1.0\r\n\r\n").endsWith("\r\n/t"));
        int unchained = service.getTransparentProxyPort(new FpaChainInfo(8, HOST, dest, false));
        // Chain 8 was never configured, so the connection closes with no bytes and reports failed
        // 1 on that port.
        assertEquals("", fetch(unchained, ""));
        String to = " transparent " + HOST + ":" + dest + " ";
        assertEquals(List.of("connected 0" + to + port, "accelerated 0" + to + port, "failed 1" + to + unchained), events);
    }

    @Test
    public void parametersAndPortsLastFromStartToStop() throws Exception {
        // Before start, setParameters refuses with -1; after stop it does so again.
        assertEquals(-1, service.setParameters("{}"));
        start();
        assertEquals(0, service.setParameters("{\"key\":1}"));
        assertTrue(service.setParameters("junk") < 0);
        int port = service.getHttpProxyPort();
        service.stop();
        // stop closes the listening ports, and later port queries return negative values.
        assertThrows(ConnectException.class, () -> new Socket(HOST, port));
        assertTrue(service.getHttpProxyPort() < 0);
        assertTrue(service.getTransparentProxyPort(new FpaChainInfo(1, HOST, dest, true)) < 0);
        assertEquals(-1, service.setParameters("{}"));
    }

    @Test
    public void diagnosisKeepsInstallIdAndRenewsInstanceIdWithVersionAndBuildInfo() throws Exception {
        start();
        FpaProxyServiceDiagnosisInfo first = service.getDiagnosisInfo();
        service.stop();
        start();
        assertNotEquals("", first.installId);
        assertEquals(first.installId, service.getDiagnosisInfo().installId);
        // The install id survives a restart while the instance id is renewed per start.
        assertNotEquals(first.instanceId, service.getDiagnosisInfo().instanceId);
        assertNotEquals("", FpaProxyService.getSdkVersion());
        // Build info names the JVM's architecture, with amd64 written as x86_64.
        assertTrue(FpaProxyService.getSdkBuildInfo().contains(System.getProperty("os.arch").replace("amd64", "x86_64")));
    }

    @Test
    public void badConfigsAreRefusedAndBuilderKeepsDefaults() {
        assertThrows(RuntimeException.class, () -> new FpaProxyServiceConfig.Builder(""));
        assertThrows(RuntimeException.class, () -> service.start(null));
        FpaProxyServiceConfig noAppId = new FpaProxyServiceConfig.Builder(logDir).setAppId("").build();
        assertThrows(RuntimeException.class, () -> service.start(noAppId));
        assertEquals(-1, service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig.Builder().build()));
        assertEquals(-1, service.getTransparentProxyPort(null));
        // Null or empty tokens leave the earlier "t" in place, and a size of 0 leaves the 1024 KB
        // default.
        FpaProxyServiceConfig config = new FpaProxyServiceConfig.Builder("/tmp").setToken("t").setToken(null).setToken("")
                .setLogFileSizeKb(0).build();
        assertEquals("t", config.token);
        assertEquals(1024, config.fileSizeInKb);
    }

    @Test
    public void logKeepsLinesAtItsLevelWithinItsSize() throws Exception {
        // WARN level with a 1 KB file; twenty fallback requests produce more lines than that size
        // allows.
        start(new FpaProxyServiceConfig.Builder(logDir).setLogLevel(LogLevel.WARN).setLogFileSizeKb(1));
        setChain(1, 1, true);
        for (int i = 0; i < 20; i++) {
            fetch(service.getHttpProxyPort(), get(dest));
        }
        service.setParameters("{}");
        List<String> lines = Files.readAllLines(Path.of(logDir, "fpa_proxy.log"));
        // The size cap keeps fewer than twenty lines, and only WARN connection lines pass the
        // level.
        assertTrue(lines.size() > 0 && lines.size() < 20);
        assertTrue(lines.stream().allMatch(line -> line.contains(" WARN connection ")));
    }
}
