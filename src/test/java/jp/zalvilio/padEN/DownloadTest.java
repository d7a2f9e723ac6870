/*
 * Runs DownloadManager inside a Robolectric-built AppDelegate against a loopback HttpServer, then
 * polls the manager's entries from the test thread until the background downloads settle. Each
 * test sizes the entry table with allocate, queues downloads with enqueue, and then checks the
 * files under getExtFilePath and the manager's counters.
 */
package jp.zalvilio.padEN;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	HttpServer server;
	AppDelegate app;
	DownloadManager m;
	String url;

	/**
	 * Polls every 5 ms and fails the test once 10 seconds pass without the condition holding.
	 */
	static void await(BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", x -> {
			// Echoes the request path as the body, so each saved file can be matched to its URL.
			byte[] b = x.getRequestURI().getPath().getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/chunked", x -> {
			// A length of 0 makes HttpServer send a chunked body, and the -1 below sends no body
			// at all.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(1);
			x.close();
		});
		server.createContext("/empty", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.createContext("/slow", x -> {
			// Promises 8 bytes but sends 2 and never closes the exchange, so the download stays at
			// 2 of 8.
			x.sendResponseHeaders(200, 8);
			OutputStream o = x.getResponseBody();
			o.write(new byte[2]);
			o.flush();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		app = Robolectric.buildActivity(AppDelegate.class).setup().get();
		m = app.downloadManager;
		// Tests enqueue only after the manager's running flag is set.
		await(() -> m.running);
	}

	@After
	public void tearDown() {
		m.releaseEntries();
		server.stop(0);
	}

	@Test
	public void downloadsIntoExtFilePath() throws Exception {
		String dir = app.getExtFilePath();
		File plain = new File(dir + "d/f1"), ext = new File(dir + "f4"), tmp = new File(dir + "f4.tmp");
		// A leftover .tmp file, which the finished download is expected to remove.
		Files.write(tmp.toPath(), new byte[1]);
		m.allocate(4);
		m.enqueue(0, 0, url + "/f/1", "d/f1", 100, 3, 0);
		m.enqueue(4, 0, url + "/f/4", "f4", 200, 3, 0);
		await(() -> m.entries[0].completed && m.entries[1].completed);
		assertEquals("/f/1", new String(Files.readAllBytes(plain.toPath())));
		assertEquals("/f/4", new String(Files.readAllBytes(ext.toPath())));
		// Both expected times are 60000 times the value passed to enqueue: 100 gives 6000000, and
		// 200 gives 12000000.
		assertEquals(6000000L, plain.lastModified());
		assertEquals(12000000L, ext.lastModified());
		assertFalse(tmp.exists());
		assertEquals(0, m.updateProgress());
		assertEquals(0, m.getQueuedCount());
	}

	@Test
	public void failuresMarkEntryWithTime() throws Exception {
		String dir = app.getExtFilePath();
		// A plain file named f stands where the /f/x entry would need a directory, so that case
		// fails on the local side even though the server answers 200.
		Files.write(new File(dir + "f").toPath(), new byte[1]);
		m.allocate(4);
		for (String p : new String[] {"/missing", "/chunked", "/empty", "/f/x"}) {
			m.enqueue(0, 0, url + p, p, 1, 1, 0);
		}
		// failed is latched here, so a flag seen set at any poll still counts if it is later
		// cleared; lastErrorTime must be positive at the final poll.
		boolean[] seen = new boolean[4];
		await(() -> {
			boolean all = true;
			for (int i = 0; i < 4; i++) {
				seen[i] |= m.entries[i].failed;
				all &= seen[i] && m.entries[i].lastErrorTime > 0;
			}
			return all;
		});
		assertFalse(new File(dir + "missing").exists());
	}

	@Test
	public void progressCountsPartlyReadFile() throws Exception {
		m.allocate(2);
		m.enqueue(0, 0, url + "/slow", "s", 1, 8, 0);
		DownloadEntry e = m.entries[0];
		// 2 of 8 bytes is exactly 0.25f, so float equality holds.
		await(() -> e.progress == 0.25f);
		assertEquals(2, e.received);
		assertEquals(750, m.updateProgress());
		assertEquals(75, m.getProgressPercent());
		assertEquals(1, m.getQueuedCount());
	}
}
