// Stand-in for the game's server (stubs/, not the real one): its save.php, which the game's host
// game.example would serve and which cannot be reached here. It listens on 127.0.0.1; the JVM's
// http.proxyHost and http.proxyPort pointed at it carry the game's requests to it unchanged. It
// keeps every upload as it came and serves the last save it was sent back to the game.
package example.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SaveServer
{
	/** The int the game writes after every body it posts **/
	private static final int TRAILER = 1234567890;

	/** One upload as it came: the parameters of its query and its body without the trailing int **/
	public static final class Upload
	{
		public final Map<String, String> query;
		public final byte[] body;

		Upload(Map<String, String> query, byte[] body)
		{
			this.query = query;
			this.body = body;
		}
	}

	/** Every upload, in the order they came **/
	public final List<Upload> uploads = new ArrayList<Upload>();

	private final HttpServer server;
	/** While set, every request is refused: "status\nmessage" **/
	private volatile String refusal;

	private SaveServer() throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
	}

	/** Starts a server on a free port of 127.0.0.1. **/
	public static SaveServer start() throws IOException
	{
		SaveServer s = new SaveServer();
		s.server.start();
		return s;
	}

	public int getPort()
	{
		return this.server.getAddress().getPort();
	}

	public void stop()
	{
		this.server.stop(0);
	}

	/** Refuses every request from now with NG, the status and the message ('|' a line break); null accepts again. **/
	public void refuse(int status, String message)
	{
		this.refusal = message == null ? null : status + "\n" + message;
	}

	private void handle(HttpExchange x) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		for (String p : (raw == null ? "" : raw).split("&"))
		{
			int eq = p.indexOf('=');
			query.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
		}
		byte[] body = x.getRequestBody().readAllBytes();
		byte[] reply;
		String refused = this.refusal;
		if (refused == null && "POST".equals(x.getRequestMethod()))
		{
			if (body.length < 4 || ByteBuffer.wrap(body, body.length - 4, 4).getInt() != TRAILER
					|| !query.containsKey("file") || !query.containsKey("index"))
			{
				refused = "-1\nbad request";
			}
			else
			{
				synchronized (this.uploads)
				{
					this.uploads.add(new Upload(query, Arrays.copyOf(body, body.length - 4)));
				}
			}
		}
		if (refused != null)
		{
			reply = ("NG\n" + refused).getBytes(Charset.forName("Shift_JIS"));
		}
		else if (query.containsKey("load") && query.containsKey("size"))
		{
			reply = String.valueOf(lastSave().length).getBytes();
		}
		else if (query.containsKey("load"))
		{
			byte[] save = lastSave();
			int pos = Math.min(Integer.parseInt(query.get("pos")), save.length);
			reply = Arrays.copyOfRange(save, pos, Math.min(pos + Integer.parseInt(query.get("len")), save.length));
		}
		else
		{
			reply = "OK\n".getBytes();
		}
		// A length always goes with the reply: the game refuses one without it.
		x.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(reply);
		}
	}

	/** The chunks of the last save sent, joined: those of its date, from its last index 0 on. **/
	private byte[] lastSave()
	{
		synchronized (this.uploads)
		{
			String date = null;
			for (Upload u : this.uploads)
			{
				if ("save".equals(u.query.get("file")))
				{
					date = u.query.get("date");
				}
			}
			TreeMap<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
			for (Upload u : this.uploads)
			{
				if ("save".equals(u.query.get("file")) && Objects.equals(u.query.get("date"), date))
				{
					int index = Integer.parseInt(u.query.get("index"));
					if (index == 0)
					{
						chunks.clear();
					}
					chunks.put(index, u.body);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] c : chunks.values())
			{
				out.write(c, 0, c.length);
			}
			return out.toByteArray();
		}
	}
}
