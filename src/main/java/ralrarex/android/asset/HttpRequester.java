/*
 * Performs HTTP GET or POST requests and returns the response body, except for two URL patterns
 * answered locally: a score URL gets a fixed reply, and a registration URL runs a license check
 * instead of a network call. Each request resets the static status, error message and last URL, so
 * callers read getStatus, getErrorMessage and getLastUrl after a failure and before the next
 * request. A single static connection field is shared by every call, so requests must not overlap.
 */
package ralrarex.android.asset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.data.ChunkList;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.license.LicenseManager;
import ralrarex.android.ui.IApplication;

public final class HttpRequester
{
	/**
	 * Shared by all calls; the finally block in doRequest disconnects it and sets it back to null.
	 */
	private static HttpURLConnection connection;
	/**
	 * Stays zero on success; after a failure it holds a negative local code or the server's code
	 * parsed from an NG body.
	 */
	private static int status;
	private static String errorMessage;
	private static String lastUrl;

	public static int getStatus()
	{
		return status;
	}

	/**
	 * Returns only the first chunk produced by doRequest; any further chunks are dropped here.
	 */
	public static byte[] request(String requestUrl, byte[] postData, boolean skipHeader)
		throws IOException
	{
		// Matched anywhere in the URL, so any URL containing this text gets the canned reply
		// without touching the network or the status fields.
		if (requestUrl.indexOf("get_score.php") != -1)
		{
			return "OK\n0,0".getBytes();
		}
		return doRequest(requestUrl, postData, skipHeader, false)[0];
	}

	private static byte[][] doRequest(String requestUrl, byte[] postData, boolean skipHeader, boolean force)
		throws IOException
	{
		// Cleared first so values left by a previous failed request never show up after this one.
		status = 0;
		errorMessage = null;
		lastUrl = null;
		// This branch never opens a connection; it polls the license manager every 50 ms until a
		// result is ready, then maps its error code onto status and message.
		if (requestUrl.indexOf("regist.php") != -1)
		{
			LicenseManager manager = new LicenseManager(IApplication.getInstance());
			manager.startCheck();
			// Waits with no timeout; it ends only when the manager reports a ready result of 1.
			while (manager.getResultReady() != 1)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (Exception ignored)
				{
				}
			}
			int errorCode = manager.getErrorCode();
			if (manager.getLicenseStatus() != 1)
			{
				// Codes 5 and 257 give the same status and message; any other code takes the
				// default, which appends the manager's own message on a new line when there is
				// one.
				switch (errorCode)
				{
				case 4:
					status = -98;
					errorMessage = "服务错误。";
					break;
				case 5:
					status = -99;
					errorMessage = "请确认通信信号。";
					break;
				case 257:
					status = -99;
					errorMessage = "请确认通信信号。";
					break;
				default:
					status = -1;
					errorMessage = LocaleStrings.localize("认证失败。");
					String message = manager.getErrorMessage();
					if (message != null){
						errorMessage += "\n" + message;
					}
				}
				// This throw sits outside the try, so the catch blocks below do not run and status
				// keeps the value set in the switch.
				throw new IOException();
			}
			// Success returns a fixed body whatever skipHeader says.
			return new byte[][] { "1\n100".getBytes() };
		}
		// Rescans from the start after each replacement, so every occurrence is replaced, not just
		// the first.
		while (true)
		{
			int ig = requestUrl.indexOf("NULLGWDOCOMO");
			if (ig == -1)
			{
				break;
			}
			requestUrl = requestUrl.substring(0, ig) + "android_id" + requestUrl.substring(ig + "NULLGWDOCOMO".length());
		}
		DataOutputStream post_os = null;
		DataInputStream retData = null;
		try {
			URL url = new URL(requestUrl);
			// A null postData selects GET; any non-null array, even an empty one, selects POST.
			if (postData == null)
			{
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
			}
			else
			{
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				post_os = new DataOutputStream(connection.getOutputStream());
				// The payload is written through DataStreams followed by a fixed int, then the
				// stream is closed and nulled so the finally block does not close it again.
				DataStreams.writeBytes(post_os, postData);
				DataStreams.writeInt(post_os, 1234567890);
				post_os.flush();
				post_os.close();
				post_os = null;
			}
			if (connection == null)
			{
                throw new IOException();
            }
			connection.connect();
			// A missing Content-Length is reported as -1 and treated as failure, so responses
			// without a length are rejected.
			int totalSize = connection.getContentLength();
			if (totalSize < 0)
			{
                throw new IOException();
            }
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
			{
                throw new IOException();
            }
			int headerSize = 0;
			retData = new DataInputStream(connection.getInputStream());
			// Leading bytes are consumed only when skipHeader is set and the body is long enough;
			// a 10-byte body skips 3 and leaves 7 to read.
			if ((skipHeader) && (2 <= totalSize))
			{
                byte h1 = DataStreams.readByte(retData);
                byte h2 = DataStreams.readByte(retData);
                headerSize = 2;
                if (3 <= totalSize)
                {
                    DataStreams.readByte(retData);
                    headerSize = 3;
                }
                // "NG" header: the body holds a status code and an error message
                if (h1 == 78 && h2 == 71)
                {
                    byte[] buf = DataStreams.readBytes(retData, totalSize - headerSize);
                    String errResp = new String(buf, "Shift_JIS");
                    String[] args = StringUtil.split(errResp, "\n");
                    if (0 < args.length)
                    {
                        // If the first line is not a number, NumberFormatException reaches the
                        // generic catch and status becomes -99 instead of the server's code.
                        status = Integer.parseInt(args[0]);
                    }
                    if (1 < args.length)
                    {
                        StringBuffer message = new StringBuffer(args[1]);
                        errorMessage = message.toString().replace('|', '\n');
                    }
                    throw new IOException();
                }
			}
			ChunkList chunks = new ChunkList();
			// headerSize now counts every byte consumed; reads repeat until totalSize bytes are
			// in, each read becoming one chunk.
			while (headerSize < totalSize)
			{
				byte[] b = DataStreams.readBytes(retData, totalSize - headerSize);
                chunks.add(b);
				headerSize += b.length;
			}
			byte[][] retDatas = null;
			// An empty body still yields one zero-length array, so request can always index [0].
			if (chunks.count == 0)
			{
                retDatas = new byte[1][0];
			}
			else
			{
                retDatas = new byte[chunks.count][];
			}
			for (int i = 0; i < chunks.count; i++)
			{
                retDatas[i] = ((byte[])(byte[])chunks.items[i]);
			}
			return retDatas;
		}
		catch (IOException ioe)
		{
            // Keeps any status already set, such as an NG code, and falls back to -98 otherwise.
            lastUrl = requestUrl;
            if (status == 0)
            {
                status = -98;
			}
            throw ioe;
		}
		catch (Exception ex)
		{
            // Exceptions that are not IOExceptions, such as a failed number parse, always get -99
            // and are rethrown unchanged.
            lastUrl = requestUrl;
            status = -99;
            throw sneakyThrow(ex);
		}
		finally
		{
			if (post_os != null)
			{
				try
				{
					post_os.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (retData != null)
			{
				try
				{
					retData.close();
				}
				catch (Exception ignored)
				{
				}
			}
			// Runs on every path, so the connection field is null after doRequest returns or
			// throws.
			if (connection != null)
			{
				try
				{
					connection.disconnect();
				}
				catch (Exception ignored)
				{
				}
			}
			connection = null;
		}
	}

	public static String getErrorMessage()
	{
		return errorMessage;
	}

	public static String getLastUrl()
	{
		return lastUrl;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	protected HttpRequester()
	{
	}
}
