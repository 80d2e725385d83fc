/*
 * Runs TrueskateActivity's server calls against a local HttpServer that echoes each request body,
 * so the engine callbacks can be checked byte for byte. Posts, DLC downloads and purchase checks
 * answer from worker threads, so each test polls the recorded engine calls with await instead of
 * idling the looper. Every test gets a fresh server on a free port, stopped in tearDown.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velvivia.trueskate.host.ShadowTrueskateLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest
{
	HttpServer server;
	String url;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	volatile String contentType;
	TrueskateActivity activity;

	// A game server on this machine: it answers with the request's body, /missing with 404
	@Before
	public void setUp() throws Exception
	{
		ShadowTrueskateLib.calls.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The echo is as long as the request body; /missing sends back the same body with
			// status 404.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(TrueskateActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	// Waits for the engine to get that many calls of that name from the server threads
	static List<Object[]> await(String name, int nCount) throws InterruptedException
	{
		// Polls every 10 ms and fails the test with "no" plus the name after 5 seconds. It returns
		// the whole list, so callers index the call they want.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowTrueskateLib.argsOf(name).size() < nCount)
		{
			assertTrue("no " + name, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return ShadowTrueskateLib.argsOf(name);
	}

	@Test
	public void postAnswersItsContextWithTheBodyOrAnError() throws Exception
	{
		byte[] form = "user=1&score=20".getBytes(StandardCharsets.UTF_8);
		byte[] octets = { 0, 1, 2, (byte) 255 };
		// Bound and then closed, so the port is known and a connection to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();

		activity.TaServer_InitialisePlatform(4);
		// true asks for a form post and false for raw octets. The server records the Content-Type
		// each one sent.
		activity.TaServer_Post(true, url + "/post", form, form.length, 1);
		assertArrayEquals(new Object[] { form, form.length, 1 }, await("ServerResponse", 1).get(0));
		assertEquals("application/x-www-form-urlencoded", contentType);
		activity.TaServer_Post(false, url + "/post", octets, octets.length, 2);
		assertArrayEquals(new Object[] { octets, octets.length, 2 }, await("ServerResponse", 2).get(1));
		assertEquals("application/octet-stream", contentType);

		activity.TaServer_Post(true, url + "/missing", form, form.length, 3);
		assertArrayEquals(new Object[] { 404, 3 }, await("ServerError", 1).get(0));
		activity.TaServer_Post(true, "http://127.0.0.1:" + closed.getLocalPort() + "/post", form, form.length, 0);
		// A refused connection has no HTTP status, so the engine gets 500 with context 0.
		assertArrayEquals(new Object[] { 500, 0 }, await("ServerError", 2).get(1));

		// The engine cancels a post while its worker connects: the worker still answers
		ProxySelector oDefault = ProxySelector.getDefault();
		// The selector is consulted while the worker opens its connection, so the cancel for
		// context 1 lands mid-connect. The test still expects a third response, for context 1.
		ProxySelector.setDefault(new ProxySelector()
		{
			public List<Proxy> select(URI uri)
			{
				activity.TaServer_CancelPost(1);
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		try
		{
			activity.TaServer_Post(true, url + "/post", form, form.length, 1);
			assertArrayEquals(new Object[] { form, form.length, 1 }, await("ServerResponse", 3).get(2));
		}
		finally
		{
			// Restored so the override can't reach the other tests in the same JVM.
			ProxySelector.setDefault(oDefault);
		}
	}

	@Test
	public void dlcArrivesInChunksOrFails() throws Exception
	{
		byte[] dlc = new byte[5000];
		new Random(1).nextBytes(dlc);

		// The echo server returns the bytes passed here, so the download must equal dlc, split
		// into chunks.
		activity.TaServer_GetDLC(url + "/dlc", dlc);
		await("DlcOnloaded", 1);
		assertArrayEquals(new Object[] { dlc.length }, ShadowTrueskateLib.argsOf("setDlcSize").get(0));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Each chunk call's first argument is how many leading bytes of its array are valid;
		// joining those must rebuild all 5000 bytes.
		for (Object[] args : ShadowTrueskateLib.argsOf("updateDlcRecievedSize"))
			received.write((byte[]) args[1], 0, (Integer) args[0]);
		assertArrayEquals(dlc, received.toByteArray());

		activity.TaServer_GetDLC(url + "/missing", dlc);
		await("DlcError", 1);
	}

	@Test
	public void purchaseCheckGivesTheServersVerdictOrFails() throws Exception
	{
		// The echoed verdict is parsed as JSON, and its four fields followed by the context become
		// IAPCheckSuccess's arguments.
		byte[] verdict = "{\"platform\":2,\"gameId\":7,\"verified\":1,\"error\":0}".getBytes(StandardCharsets.UTF_8);

		activity.TaServer_VerifyIAP(url + "/verify", verdict, 5);
		assertArrayEquals(new Object[] { 2, 7, 1, 0, 5 }, await("IAPCheckSuccess", 1).get(0));

		// A body that isn't JSON gives IAPCheckFail with only the context, 6.
		activity.TaServer_VerifyIAP(url + "/verify", "not json".getBytes(StandardCharsets.UTF_8), 6);
		assertArrayEquals(new Object[] { 6 }, await("IAPCheckFail", 1).get(0));
	}
}
