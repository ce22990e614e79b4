/*
 * Runs the data calls against an HttpServer on a free loopback port, started and stopped around
 * each test. It checks what the engine log records, including how failed requests end.
 */
package com.fx.cppengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** Data requests and file downloads against a server on this machine. */
public class DataServiceTest extends AppTest {
	/**
	 * 20000 random bytes from a fixed seed, so every run serves the same file, and the file spans
	 * several 8192-byte blocks.
	 */
	private static final byte[] FILE = new byte[20000];
	static {
		new Random(1).nextBytes(FILE);
	}
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// Echoes the method and the raw body, so the log shows exactly what was posted.
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, FILE.length);
			exchange.getResponseBody().write(FILE);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void dataRequestPostsThePairsAndHandsBackTheBody() throws Exception {
		TBLib.DownloadData(1, 2, new String[] { "POST", url + "/echo", "name", "li lei", "score", "9&1" });
		// The pairs arrive form-encoded: the space in "li lei" becomes + and the & in "9&1"
		// becomes %26.
		awaitLog("nativeOnResponseData 1 2 200 POST name=li+lei&score=9%261");
	}

	@Test
	public void fileDownloadWritesTheFileAndReportsProgress() throws Exception {
		String path = new File(activity.getCacheDir(), "level.bin").getPath();
		TBLib.DownloadFile(3, 4, new String[] { url + "/file", path });
		awaitLog("nativeOnWriteToFileEnd 3 4 " + path);
		List<String> calls = engineCalls();
		// Every call but the last is a progress call, so blocks is how many there were; the last
		// progress call must carry all 20000 bytes along with that count.
		int blocks = calls.size() - 1;
		assertTrue(calls.get(0), calls.get(0).startsWith("nativeOnTransferred 3 4 ") && calls.get(0).endsWith(" 1"));
		assertEquals("nativeOnTransferred 3 4 20000 " + blocks, calls.get(blocks - 1));
		assertArrayEquals(FILE, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void failedRequestsStillReachTheEngine() throws Exception {
		// With the server stopped the connection fails, yet both requests must still report to the
		// engine, the data request with code -1.
		server.stop(0);
		String path = new File(activity.getCacheDir(), "none.bin").getPath();
		TBLib.DownloadData(5, 6, new String[] { "POST", url + "/echo" });
		TBLib.DownloadFile(7, 8, new String[] { url + "/file", path });
		awaitLog("nativeOnResponseData 5 6 -1 null");
		awaitLog("nativeOnWriteToFileEnd 7 8 " + path);
	}
}
