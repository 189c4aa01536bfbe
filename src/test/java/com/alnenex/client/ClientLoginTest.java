/*
 * Logs a client in against a Peer that listens on a loopback port and uses the same framing as the
 * client: one opcode byte, an unsigned two-byte length, then the payload. The Peer's constructor
 * points ClientConfig at its port, and answer accepts and replies on its own thread while login
 * blocks on the test thread. close puts the default host and port back, and bytes builds the
 * payloads.
 */
package com.alnenex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.GameSurface;
import com.alnenex.client.platform.ImageDecoder;
import com.alnenex.client.platform.Platform;
import com.alnenex.client.platform.TextLine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Logging in through the client's own connection code, against a server peer made here.
 */
class ClientLoginTest
{
	/**
	 * A Platform for tests: a cache folder, no images, and a count of exits.
	 */
	static final class TestPlatform extends Platform
	{
		/**
		 * Counted down by exit, so a test can wait for the client to end the program.
		 */
		final CountDownLatch exited = new CountDownLatch(1);

		public File cacheDirectory()
		{
			return new File(System.getProperty("java.io.tmpdir"));
		}

		public ImageDecoder imageDecoder()
		{
			return bytes -> (DecodedImage)null;
		}

		public void exit()
		{
			exited.countDown();
		}
	}

	/**
	 * A surface that keeps the last text screen and counts the pictures put on it.
	 */
	static class TestSurface implements GameSurface
	{
		volatile TextLine[] textScreen;
		volatile int frames;

		public void drawPixels(int[] pixels, int width, int height, int x, int y)
		{
			frames++;
		}

		public void drawLoadingBar(int progress, String message, boolean vertical)
		{
		}

		public void drawTextScreen(TextLine[] lines)
		{
			textScreen = lines;
		}
	}

	/**
	 * One server connection: reads the login frame, answers with the given frame.
	 */
	static final class Peer implements AutoCloseable
	{
		/**
		 * Port 0 lets the system choose a free port; the backlog of 1 on loopback serves the
		 * single client.
		 */
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		String name;
		String password;

		Peer() throws Exception
		{
			ClientConfig.serverHost = "127.0.0.1";
			ClientConfig.serverPort = server.getLocalPort();
		}

		/**
		 * Accepts the client and answers its login with opcode op and payload.
		 */
		void answer(int op, byte[] payload)
		{
			// login blocks until the answer arrives, so accepting and replying must run on a
			// thread started before it.
			new Thread(() -> {
				try
				{
					socket = server.accept();
					in = new DataInputStream(socket.getInputStream());
					out = new DataOutputStream(socket.getOutputStream());
					byte[] login = frame(14);
					int end = indexOf(login, 0);
					name = new String(login, 0, end, StandardCharsets.ISO_8859_1);
					// The login payload holds the name, a newline, the password and one more byte,
					// which is left out of the password.
					password = new String(login, end + 1, login.length - end - 2, StandardCharsets.ISO_8859_1);
					send(op, payload);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}).start();
		}

		/**
		 * The payload of the next frame, which must have opcode op.
		 */
		byte[] frame(int op) throws Exception
		{
			// A five-second timeout turns a frame that never comes into a failed test instead of a
			// hang.
			socket.setSoTimeout(5000);
			assertEquals(op, in.readUnsignedByte());
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			return b;
		}

		void send(int op, byte[] payload) throws Exception
		{
			out.write(op);
			out.writeShort(payload.length);
			out.write(payload);
			out.flush();
		}

		public void close() throws Exception
		{
			// Restores the defaults that the constructor replaced, then closes both sockets.
			ClientConfig.serverHost = ClientConfig.DEFAULT_HOST;
			ClientConfig.serverPort = ClientConfig.DEFAULT_PORT;
			server.close();
			if (socket != null)
				socket.close();
		}

		private static int indexOf(byte[] b, int from)
		{
			// Returns the index of the first newline at or after from, or -1 if there is none.
			for (int i = from; i < b.length; i++)
				if (b[i] == 10)
					return i;
			return -1;
		}
	}

	static byte[] bytes(Object... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof String)
			{
				b.writeBytes(((String)p).getBytes(StandardCharsets.ISO_8859_1));
				b.write(10);
			}
			else
				b.write((Integer)p);
		return b.toByteArray();
	}

	TestPlatform platform;
	client game;

	@BeforeEach
	void setUp()
	{
		platform = new TestPlatform();
		Platform.install(platform);
		client.prepareForLaunch();
		game = new client();
		game.graphics = new TestSurface();
	}

	@Test
	void acceptedLoginEntersTheGame() throws Exception
	{
		try (Peer peer = new Peer())
		{
			// The answer 2, 0, 7 gives rights 2 and, as the last check shows, player slot 7.
			peer.answer(2, bytes(2, 0, 7));
			game.login("alice", "secret");
			assertTrue(game.loggedIn);
			assertEquals(2, game.myPrivilege);
			assertEquals("alice", game.myUsername);
			assertEquals("alice", peer.name);
			assertEquals("secret", peer.password);
			assertEquals(client.myPlayer, game.playerArray[7]);
		}
	}

	@Test
	void refusedLoginShowsTheServersReason() throws Exception
	{
		try (Peer peer = new Peer())
		{
			peer.answer(3, bytes("That name is already online."));
			game.login("alice", "secret");
			assertFalse(game.loggedIn);
			assertEquals("That name is already online.", game.loginMessage2);
		}
	}

	@Test
	void unreachableServerIsShown() throws Exception
	{
		try (Peer peer = new Peer())
		{
			// With the listener closed before login, the connection attempt fails.
			peer.server.close();
			game.login("alice", "secret");
			assertFalse(game.loggedIn);
			assertEquals("Error connecting to server.", game.loginMessage1);
		}
	}

	@Test
	void closingLeavesTheGameAndEndsTheProgram() throws Exception
	{
		try (Peer peer = new Peer())
		{
			peer.answer(2, bytes(0, 0, 1));
			game.login("bob", "pw");
			game.closeRequested();
			game.mainLoop();
			// Closing sends frame 21 with an empty payload before the program exits.
			assertEquals(0, peer.frame(21).length);
			assertTrue(platform.exited.await(3, TimeUnit.SECONDS));
			assertFalse(game.loggedIn);
		}
	}

	@Test
	void theServerEndingTheConnectionLogsOut() throws Exception
	{
		try (Peer peer = new Peer())
		{
			peer.answer(2, bytes(0, 0, 1));
			game.login("bob", "pw");
			peer.socket.close();
			// Allows up to 100 ticks of 20 ms, about two seconds, for the client to notice the
			// closed socket.
			for (int i = 0; i < 100 && game.loggedIn; i++)
			{
				Thread.sleep(20);
				game.tick();
			}
			assertFalse(game.loggedIn);
			assertEquals("Connection lost.", game.loginMessage1);
		}
	}
}
