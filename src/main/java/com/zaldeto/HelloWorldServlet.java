/*
 * Loads one image resource bundled in the web application through ImageIO and answers each GET
 * with an HTML heading that describes it. init registers plugins and does a first read; each GET
 * rebuilds the shared message field with the known reader format names, then readFile decodes the
 * resource and appends its size, format and dimensions.
 */
package com.zaldeto;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HelloWorldServlet extends HttpServlet {
	private static final long serialVersionUID = -6590308087774003501L;

	private String message = "";
	
	@Override
	public void init() throws ServletException {
		// Scans the classpath for ImageIO plugins, so formats supplied by plugin jars appear among
		// the reader names.
		ImageIO.scanForPlugins();
		message += Arrays.toString(ImageIO.getReaderFormatNames());
		message += "<br>";
		try {
			readFile();
		} catch (IOException e) {
			// Already printed by readFile; init goes on, and each GET answers with the error.
		}
	}
	
	public HelloWorldServlet() {
		super();
	}

	/**
	 * Synchronized because every request resets and rebuilds the one shared message field, and
	 * concurrent requests would otherwise mix their text.
	 */
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		message = "";
		message += Arrays.toString(ImageIO.getReaderFormatNames());
		message += "<br>";
		readFile();
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<h1>" + message + "</h1>");
	}
	
	public void destroy() {
		
	}
	
	private void readFile() throws IOException {
		ServletContext context = getServletContext();
		try (InputStream inputStream = context.getResourceAsStream("/WEB-INF/classes/20123110001.jb2")) {
		// available() counts the bytes readable without blocking, which need not equal the full
		// resource length.
		message += "Size: " + inputStream.available() + "bytes <br>";
		System.out.print(message);
			Pair<BufferedImage, String> image = readImageFromStream(inputStream);
			message += String.format("Format: %s <br> W: %s H: %s", image.getRight(), image.getLeft().getWidth(), image.getLeft().getHeight());
		} catch (IOException e) {
			System.out.printf("Error reading JBIG2 file : %s", e);
			throw e;
		}
	}
	
	private Pair<BufferedImage, String> readImageFromStream(InputStream inputStream) throws IOException {
		try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(inputStream)) {
			ImageReader reader = getReader(imageInputStream);
			return readImage(imageInputStream, reader);
		}
	}

	/**
	 * Takes the first reader whose plugin accepts the stream. A missing reader raises
	 * IllegalArgumentException, which readFile's IOException catch neither prints nor catches.
	 */
	private ImageReader getReader(ImageInputStream imageInputStream) {
		Iterator<ImageReader> readersIterator = ImageIO.getImageReaders(imageInputStream);

		if (!readersIterator.hasNext()) {
			throw new IllegalArgumentException("Reader de ImageIO invalido o no encontrado");
		}

		return readersIterator.next();
	}

	private Pair<BufferedImage, String> readImage(ImageInputStream imageInputStream, ImageReader reader)
			throws IOException {
		try {
			reader.setInput(imageInputStream);
			final ImageReadParam param = reader.getDefaultReadParam();
			// Index 0 reads only the first image in the stream. The default read parameters read
			// it whole and unscaled.
			BufferedImage img = reader.read(0, param);
			return new ImmutablePair<BufferedImage, String>(img, reader.getFormatName());
		} finally {
			// Releases the reader's resources even when the read throws.
			reader.dispose();
		}
	}

}
