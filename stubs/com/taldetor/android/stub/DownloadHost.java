package com.taldetor.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the download hosts that the app names under .example (files, images, stickers,
 * collage-assets, referrer, ...). A small HTTP server on 127.0.0.1 over a folder laid out as
 * host/path (stubs/hosts/files.example/android/photo/...): a GET answers the file at that place,
 * or 404. The JVM reaches it as its HTTP proxy (http.proxyHost/http.proxyPort, set by start), so
 * the app's URLs stay as they are; requests sent straight to it are mapped by their Host header.
 * After stop the setting stays, so the hosts no longer answer.
 */
public class DownloadHost {
	public static final String DEFAULT_ROOT = "stubs/hosts";

	private static HttpServer server = null;
	private static ExecutorService executor = null;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts over stubs/hosts (relative to the working folder) on a free port. */
	public static int start() throws IOException {
		return start(new File(DEFAULT_ROOT), 0);
	}

	/** Starts over the root folder on the port (0 for a free one) and points the JVM at it. */
	public static synchronized int start(final File root, int port) throws IOException {
		stop();
		requests.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(root.getCanonicalFile(), exchange);
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "download-host");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.start();
		int boundPort = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(boundPort));
		return boundPort;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The URLs asked for since the last start, in the order they came. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
			}
			if (host != null && host.indexOf(':') != -1) {
				host = host.substring(0, host.indexOf(':'));
			}
			requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));

			File file = host == null ? null : new File(new File(root, host), uri.getPath()).getCanonicalFile();
			boolean inside = file != null && file.getPath().startsWith(root.getPath() + File.separator);
			if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String type = file.getName().endsWith(".svg") ? "image/svg+xml" : URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			exchange.sendResponseHeaders(200, file.length());
			InputStream is = new FileInputStream(file);
			OutputStream os = exchange.getResponseBody();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
			} finally {
				is.close();
				os.close();
			}
		} finally {
			exchange.close();
		}
	}

	/** Runs the host until killed: [root folder [port]]. */
	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
		int port = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("download host on 127.0.0.1:" + port + " over " + root.getAbsolutePath()
				+ " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}
}
