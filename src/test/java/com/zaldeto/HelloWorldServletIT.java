package com.zaldeto;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class HelloWorldServletIT {

	@Test
	public void servesTheImageDetailsOfTheShippedFile() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("target/hello.war", "/"));
		server.start();
		try (InputStream in = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/").openStream();
				Scanner page = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String html = page.next();
			assertTrue(html, html.contains("JBIG2"));
			assertTrue(html, html.contains("Size: 292bytes <br>Format: jbig2 <br> W: 200 H: 100"));
		} finally {
			server.stop();
		}
	}
}
