/*
 * Runs WorldsApi.load against a local HttpServer whose first path segment picks its behaviour. The
 * options are a redirect chain, an unusable or missing Location, an error status, a non-JSON or
 * ok=false body, an oversized body, a slow answer, or a body dropped partway through on the first
 * request only. hits counts requests per segment, so tests can show whether load retried or
 * stopped. Handlers run on a cached pool, so the five-second slow handler holds up no other
 * request, and stop interrupts it.
 */
package com.alnenex.client.worlds;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldsApiTest
{
	/**
	 * A single online world that is also the default.
	 */
	static final String BODY = "{\"ok\":true,\"data\":{\"worlds\":[{\"number\":1,\"host\":\"127.0.0.1\","
		+ "\"port\":43676,\"label\":{\"en\":\"One\",\"ar\":\"\u0639\u0627\u0644\u0645\"},\"online\":true,"
		+ "\"players\":3,\"is_default\":true}],\"default_world\":1,\"refresh_seconds\":60,"
		+ "\"server_time\":\"2024-01-01T00:00:00Z\"}}";

	/**
	 * Handlers run on pool threads, so the counts live in a concurrent map of atomic counters.
	 */
	static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	static ExecutorService pool;
	static HttpServer server;
	static String site;

	@BeforeAll
	static void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", WorldsApiTest::answer);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * The first path segment names the answer; the site given to load ends with it.
	 */
	static void answer(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		// The segment runs up to the next slash, which WorldsApi's appended path provides. For
		// example, "/r3" plus PATH gives key "r3".
		String key = path.substring(1, path.indexOf('/', 1));
		int hit = hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
		String body = BODY;
		int status = 200;
		if (key.matches("r[1-9]"))
		{
			// rN redirects to r(N-1) plus PATH: '3' - '1' = 2 gives /r2. So r3 takes three
			// redirects to reach r0, which answers with the list, and r4 needs four.
			x.getResponseHeaders().set("Location", "/r" + (key.charAt(1) - '1') + WorldsApi.PATH);
			status = 302;
		}
		else if (key.equals("ftp"))
		{
			// A Location with a scheme other than http or https cannot be followed, so the 301
			// reaches the caller.
			x.getResponseHeaders().set("Location", "ftp://127.0.0.1/worlds");
			status = 301;
		}
		else if (key.equals("noloc"))
			status = 307;
		else if (key.equals("404"))
			status = 404;
		else if (key.equals("bad"))
			body = "<html>maintenance</html>";
		else if (key.equals("false"))
			body = "{\"ok\":false,\"error\":{\"message\":\"closed\",\"code\":\"E1\"}}";
		else if (key.startsWith("size"))
			body = pad(BODY, WorldsApi.MAX_BYTES + Integer.parseInt(key.substring(4)));
		else if (key.equals("slow"))
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// shutdownNow interrupts the sleep, and the handler returns without answering.
				return;
			}
		}
		else if (key.equals("cut") && hit == 1)
		{
			// Headers and part of the body, then the connection drops.
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			out.write(BODY.getBytes(StandardCharsets.UTF_8), 0, 20);
			out.flush();
			throw new IOException("cut");
		}

		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static String pad(String s, int bytes)
	{
		StringBuilder b = new StringBuilder(s);
		// The count of UTF-8 bytes beyond one per char. Padding with single-byte spaces until
		// chars plus this reaches bytes makes the encoded length exactly bytes.
		int wide = s.getBytes(StandardCharsets.UTF_8).length - s.length();
		while (b.length() + wide < bytes)
			b.append(' ');

		return b.toString();
	}

	static int hits(String key)
	{
		AtomicInteger n = hits.get(key);
		// Zero for a segment that was never requested.
		return n == null ? 0 : n.get();
	}

	@Test
	void loadsTheListFromTheWebsite() throws IOException
	{
		WorldList list = WorldsApi.load(site + "/ok/", 3000, "test");

		assertEquals(1, list.worlds.size());
		World w = list.worlds.get(0);
		assertEquals("127.0.0.1", w.host);
		assertEquals(43676, w.port);
		assertEquals("\u0639\u0627\u0644\u0645", w.labelAr);
		assertEquals(1, list.defaultWorld().number);
	}

	@Test
	void followsAtMostThreeRedirectsAndRefusesUnfollowableOnes() throws IOException
	{
		assertEquals(1, WorldsApi.load(site + "/r3", 3000, null).worlds.size());

		WorldsApi.HttpStatusException e = assertThrows(WorldsApi.HttpStatusException.class,
			() -> WorldsApi.load(site + "/r4", 3000, null));
		assertEquals(302, e.status);
		assertTrue(e.getMessage().contains("too many redirects"), e.getMessage());
		// One request to r4 shows the redirect failure was not retried.
		assertEquals(1, hits("r4"));

		assertEquals(301, assertThrows(WorldsApi.HttpStatusException.class,
			() -> WorldsApi.load(site + "/ftp", 3000, null)).status);
		assertEquals(307, assertThrows(WorldsApi.HttpStatusException.class,
			() -> WorldsApi.load(site + "/noloc", 3000, null)).status);

		// Up to https always, down from https never.
		assertEquals("https://b.test/w", WorldsApi.redirectTarget(302, "http://a.test/x", "https://b.test/w"));
		assertThrows(WorldsApi.HttpStatusException.class,
			() -> WorldsApi.redirectTarget(302, "https://a.test/x", "http://a.test/w"));
	}

	@Test
	void readsAnAnswerUpToTheSizeCapAndNoFurther() throws IOException
	{
		assertEquals(1, WorldsApi.load(site + "/size0", 3000, null).worlds.size());

		assertThrows(WorldsApi.TooLongException.class, () -> WorldsApi.load(site + "/size1", 3000, null));
		// One request shows the over-long answer was not retried.
		assertEquals(1, hits("size1"));
	}

	@Test
	void failsOnAnErrorStatusBadBodyOrOkFalse()
	{
		assertEquals(404, assertThrows(WorldsApi.HttpStatusException.class,
			() -> WorldsApi.load(site + "/404", 3000, null)).status);
		// One request shows an error status is not retried.
		assertEquals(1, hits("404"));

		assertThrows(IOException.class, () -> WorldsApi.load(site + "/bad", 3000, null));

		IOException e = assertThrows(IOException.class, () -> WorldsApi.load(site + "/false", 3000, null));
		assertTrue(e.getMessage().contains("ok=false (closed)"), e.getMessage());
	}

	@Test
	void retriesADroppedAnswerOnceButNotATimeout()
	{
		assertEquals(1, assertDoesNotThrow(() -> WorldsApi.load(site + "/cut", 3000, null)).worlds.size());
		// Two requests: the dropped answer and one successful retry.
		assertEquals(2, hits("cut"));

		long start = System.nanoTime();
		assertThrows(SocketTimeoutException.class, () -> WorldsApi.load(site + "/slow", 700, null));
		long ms = (System.nanoTime() - start) / 1_000_000L;
		// The slow handler waits five seconds against a 700 limit. Failing within 2000 ms shows
		// load gave up without retrying.
		assertTrue(ms < 2000, ms + " ms");
	}
}
