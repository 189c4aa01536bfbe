package com.alnenex.client.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.ClientConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DesktopLauncherTest {

    /**
     * Two online worlds; world 1 is both marked default and named in default_world.
     */
    static final String WORLDS = "{\"ok\":true,\"data\":{\"worlds\":["
            + "{\"number\":1,\"host\":\"127.0.0.1\",\"port\":43676,\"label\":{\"en\":\"One\",\"ar\":\"\"},"
            + "\"online\":true,\"players\":3,\"is_default\":true},"
            + "{\"number\":2,\"host\":\"127.0.0.2\",\"port\":43677,\"label\":{\"en\":\"Two\",\"ar\":\"\"},"
            + "\"online\":true,\"players\":0,\"is_default\":false}],"
            + "\"default_world\":1,\"refresh_seconds\":60,\"server_time\":\"now\"}}";

    static HttpServer server;
    static String site;

    /**
     * Captured when the instance is built, before configured overwrites the statics, so restore
     * can put back the real values.
     */
    private final String host = ClientConfig.serverHost;
    private final int port = ClientConfig.serverPort;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The path prefix picks the failure: /bad/ gets truncated JSON with status 200, and
            // /down/ gets the full list with status 503.
            byte[] body = (path.startsWith("/bad/") ? "{\"ok\":tru" : WORLDS).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(path.startsWith("/down/") ? 503 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void configured() {
        ClientConfig.serverHost = "127.0.0.9";
        ClientConfig.serverPort = 1234;
    }

    @AfterEach
    void restore() {
        ClientConfig.serverHost = host;
        ClientConfig.serverPort = port;
    }

    private static String choose(String... args) throws IOException {
        // Every call gets the same 3000 time limit.
        return DesktopLauncher.chooseWorld(LaunchOptions.parse(args), 3000);
    }

    @Test
    void keepsTheConfiguredServerWhenTheWebsiteIsMissingOrBroken() throws IOException {
        int closed;
        // The port is bound and then closed, so a later connection to it should find nothing
        // listening.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // With no website.url there is no note and no change.
        assertNull(choose("--world=2"));
        // In order: a scheme other than http, an error status, unparsable JSON and a refused
        // connection. Each must fall back to the configured server.
        String[] notes = {
            choose("--website.url=ftp://127.0.0.1/", "--world=2"),
            choose("--website.url=" + site + "/down", "--world=2"),
            choose("--website.url=" + site + "/bad", "--world=2"),
            choose("--website.url=http://127.0.0.1:" + closed, "--world=2"),
        };
        for (String note : notes) {
            assertTrue(note.endsWith("using server 127.0.0.9:1234"), note);
        }
        assertEquals("127.0.0.9", ClientConfig.serverHost);
        assertEquals(1234, ClientConfig.serverPort);
    }

    @Test
    void switchesToTheChosenWorldOrTheDefault() throws IOException {
        String note = choose("--website.url=" + site, "--world=2");
        // The note gives the world count, the site with /api/v1/worlds appended, and the chosen
        // world's number, English label, host and port.
        assertEquals("worlds: 2 from " + site + "/api/v1/worlds; playing on world 2 Two (127.0.0.2:43677)", note);
        assertEquals("127.0.0.2", ClientConfig.serverHost);
        assertEquals(43677, ClientConfig.serverPort);

        note = choose("--website.url=" + site, "--world=5");
        // World 5 is absent, so the default world is used and the note says why.
        assertTrue(note.endsWith("playing on world 1 One (127.0.0.1:43676) (world 5 is not listed: the default world)"),
                note);
        assertEquals("127.0.0.1", ClientConfig.serverHost);
        assertEquals(43676, ClientConfig.serverPort);

        ClientConfig.serverPort = 1234;
        note = choose("--website.url=" + site, "--world=abc");
        // A world that is not a number also falls back to the default, but the note stops after
        // the address and gives no reason.
        assertTrue(note.endsWith("playing on world 1 One (127.0.0.1:43676)"), note);
        assertEquals(43676, ClientConfig.serverPort);
    }
}
