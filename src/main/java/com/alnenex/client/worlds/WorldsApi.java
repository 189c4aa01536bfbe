package com.alnenex.client.worlds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the world list from a website at {@value #PATH}, within one deadline,
 * following a bounded number of checked redirects.
 */
public final class WorldsApi
{
	public static final int TIMEOUT_MS = 3000;

	public static final String PATH = "/api/v1/worlds";

	/**
	 * The largest answer read.
	 */
	static final int MAX_BYTES = 256 * 1024;

	/**
	 * How many redirects are followed.
	 */
	static final int MAX_REDIRECTS = 3;

	/**
	 * A retry is made only if at least this many milliseconds are left.
	 */
	static final int RETRY_MIN_MS = 500;

	/**
	 * A non-200 answer, or a redirect that was not followed.
	 */
	public static final class HttpStatusException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public final int status;

		HttpStatusException(int status, String addr)
		{
			this(status, addr, "");
		}

		/**
		 * A non-empty why is appended in parentheses after the address.
		 */
		HttpStatusException(int status, String addr, String why)
		{
			super("HTTP " + status + " from " + addr + (why.isEmpty() ? "" : " (" + why + ")"));
			this.status = status;
		}
	}

	private WorldsApi()
	{
	}

	/**
	 * Trims the website address, adds "http://" when no scheme is given, and
	 * drops trailing slashes.
	 *
	 * @return "" for a blank address; null for one that is no http/https URL, or
	 *         one with a query or fragment
	 */
	public static String normaliseWebsite(String site)
	{
		if (site == null)
			return "";

		String s = site.trim();
		if (s.isEmpty())
			return "";

		if (s.contains("://") == false)
			s = "http://" + s;

		// Trailing slashes go so that appending PATH gives exactly one slash between host and
		// path.
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);

		try
		{
			URI u = new URI(s);

			String scheme = u.getScheme();
			// The scheme is compared ignoring case, but s is returned as typed.
			if (scheme == null ||
				scheme.equalsIgnoreCase("http") == false &&
				scheme.equalsIgnoreCase("https") == false)
				return null;

			if (u.getHost() == null || u.getHost().isEmpty())
				return null;

			// PATH is appended at the end, so a query or fragment would come before it; such
			// addresses are refused.
			if (u.getRawQuery() != null || u.getRawFragment() != null)
				return null;

			return s;
		}
		catch (URISyntaxException e)
		{
			return null;
		}
	}

	public static String url(String site)
	{
		String base = normaliseWebsite(site);
		// Null for both an invalid and a blank address.
		return (base == null || base.isEmpty()) ? null : (base + PATH);
	}

	/**
	 * Fetch and parse, or throw.
	 *
	 * @throws IOException the site could not be reached in time, answered an error,
	 *         or sent an answer that could not be parsed
	 */
	public static WorldList load(String site, int timeoutMs, String userAgent) throws IOException
	{
		return WorldList.parse(fetch(site, timeoutMs, userAgent));
	}

	/**
	 * @param userAgent sent as the User-Agent header when not null
	 */
	public static String fetch(String site, int timeoutMs, String userAgent) throws IOException
	{
		String addr = url(site);
		if (addr == null)
			throw new IOException("no website address");

		// One deadline covers every connect, read and redirect, and the retry.
		long deadline = System.nanoTime() + (timeoutMs * 1_000_000L);

		try
		{
			return fetchOnce(addr, timeoutMs, deadline, userAgent);
		}
		catch (HttpStatusException e)
		{
			// Not retried: the website did answer.
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			// Not retried: the deadline or a read's timeout is already spent.
			throw e;
		}
		catch (TooLongException e)
		{
			// Not retried: the same oversized answer would come again.
			throw e;
		}
		catch (IOException e)
		{
			// Other failures get one retry, if enough time is left.
			if ((deadline - System.nanoTime()) / 1_000_000L < RETRY_MIN_MS)
				throw e;

			try
			{
				return fetchOnce(addr, timeoutMs, deadline, userAgent);
			}
			catch (IOException second)
			{
				// The first failure travels with the second as a suppressed exception.
				second.addSuppressed(e);
				throw second;
			}
		}
	}

	/**
	 * A type of its own, so fetch can pass it through without a retry.
	 */
	static final class TooLongException extends IOException
	{
		private static final long serialVersionUID = 1L;

		TooLongException()
		{
			super("the answer is too long (over " + MAX_BYTES + " bytes)");
		}
	}

	private static String fetchOnce(String start, int timeoutMs, long deadline,
		String userAgent) throws IOException
	{
		String addr = start;

		// Hops 0 to 2 may follow a redirect; a redirect at hop 3 throws, so at most 3 are
		// followed.
		for (int hop = 0; ; hop++)
		{
			HttpURLConnection c = (HttpURLConnection)new URL(addr).openConnection();
			try
			{
				// The smaller of timeoutMs and what is left, and at least 1, since 0 means no
				// timeout and a negative value is refused.
				c.setConnectTimeout(Math.max(1, Math.min(timeoutMs, remaining(deadline))));
				c.setReadTimeout(Math.max(1, Math.min(timeoutMs, remaining(deadline))));

				// Asks for a fresh answer, not one from a local HTTP cache.
				c.setUseCaches(false);

				// Redirects are followed by hand so each target can be checked.
				c.setInstanceFollowRedirects(false);

				c.setRequestProperty("Accept", "application/json");
				c.setRequestProperty("Connection", "close");

				if (userAgent != null)
					c.setRequestProperty("User-Agent", userAgent);

				c.connect();
				// Waiting for the response then cannot outlast the deadline.
				shorten(c, deadline);

				int code = c.getResponseCode();
				if (isRedirect(code))
				{
					if (hop >= MAX_REDIRECTS)
						throw new HttpStatusException(code, addr, "too many redirects");

					// A target that may not be followed throws HttpStatusException, which fetch
					// does not retry.
					addr = redirectTarget(code, addr, c.getHeaderField("Location"));
					continue;
				}

				if (code != HttpURLConnection.HTTP_OK)
					throw new HttpStatusException(code, addr);

				return read(c, deadline);
			}
			finally
			{
				// Also runs on continue, so each hop's connection is closed before the next opens.
				c.disconnect();
			}
		}
	}

	static boolean isRedirect(int code)
	{
		switch (code)
		{
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
			case 307: // Temporary Redirect
			case 308: // Permanent Redirect
				return true;

			default:
				return false;
		}
	}

	/**
	 * Resolves a redirect's Location against the current address. It is
	 * followed to https always, and to http only from http: never from https
	 * down to http.
	 *
	 * @return the address to follow
	 */
	static String redirectTarget(int code, String fromAddr, String location)
		throws HttpStatusException
	{
		if (location == null || location.trim().isEmpty())
			throw new HttpStatusException(code, fromAddr, "redirect without Location");

		String fromScheme;
		URI to;
		try
		{
			URI from = new URI(fromAddr);
			fromScheme = from.getScheme();
			// Relative targets resolve against the current address: "/x" from a page at "/a" on
			// the same host gives "/x" on that host.
			to = from.resolve(new URI(location.trim()));
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			throw new HttpStatusException(code, fromAddr, "bad redirect " + location);
		}

		String toScheme = to.getScheme();

		// Needs a host, so an opaque target such as mailto: is refused.
		boolean followable = toScheme != null && to.getHost() != null && !to.getHost().isEmpty()
			&& (toScheme.equalsIgnoreCase("https")
				|| toScheme.equalsIgnoreCase("http") && "http".equalsIgnoreCase(fromScheme));

		if (!followable)
			throw new HttpStatusException(code, fromAddr, "redirect to " + location + " not followed");

		return to.toString();
	}

	/**
	 * Read to the end, within the deadline and at most MAX_BYTES.
	 */
	private static String read(HttpURLConnection c, long deadline) throws IOException
	{
		InputStream in = c.getInputStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];

			for (;;)
			{
				// Each read gets only the time left, and this throws once the deadline passes, so
				// the deadline bounds the whole body.
				shorten(c, deadline);

				int n = in.read(buf);
				if (n < 0)
					break;

				// Checked before writing, so out never holds more than MAX_BYTES.
				if (out.size() + n > MAX_BYTES)
					throw new TooLongException();

				out.write(buf, 0, n);
			}

			// Decoded as UTF-8 whatever charset the response declares.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Cut the read timeout down to what is left of the deadline.
	 */
	private static void shorten(HttpURLConnection c, long deadline) throws SocketTimeoutException
	{
		int ms = remaining(deadline);

		try
		{
			c.setReadTimeout(ms);
		}
		catch (RuntimeException ignored)
		{
			// A connection that refuses the change keeps its earlier timeout.
		}
	}

	private static int remaining(long deadline) throws SocketTimeoutException
	{
		// Rounded down to whole milliseconds: 0.9 ms left counts as none and times out.
		long ms = (deadline - System.nanoTime()) / 1_000_000L;
		if (ms <= 0)
			throw new SocketTimeoutException("the website did not answer in time");

		// Capped to fit an int.
		return (int)Math.min(Integer.MAX_VALUE, ms);
	}
}
