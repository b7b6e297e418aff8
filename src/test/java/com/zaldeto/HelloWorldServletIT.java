/*
 * Boots an embedded Jetty server on a loopback port, serving the built web archive at the root
 * path. It checks that the page reports the image details, then sends 64 requests at once and
 * requires each reply to equal the first one.
 */
package com.zaldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class HelloWorldServletIT {

	@Test
	public void servesTheImageDetailsOfTheShippedFile() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back later from the
		// first connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("target/hello.war", "/"));
		server.start();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
			String html = read(url);
			assertTrue(html, html.contains("JBIG2"));
			assertTrue(html, html.contains("Size: 292bytes <br>Format: jbig2 <br> W: 200 H: 100"));
			// Requests served at the same time each get the whole page, unmixed.
			List<Future<String>> pages = new ArrayList<>();
			for (int i = 0; i < 64; i++) {
				pages.add(pool.submit(() -> read(url)));
			}
			for (Future<String> page : pages) {
				// get() blocks until that request ends, and rethrows any request failure wrapped
				// in an ExecutionException.
				assertEquals(html, page.get());
			}
		} finally {
			// Runs even when an assertion fails, so the pool threads and the server do not outlive
			// the test.
			pool.shutdown();
			server.stop();
		}
	}

	private static String read(URL url) throws Exception {
		// The delimiter \A matches only at the start of the input, so next() returns the whole
		// body as a single token. An empty body throws NoSuchElementException.
		try (InputStream in = url.openStream(); Scanner page = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return page.next();
		}
	}
}
