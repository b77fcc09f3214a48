package com.gardato.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renlato.stringpull.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 8, 9 and 11: the network state, posts and downloads against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

	private MainActivity act;
	private HttpServer server;
	private String base;
	private volatile String received;

	@Before
	public void start() throws Exception {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowELib.reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			received = exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body, StandardCharsets.UTF_8);
			byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static Object[] reply() throws InterruptedException {
		for (int i = 0; i < 200 && ShadowELib.last("httpResponse") == null; i++)	Thread.sleep(25);
		Object[] r = ShadowELib.last("httpResponse");
		ShadowELib.reset();
		return r;
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		assertTrue(EActivity.isOnline());
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(EActivity.isOnline());
	}

	@Test
	public void postSendsTheBodyAndHandsTheReplyToTheEngine() throws Exception {
		EActivity.httpPost(base + "/ok", 42, "a=1".getBytes(StandardCharsets.UTF_8), 1);
		assertArrayEquals(new Object[] {200, "pong".getBytes(StandardCharsets.UTF_8), 42L}, reply());
		assertEquals("application/x-www-form-urlencoded a=1", received);
	}

	@Test
	public void postContentTypesAndFailures() throws Exception {
		EActivity.httpPost(base + "/ok", 1, "hé".getBytes(StandardCharsets.UTF_8), 16);
		reply();
		assertEquals("text/plain; charset=UTF-8 hé", received);
		EActivity.httpPost(base + "/ok", 1, new byte[] {1}, 0);
		reply();
		assertEquals("application/octet-stream \u0001", received);
		EActivity.httpPost(base + "/ok", 1, null, 0);
		reply();
		assertEquals("null ", received);

		EActivity.httpPost(base + "/missing", 7, new byte[] {1}, 0);
		assertArrayEquals(new Object[] {404, null, 7L}, reply());
		server.stop(0);
		EActivity.httpPost(base + "/ok", 8, new byte[] {1}, 0);
		assertArrayEquals(new Object[] {0, null, 8L}, reply());
	}

	@Test
	public void downloadFileSavesTheUrlAndRefusesABadOne() throws Exception {
		// The engine reaches this private method through JNI.
		Method download = EActivity.class.getDeclaredMethod("downloadFile", String.class, File.class);
		download.setAccessible(true);
		File file = new File(act.getCacheDir(), "download");

		assertEquals(true, download.invoke(null, base + "/ok", file));
		assertEquals("pong", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(false, download.invoke(null, "not a url", file));
	}
}
