/*
 * Runs timers and deferred calls for native code on an Android looper thread, either the main
 * thread or a dedicated named thread. Each scheduling method posts a Runnable that hands its
 * cookie back to a native dispatch method. A null strand means the shared main strand, which is
 * created lazily. Intervals re-post themselves while the native dispatch returns true. Immediates
 * queued before a pending batch runs are sent together in one Runnable.
 */
package net.rallevia.async;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class Strand {

	private static final Object _synchronize = new Object();
	private static Strand _main = null;

	private Looper _looper;
	private Handler _handler;
	private ArrayList<Long> _immediateCookies;
	private Runnable _immediateRunnable;

	public Strand() {
		_looper = Looper.getMainLooper();
		_handler = new Handler(_looper);
	}

	public Strand(String name) {
		if (name == null) {
			_looper = Looper.getMainLooper();
			_handler = new Handler(_looper);
		} else {
			// The constructor waits on this semaphore until the new thread has set the looper and
			// handler, so both are ready when the constructor returns.
			final Semaphore semaphore = new Semaphore(0);
			final Thread thread = new Thread(name) {
				@Override
				public void run() {
					Looper.prepare();
					_looper = Looper.myLooper();
					_handler = new Handler(_looper);
					semaphore.release();
					Looper.loop();
				}
			};
			thread.start();
			try {
				semaphore.acquire();
			} catch (final InterruptedException exception) {
			}
		}
	}

	public void stop() {
		// Only a thread this strand started is quit, because the main looper is shared.
		if (_looper != Looper.getMainLooper()) {
			_looper.quit();
		}
	}

	public static boolean isCurrent(final Strand strand) {
		// A null strand is checked against the main thread.
		final Looper looper = (strand != null) ? (strand._looper) : Looper.getMainLooper();
		return (looper.getThread() == Thread.currentThread());
	}

	private static Strand getMainStrand() {
		synchronized (_synchronize) {
			if (_main == null) {
				_main = new Strand();
			}
			return _main;
		}
	}

	public static void setTimeout(
		final long cookie,
		final long delay,
		final Strand strand) {
		final Strand target =
			(strand == null) ? getMainStrand() : strand;
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				dispatchTimeout(cookie);
			}
		};
		target._handler.postDelayed(runnable, delay);
	}

	public static void setInterval(
		final long cookie,
		final long delay,
		final Strand strand) {
		final Strand target =
			(strand == null) ? getMainStrand() : strand;
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (dispatchInterval(cookie)) {
					// The next run is timed from the end of this one, and the interval stops once
					// the native dispatch returns false.
					setInterval(cookie, delay, target);
				}
			}
		};
		target._handler.postDelayed(runnable, delay);
	}

	public static void setImmediate(
		final long cookie,
		final Strand strand) {
		final Strand target =
			(strand != null) ? strand : getMainStrand();
		synchronized (target) {
			// A null list means no batch is pending, so only the first cookie after a flush posts
			// a new Runnable.
			if (target._immediateCookies == null) {
				target._immediateCookies = new ArrayList<Long>();
				target._immediateRunnable = new Runnable() {
					@Override
					public void run() {
						ArrayList<Long> cookies;
						synchronized (target) {
							cookies = target._immediateCookies;
							// The list is cleared under the lock before dispatching, so cookies
							// added during dispatch start a new batch.
							target._immediateCookies = null;
							target._immediateRunnable = null;
						}
						for (final Long queuedCookie : cookies) {
							dispatchImmediate(queuedCookie);
						}
					}
				};
				target._handler.post(target._immediateRunnable);
			}
			target._immediateCookies.add(cookie);
		}
	}

	public native static void dispatchTimeout(long cookie);

	public native static boolean dispatchInterval(long cookie);

	public native static void dispatchImmediate(long cookie);
}
