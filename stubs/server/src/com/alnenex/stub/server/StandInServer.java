/*
 * A plain stand-in for the game's server: just enough of one to log in, walk, chat and try the
 * client's packets against. It speaks the protocol in README.md ("Stand-in game server
 * protocol") on 127.0.0.1 only, and keeps nothing once it stops.
 */
package com.alnenex.stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInServer
{
	static final int BASE_X = 3200, BASE_Y = 3200, SIZE = 104;
	static final int START_X = 3222, START_Y = 3222;
	static final int TICK_MS = 600;

	static final int[] TABS = { 2423, 3917, 638, 3213, 1644, 5608, 1151, 18852, 5065, 5715, 2449,
		904, 147, 962 };

	static final int SPECIAL_BAR = 7574;

	/**
	 * The special bar's ten pieces, left to right: the children of 7574 other than its
	 * clickable area (7562), its sprite (7564), the layer under the pieces (7575) and its
	 * text (7586).
	 */
	static final int[] SPEC_PIECES = { 7576, 7577, 7578, 7579, 7580, 7581, 7582, 7583, 7584, 7585 };

	static final int SPEC_BUTTON = 7562, SPEC_TEXT = 7586;

	static final int RUN = 173;

	/**
	 * The stand-in cache's chat-box dialog, main interface, its side interface and walkable
	 * interface.
	 */
	static final int DIALOG = 15000, CHEST = 15010, CHEST_SIDE = 15030, WALKABLE = 15050;

	/**
	 * The clan tab: its name and rank texts, the four Select buttons (Invite, Kick, Pro/De-Mote,
	 * Delete) and the first of its 200 mates slots.
	 */
	static final int CLAN_NAME = 18853, CLAN_RANK = 18854, CLAN_INVITE = 18857, CLAN_KICK = 18858,
		CLAN_PROMOTE = 18859, CLAN_DELETE = 18860, CLAN_SLOTS = 18865;

	final int port;

	/**
	 * Rights by name long, from --rights and ::rank; other names have 0.
	 */
	final Map<Long, Integer> rights = new HashMap<Long, Integer>();

	final Map<Integer, Player> online = new TreeMap<Integer, Player>();

	/**
	 * Every name long that has logged in since the start.
	 */
	final Set<Long> known = new HashSet<Long>();

	/**
	 * A short wall east of the start tiles, region-local x 26, y 20 to 24, as x << 8 | y.
	 */
	final Set<Integer> blocked = new HashSet<Integer>();

	int ticks;

	StandInServer(int port)
	{
		this.port = port;
		for (int y = 20; y <= 24; y++)
			blocked.add(26 << 8 | y);
	}

	public static void main(String[] args) throws IOException
	{
		int port = -1, web = -1;
		StandInServer s = null;
		try
		{
			port = Integer.parseInt(args[0]);
			s = new StandInServer(port);
			for (int i = 1; i < args.length; i++)
			{
				if (args[i].startsWith("--web="))
					web = Integer.parseInt(args[i].substring(6));
				else if (args[i].startsWith("--rights="))
				{
					for (String pair : args[i].substring(9).split(","))
					{
						int colon = pair.lastIndexOf(':');
						s.rights.put(nameToLong(pair.substring(0, colon)),
							Integer.parseInt(pair.substring(colon + 1)));
					}
				}
				else
					throw new IllegalArgumentException(args[i]);
			}
		}
		catch (RuntimeException e)
		{
			System.err.println("usage: java -jar stub-server.jar PORT [--web=PORT] [--rights=name:R,...]");
			System.exit(2);
		}

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket listener = new ServerSocket(port, 50, loopback);
		if (web >= 0)
			s.startWeb(new InetSocketAddress(loopback, web));

		ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
		final StandInServer server = s;
		clock.scheduleAtFixedRate(server::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
		System.out.println("stand-in server on 127.0.0.1:" + port
			+ (web >= 0 ? ", world list on http://127.0.0.1:" + web + "/api/v1/worlds" : ""));

		while (true)
		{
			Socket socket = listener.accept();
			new Thread(() -> server.serve(socket)).start();
		}
	}

	/**
	 * GET /api/v1/worlds: this server as world 1, the default.
	 */
	void startWeb(InetSocketAddress at) throws IOException
	{
		HttpServer http = HttpServer.create(at, 0);
		http.createContext("/api/v1/worlds", ex ->
		{
			int players;
			synchronized (this)
			{
				players = online.size();
			}
			String json = "{\"ok\":true,\"data\":{\"worlds\":[{\"number\":1,\"country\":\"\","
				+ "\"host\":\"127.0.0.1\",\"port\":" + port + ",\"label\":\"Stand-in server\","
				+ "\"online\":true,\"players\":" + players + ",\"is_default\":true}],"
				+ "\"default_world\":1,\"refresh_seconds\":60,\"server_time\":\""
				+ Instant.now() + "\"}}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			boolean ok = "GET".equals(ex.getRequestMethod())
				&& "/api/v1/worlds".equals(ex.getRequestURI().getPath());
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
			if (ok)
			{
				try (OutputStream o = ex.getResponseBody())
				{
					o.write(body);
				}
			}
			ex.close();
		});
		http.start();
	}

	/**
	 * One connection, from its login packet to its end.
	 */
	void serve(Socket socket)
	{
		Player p = null;
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			p = new Player(socket);
			In login = read(in);
			if (login.op != 14)
				return;
			String name = login.str().trim();
			String password = login.str();
			if (!login(p, name, password))
				return;

			while (true)
				handle(p, read(in));
		}
		catch (IOException e)
		{
			// The connection ended.
		}
		finally
		{
			if (p != null)
				remove(p);
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	static In read(DataInputStream in) throws IOException
	{
		int op = in.readUnsignedByte();
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		return new In(op, payload);
	}

	synchronized boolean login(Player p, String name, String password)
	{
		long l = nameToLong(name);
		String refusal = null;
		if (l == 0)
			refusal = "Please enter a valid name.";
		else if (password.isEmpty())
			refusal = "Your password is empty.";
		for (Player o : online.values())
			if (o.nameLong == l)
				refusal = "That name is already online.";
		if (refusal != null)
		{
			System.out.println("login refused for " + name + ": " + refusal);
			p.send(3, new Out().s(refusal));
			return false;
		}

		int index = 1;
		while (online.containsKey(index))
			index++;
		p.index = index;
		p.name = name;
		p.nameLong = l;
		p.rights = rights.getOrDefault(l, 0);
		p.x = START_X + (index - 1) % 3;
		p.y = START_Y + (index - 1) / 3 % 3;

		p.send(2, new Out().b(p.rights).w(index));
		p.send(73, new Out().w(BASE_X).w(BASE_Y).b(0));
		Out walls = new Out().w(blocked.size());
		for (int t : blocked)
			walls.b(t >> 8).b(t & 0xff);
		p.send(85, walls);
		p.send(81, new Out().w(p.x).w(p.y));
		for (int tab = 0; tab < TABS.length; tab++)
			p.send(71, new Out().b(tab).w(TABS[tab]));
		// Every player holds a special attack weapon, so the combat tab shows its bar.
		p.send(171, new Out().w(SPECIAL_BAR).b(0));
		spec(p, 100);
		for (int skill = 0; skill < 23; skill++)
		{
			int level = skill == 3 ? 10 : 1;
			p.send(134, new Out().b(skill).b(level).b(level));
		}
		p.send(110, new Out().b(p.energy));
		p.send(36, new Out().w(RUN).i(0));
		p.send(126, new Out().w(CLAN_NAME).s("ClanName:@whi@ " + display(name)));
		p.send(126, new Out().w(CLAN_RANK).s("Rank:@whi@ Owner"));
		for (Player o : online.values())
		{
			p.send(90, o.added());
			o.send(90, p.added());
		}
		p.send(74, new Out().w(0));
		p.send(253, new Out().s("Welcome to the stand-in server."));

		online.put(index, p);
		known.add(l);
		System.out.println("login " + name + " (index " + index + ", rights " + p.rights + ")");
		return true;
	}

	synchronized void remove(Player p)
	{
		if (online.get(p.index) != p)
			return;
		online.remove(p.index);
		for (Player o : online.values())
			o.send(91, new Out().w(p.index));
		System.out.println("logout " + p.name);
	}

	synchronized void handle(Player p, In in) throws IOException
	{
		switch (in.op)
		{
		case 4:
		{
			String text = in.str();
			System.out.println("chat " + p.name + ": " + text);
			for (Player o : online.values())
				if (o != p)
					o.send(196, new Out().s(p.name).b(p.rights).s(text));
			break;
		}
		case 103:
			command(p, in.str());
			break;
		case 150:
		case 151:
		case 152:
			privateToOther(p, in);
			break;
		case 164:
		{
			int count = in.u8();
			p.steps.clear();
			for (int i = 0; i < count && in.left() >= 4; i++)
				p.steps.add(new int[] { in.u16(), in.u16() });
			System.out.println("walk " + p.name + ": " + p.steps.size() + " steps from " + p.x
				+ "," + p.y);
			break;
		}
		case 185:
			button(p, in.u16());
			break;
		case 218:
			report(p, in.u64(), in.u8(), in.u8());
			break;
		case 21:
			logout(p);
			break;
		case 40:
			System.out.println(p.name + ": continue " + in.u16());
			p.send(240, new Out().w(65535));
			break;
		case 244:
			System.out.println(p.name + ": amount " + in.i32());
			break;
		case 245:
			named(p, longToName(in.u64()));
			break;
		case 130:
			System.out.println(p.name + ": interface closed");
			break;
		case 95:
			System.out.println(p.name + ": chat modes " + in.u8() + " " + in.u8() + " " + in.u8());
			break;
		case 120:
			System.out.println(p.name + ": tab " + in.u8() + " shown");
			break;
		case 148:
			System.out.println(p.name + ": update countdown seen");
			break;
		default:
			System.out.println(p.name + ": op " + in.op + " (" + in.data.length + " bytes) ignored");
		}
	}

	/**
	 * A private message (150) or a trade (151) or duel (152) request to the named player: passed
	 * on when that player is online; a message to anyone else gets a status line back.
	 */
	void privateToOther(Player p, In in)
	{
		String to = in.str(), text = in.op == 150 ? in.str() : null;
		Player o = null;
		for (Player q : online.values())
			if (q.nameLong == nameToLong(to))
				o = q;
		String what = in.op == 150 ? "message" : in.op == 151 ? "trade request" : "duel request";
		System.out.println(what + " " + p.name + " to " + to + (text != null ? ": " + text : "")
			+ (o == null ? " (not online)" : ""));
		if (o == null)
		{
			if (text != null)
				p.send(155, new Out().s(to + " is not online."));
		}
		else if (text == null)
			o.send(in.op == 151 ? 156 : 157, new Out().s(p.name));
		else
		{
			o.send(153, new Out().s(p.name).b(p.rights).s(text));
			p.send(154, new Out().s(o.name).s(text));
		}
	}

	void button(Player p, int id) throws IOException
	{
		if (id == 152 || id == 153)
			p.set(RUN, id - 152);
		else if (id == 18840 || id == 18846)
		{
			int setting = id == 18840 ? 101 : 102;
			p.set(setting, 1 - p.setting(setting));
		}
		else if (id == SPEC_BUTTON)
		{
			p.specialArmed = !p.specialArmed;
			p.send(126, new Out().w(SPEC_TEXT).s((p.specialArmed ? "@yel@" : "") + "Special Attack"));
			System.out.println(p.name + ": special attack " + (p.specialArmed ? "armed" : "disarmed"));
		}
		else if (id == 2458)
			logout(p);
		else if (id >= CLAN_INVITE && id <= CLAN_DELETE)
		{
			System.out.println(p.name + ": button " + id + " asks for a name");
			p.clanAction = id;
			p.send(243, new Out().b(2));
		}
		else
			System.out.println(p.name + ": button " + id);
	}

	/**
	 * A name typed into the name prompt: for a clan button, Invite lists it among the clan mates,
	 * Kick and Delete take it off, Pro/De-Mote is only written down.
	 */
	void named(Player p, String name)
	{
		int action = p.clanAction;
		p.clanAction = 0;
		String mate = display(name);
		System.out.println(p.name + ": name " + name + (action == CLAN_INVITE ? " (clan invite)"
			: action == CLAN_KICK ? " (clan kick)" : action == CLAN_PROMOTE ? " (clan pro/de-mote)"
			: action == CLAN_DELETE ? " (clan delete)" : ""));
		int before = p.clan.size();
		if (action == CLAN_INVITE && !p.clan.contains(mate) && before < 200)
			p.clan.add(mate);
		else if (action == CLAN_KICK || action == CLAN_DELETE)
			p.clan.remove(mate);
		for (int i = 0; i < Math.max(before, p.clan.size()); i++)
			p.send(126, new Out().w(CLAN_SLOTS + i).s(i < p.clan.size() ? p.clan.get(i) : ""));
	}

	/**
	 * A name as shown: each word starts with a capital, '_' is a space.
	 */
	static String display(String name)
	{
		StringBuilder b = new StringBuilder(name.replace('_', ' ').toLowerCase());
		for (int i = 0; i < b.length(); i++)
			if (i == 0 || b.charAt(i - 1) == ' ')
				b.setCharAt(i, Character.toUpperCase(b.charAt(i)));
		return b.toString();
	}

	void logout(Player p) throws IOException
	{
		p.send(109, new Out());
		// Output first, so the 109 is not lost if the socket is reset.
		p.socket.shutdownOutput();
		p.socket.close();
	}

	void report(Player p, long name, int rule, int mute)
	{
		String reported = longToName(name);
		if (!known.contains(name))
		{
			System.out.println("report by " + p.name + " not sent: no player named " + reported);
			p.send(253, new Out().s("Report not sent: no player of that name."));
			return;
		}
		boolean muted = mute != 0 && p.rights >= 1 && p.rights <= 3;
		System.out.println("report by " + p.name + ": name=" + reported + " rule=" + rule + " mute="
			+ (muted ? "on" : "off"));
		p.send(253, new Out().s("Thank you, your report has been received."));
	}

	void command(Player p, String text)
	{
		System.out.println("command " + p.name + ": " + text);
		String[] a = text.trim().split(" +");
		try
		{
			switch (a[0] + "/" + a.length)
			{
			case "update/2":
				for (Player o : online.values())
					o.send(114, new Out().w(word(a[1])));
				return;
			case "flash/2":
				p.send(24, new Out().b(number(a[1], 13)));
				return;
			case "multi/2":
				p.send(61, new Out().b(number(a[1], 1)));
				return;
			case "rank/3":
			{
				long l = nameToLong(a[1]);
				int r = number(a[2], 255);
				String name = a[1];
				rights.put(l, r);
				for (Player o : online.values())
					if (o.nameLong == l)
					{
						o.rights = r;
						name = o.name;
					}
				for (Player o : online.values())
					o.send(253, new Out().s(name + ":" + r + ":rank:"));
				return;
			}
			case "spec/2":
				spec(p, number(a[1], 100));
				return;
			case "song/2":
				p.send(74, new Out().w(word(a[1])));
				return;
			case "jingle/2":
				p.send(121, new Out().w(word(a[1])).w(4000));
				return;
			case "sound/2":
				p.send(174, new Out().w(word(a[1])).b(1).w(0));
				return;
			case "stopsong/1":
				p.send(74, new Out().w(65535));
				return;
			case "level/3":
			{
				int level = number(a[2], 255);
				p.send(134, new Out().b(number(a[1], 22)).b(level).b(level));
				return;
			}
			case "dialog/1":
				p.send(240, new Out().w(DIALOG));
				return;
			case "overlay/1":
				p.send(241, new Out().w(CHEST).w(CHEST_SIDE));
				return;
			case "walkable/1":
				p.walkable = !p.walkable;
				p.send(242, new Out().w(p.walkable ? WALKABLE : 65535));
				return;
			case "amount/1":
			case "name/1":
				p.clanAction = 0;
				p.send(243, new Out().b(a[0].equals("amount") ? 1 : 2));
				return;
			}
		}
		catch (IllegalArgumentException e)
		{
			// A bad number: answered as an unknown command.
		}
		p.send(253, new Out().s("Unknown command"));
	}

	/**
	 * Shows special energy P (0-100) on the bar: P/10 of its pieces moved off it (op 70).
	 */
	static void spec(Player p, int percent)
	{
		for (int i = 0; i < SPEC_PIECES.length; i++)
			p.send(70, new Out().w(SPEC_PIECES[i]).w(i < percent / 10 ? 500 : 0).w(0));
	}

	static int word(String s)
	{
		return number(s, 65535);
	}

	static int number(String s, int max)
	{
		int n = Integer.parseInt(s);
		if (n < 0 || n > max)
			throw new IllegalArgumentException(s);
		return n;
	}

	/**
	 * One step for each walking player; run energy goes down a point a step while running and
	 * comes back a point every third tick while not.
	 */
	synchronized void tick()
	{
		ticks++;
		for (Player p : online.values())
		{
			boolean running = p.setting(RUN) == 1;
			int[] step = p.steps.poll();
			if (step != null)
			{
				int x = step[0], y = step[1];
				String stop = null;
				if (Math.abs(x - p.x) > 1 || Math.abs(y - p.y) > 1)
					stop = "a jump to " + x + "," + y;
				else if (x < BASE_X || y < BASE_Y || x >= BASE_X + SIZE || y >= BASE_Y + SIZE
					|| blocked.contains((x - BASE_X) << 8 | (y - BASE_Y)))
					stop = x + "," + y + " is blocked";
				if (stop != null)
				{
					System.out.println("walk " + p.name + " stopped at " + p.x + "," + p.y + ": " + stop);
					p.steps.clear();
					continue;
				}
				p.x = x;
				p.y = y;
				p.send(81, new Out().w(x).w(y));
				for (Player o : online.values())
					if (o != p)
						o.send(90, p.added());
				if (running && p.energy > 0)
				{
					p.send(110, new Out().b(--p.energy));
					if (p.energy == 0)
						p.set(RUN, 0);
				}
			}
			if (!running && p.energy < 100 && ticks % 3 == 0)
				p.send(110, new Out().b(++p.energy));
		}
	}

	/**
	 * Base 37: a-z are 1 to 26 in either case, 0-9 are 27 to 36, anything else 0; at most 12
	 * characters, trailing zeros dropped.
	 */
	static long nameToLong(String s)
	{
		long l = 0;
		for (int i = 0; i < s.length() && i < 12; i++)
		{
			char c = Character.toLowerCase(s.charAt(i));
			l *= 37;
			if (c >= 'a' && c <= 'z')
				l += c - 'a' + 1;
			else if (c >= '0' && c <= '9')
				l += c - '0' + 27;
		}
		while (l != 0 && l % 37 == 0)
			l /= 37;
		return l;
	}

	/**
	 * The reverse of nameToLong, with '_' for a zero digit.
	 */
	static String longToName(long l)
	{
		StringBuilder b = new StringBuilder();
		for (; l > 0; l /= 37)
		{
			int d = (int)(l % 37);
			b.append(d == 0 ? '_' : d <= 26 ? (char)('a' + d - 1) : (char)('0' + d - 27));
		}
		return b.reverse().toString();
	}

	static final class Player
	{
		final Socket socket;
		final DataOutputStream out;
		final ArrayDeque<int[]> steps = new ArrayDeque<int[]>();
		final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
		/**
		 * The clan mates, in the order they were invited.
		 */
		final List<String> clan = new ArrayList<String>();
		int index, x, y, rights, energy = 100;
		boolean specialArmed;
		/**
		 * The clan button whose name prompt is open, or 0.
		 */
		int clanAction;
		boolean walkable;
		String name;
		long nameLong;

		Player(Socket socket) throws IOException
		{
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		int setting(int id)
		{
			return settings.getOrDefault(id, 0);
		}

		void set(int id, int value)
		{
			settings.put(id, value);
			send(36, new Out().w(id).i(value));
		}

		/**
		 * The 90 packet that shows this player to another.
		 */
		Out added()
		{
			return new Out().w(index).w(x).w(y).b(0).b(rights).s(name);
		}

		/**
		 * A failed write closes the socket, which ends the reading thread.
		 */
		synchronized void send(int op, Out payload)
		{
			try
			{
				out.write(op);
				out.writeShort(payload.size());
				payload.writeTo(out);
				out.flush();
			}
			catch (IOException e)
			{
				try
				{
					socket.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
	}

	static final class Out extends ByteArrayOutputStream
	{
		Out b(int v)
		{
			write(v);
			return this;
		}

		Out w(int v)
		{
			return b(v >> 8).b(v);
		}

		Out i(int v)
		{
			return w(v >> 16).w(v);
		}

		Out s(String s)
		{
			byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
			write(bytes, 0, bytes.length);
			return b(10);
		}
	}

	static final class In
	{
		final int op;
		final byte[] data;
		int pos;

		In(int op, byte[] data)
		{
			this.op = op;
			this.data = data;
		}

		int left()
		{
			return data.length - pos;
		}

		/**
		 * Bytes past the end read as 0.
		 */
		int u8()
		{
			return pos < data.length ? data[pos++] & 0xff : 0;
		}

		int u16()
		{
			return u8() << 8 | u8();
		}

		int i32()
		{
			return u16() << 16 | u16();
		}

		long u64()
		{
			return (long)(u16() << 16 | u16()) << 32 | (u16() << 16 | u16()) & 0xffffffffL;
		}

		String str()
		{
			int start = pos;
			while (pos < data.length && data[pos] != 10)
				pos++;
			String s = new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
			pos++;
			return s;
		}
	}
}
