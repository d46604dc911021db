/*
 * Runs HttpRequester against a local HttpServer with one handler. The handler records each request
 * body and chooses its reply from the query: an OK body, a refusal, or a 500 sent chunked. Tests
 * check the bytes returned, what a POST sends, and the status, message and last URL left behind
 * after a failure.
 */
package ralrarex.android.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import ralrarex.android.data.DataStreams;
import ralrarex.android.ui.TestHost;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest
{
	private HttpServer server;
	private String base;
	private byte[] received;

	@Before
	public void setUp() throws IOException
	{
		TestHost.launch();
		// Port 0 lets the system choose a free port; the base URL reads the real port back once
		// the server has started.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			// Kept in a field so a test can see what the requester actually posted.
			this.received = exchange.getRequestBody().readAllBytes();
			String q = exchange.getRequestURI().getQuery();
			// A query containing "ng" gets a refusal: a status line, a code, then a message whose
			// parts are split by '|'.
			byte[] body = q.contains("ng") ? "NG\n-5\nbusy|later".getBytes(Charset.forName("Shift_JIS")) : "OK\nhello".getBytes();
			// A chunked reply (length 0) carries no Content-Length.
			exchange.sendResponseHeaders(q.contains("chunked") ? 500 : 200, q.contains("chunked") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/save.php?uid=1";
	}

	@After
	public void tearDown()
	{
		this.server.stop(0);
	}

	@Test
	public void aPostCarriesTheTrailerAndTheHeaderIsSkipped() throws IOException
	{
		// With the last argument true the reply's first line is dropped, so "OK\nhello" comes back
		// as "hello"; with false, as below, the whole body is returned.
		byte[] reply = HttpRequester.request(this.base + "&file=info", "data".getBytes(), true);
		assertArrayEquals("hello".getBytes(), reply);
		ByteArrayInputStream in = new ByteArrayInputStream(this.received);
		// The posted body is the data followed by an int trailer.
		assertArrayEquals("data".getBytes(), DataStreams.readBytes(in, 4));
		assertEquals(1234567890, DataStreams.readInt(in));
		assertArrayEquals("OK\nhello".getBytes(), HttpRequester.request(this.base, null, false));
		// Successful requests leave no last URL; only the refused request below sets one.
		assertNull(HttpRequester.getLastUrl());
	}

	@Test
	public void refusalsAndFailuresSetTheStatus()
	{
		// The refusal's second line becomes the status, and each '|' in its message becomes a line
		// break.
		expectFailure(this.base + "&ng=1");
		assertEquals(-5, HttpRequester.getStatus());
		assertEquals("busy\nlater", HttpRequester.getErrorMessage());
		assertEquals(this.base + "&ng=1", HttpRequester.getLastUrl());

		expectFailure(this.base + "&chunked=1");
		// The 500 reply sent chunked, with no Content-Length, ends in status -98.
		assertEquals(-98, HttpRequester.getStatus());

		// The licence check stands in for registration; the stand-in refuses it.
		expectFailure("http://game.example/regist.php?uid=1");
		assertEquals(-1, HttpRequester.getStatus());
		assertTrue(HttpRequester.getErrorMessage().endsWith("\nNOT_LICENSED"));
	}

	/**
	 * Only an IOException is swallowed; a normal return reaches fail(), whose AssertionError is
	 * not caught.
	 */
	private void expectFailure(String url)
	{
		try
		{
			HttpRequester.request(url, null, true);
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}
