/*
 * Delays one HTTP download at the proxy lookup. Constructing it installs it as the JVM-wide
 * default ProxySelector, wrapping the selector that was the default before. The first select whose
 * URI path ends with name records its thread and blocks on a latch; every other lookup goes
 * straight to the wrapped selector. A test calls awaitHeld to see the download blocked, then
 * release to restore the old selector, open the latch and join the held thread.
 */
package com.taldetor.android.photo;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A slow network for one download: the next connection to an address whose path ends in the
 * given name waits while the connection is being set up, until the test lets it through. It
 * stands in as the JVM's proxy selector, ahead of the stand-in download host.
 */
public class HeldConnect extends ProxySelector {
	private final ProxySelector host = ProxySelector.getDefault();
	private final String name;
	private final CountDownLatch open = new CountDownLatch(1);
	private final AtomicReference<Thread> held = new AtomicReference<Thread>();

	public HeldConnect(String name) {
		this.name = name;
		ProxySelector.setDefault(this);
	}

	@Override
	public List<Proxy> select(URI uri) {
		// compareAndSet holds only the first matching lookup; later lookups for the same name pass
		// straight through.
		if (uri.getPath().endsWith(name) && held.compareAndSet(null, Thread.currentThread())) {
			try {
				open.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and lets the lookup go on.
				Thread.currentThread().interrupt();
			}
		}
		return host.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException e) {
		host.connectFailed(uri, sa, e);
	}

	/** Waits until a download is held while connecting. */
	public void awaitHeld() throws Exception {
		DownloadHostRule.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return held.get() != null;
			}
		});
	}

	/** Lets the held download through and waits until its thread has ended. */
	public void release() throws Exception {
		awaitHeld();
		ProxySelector.setDefault(host);
		open.countDown();
		// The join gives up after 10 s without failing.
		held.get().join(10000);
	}
}
