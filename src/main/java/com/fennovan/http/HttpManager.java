package com.fennovan.http;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shared queue of HttpRequest objects served by a fixed pool of worker threads; the listener hears
 * when a worker finds the queue empty.
 */
public class HttpManager {

	/**
	 * Implement this interface to receive notifications when HTTPManager finished all scheduled calls.
	 */
	public interface MarkListener {
		/**
		 * Called when a worker finds no calls pending in HTTPManager.
		 */
		void markReached();
	}

	/**
	 * This class is responsible for processing user requests (HttpRequest)
	 */
	private class Worker extends Thread {
		// attributes
		private volatile boolean _die;
		/**
		 * Both flags are volatile because other threads set them while this worker runs.
		 */
		private volatile boolean _cancel;

		/**
		 * Kill this worker. It exits its main loop once the current request is done.
		 */
		public void die() {
			_die = true;
		}

		/**
		 * Cancel current operation.
		 */
		public void cancelWorker() {
			_cancel = true;
		}

		/**
		 * Process the given request to completion.
		 * 
		 * @param req
		 *            the request to process. Will not be null.
		 */
		private void process(final HttpRequest req) {
			HttpURLConnection hc = null;
			try {
				// Cancellation is rechecked between stages, so it takes effect before the next
				// network step, not during one.
				if (req.isCancelled()) {
					return;
				}

				final String url = req.getURL();
				if (url == null) {
					cancel(req, null);
					return;
				}

				if (_cancel || req.isCancelled()) {
					cancel(req, null);
					return;
				}

				try {
					hc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
				} catch (final Exception e) { // connection error
					Log.i(getClass().getName(), "error connecting to:" + url);
					try {
						Thread.sleep(100);	// short pause before retrying
					} catch (final Exception ex) {}
					// Only one retry; if this openConnection throws too, the outer catch cancels
					// the request with that exception.
					hc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
					if (hc == null) {
						cancel(req, null);	// this is the provided cancel function, not cancelling worker
					}
				}

				if (_cancel || req.isCancelled()) {
					cancel(req, null);
					return;
				}

				if (!req.prepareRequest(hc, _cookie)) {
					cancel(req, null);
					return;
				}

				if (_cancel || req.isCancelled()) {
					cancel(req, null);
					return;
				}

				// processConnect may hand back another connection; null means the request already
				// dealt with failure, so cancel is not called here.
				hc = req.processConnect(hc, _cookie);
				if (hc == null) {
					return;	// request returned failure/cancel
				}
				if (_cancel || req.isCancelled()) {
					cancel(req, null);
					return;
				}

				req.processResponse(hc, false);

				req.endingCall(hc, _cookie);
			} catch (final Throwable ex) {
				ex.printStackTrace();
				// Any Throwable cancels the request rather than ending the worker thread.
				cancel(req, ex);
			} finally {
				close(hc);
			}
		}

		/**
		 * Main loop. Wait for requests and process them.
		 */
		@Override
		public void run() {
			HttpRequest req = null;
			do {
				synchronized (_waiting) {
					req = null;
					do {
						if (_die) {	// leave the loop without taking a request
							break;
						}
						// Cleared on each dequeue pass, so cancelAll reaches only requests already
						// being processed.
						_cancel = false;
						if (_waiting.size() == 0) {	// wait for something to come
							try {
								// Interrupts and spurious wakeups just loop back to recheck _die
								// and the queue.
								_waiting.wait();
							} catch (final InterruptedException e) {
							}
							continue;
						}
						req = _waiting.get(0);
						_waiting.remove(0);
						break;
					} while (true);
				}

				// process
				if (req != null) {	// we have a request to process
					if (_die) {
						cancel(req, null);
					} else {
						process(req);

						// markReached runs on this worker's thread; if requests remain, idle
						// workers are woken.
						if (_waiting.size() == 0) {	//fire event
							if (listener != null) {
								listener.markReached();
							}
						} else {
							synchronized (_waiting) {
								_waiting.notifyAll();
							}
						}
					}
				}
			} while (!_die);
			Log.i(getClass().getName(), "after do-while");
		}
	}

	// a singleton
	private static HttpManager _singleton = null;

	// upper limit for number of concurrent connection
	private static int _maxWorkers = 2;

	/**
	 * Returns the singleton.
	 * 
	 * @return the singleton.
	 */
	public synchronized static HttpManager getInstance() {
		if (_singleton == null) {
			_singleton = new HttpManager();
		}
		return _singleton;
	}

	/**
	 * Short hand for getInstance().
	 * 
	 * @return the singleton.
	 */
	public static HttpManager instance() {
		return getInstance();
	}

	/**
	 * Get the limit for maximum number of concurrent connections.
	 * 
	 * @return maximum number of workers to use.
	 */
	public static int getWorkerCount() {
		return _maxWorkers;
	}

	/**
	 * Set the upper limit for concurrent connections. Should be called before init() is called,
	 * otherwise has no effect.
	 * 
	 * @param count
	 *            maximum number of concurrent workers.
	 */
	public static void setWorkerCount(final int count) {
		_maxWorkers = count;
	}

	// worker list
	private Worker _workers[];

	// waiting requests
	private final ArrayList<HttpRequest> _waiting = new ArrayList<>();

	// attribute
	private MarkListener listener;

	/**
	 * Set the listener object with the given one.
	 * 
	 * @param ml
	 *            the listener object.
	 */
	public void setMarkListener(MarkListener ml) {
		listener = ml;
	}

	/**
	 * Stub constructor.
	 */
	private HttpManager() {
	}

	/**
	 * Spin up worker thread(s) if not already. maxWorkers can be between 1..*, for no worker you
	 * should not create a HTTPManager....
	 */
	public void init() {
		// Counts below 1 become 1. Workers start only once; later calls do nothing until killAll
		// clears the array.
		if (_maxWorkers < 1) {
			_maxWorkers = 1;
		}
		if (_workers == null) {
			_workers = new Worker[_maxWorkers]; // create worker[]
			for (int i = 0; i < _maxWorkers; i++) {
				_workers[i] = new Worker();
				_workers[i].start();
			}
		}
	}

	private void cancel(final HttpRequest req, final Throwable e) {
		try {
			req.canceling(e);
		} catch (final Exception ex) {
		}
	}

	private void close(final HttpURLConnection hc) {
		if (hc != null) {
			try {
				hc.disconnect();
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Flush out the waiting queue and tell workers to cancel as well. Each request will have its
	 * canceling method called with null.
	 */
	public void cancelAll() {
		synchronized (_waiting) {
			// Requires init(): _workers is null before it and after killAll.
			for (int i = 0; i < _workers.length; i++) {
				_workers[i].cancelWorker();
			}
			while (_waiting.size() != 0) {
				final HttpRequest r = _waiting.get(0);
				_waiting.remove(0);
				cancel(r, null);
			}
		}
	}

	/**
	 * Kills the worker, you will need to call init() again before any request can be processed
	 */
	public void killAll() {
		int i = 0;
		try {
			for (i = 0; i < _workers.length; i++) {
				_workers[i].die();
			}
			// Wakes workers blocked in wait() so they see _die; a busy worker exits after its
			// current request.
			synchronized (_waiting) {
				_waiting.notifyAll();
			}
			_workers = null;
		} catch (final Exception ex) {
			Log.i(getClass().getName(), "exception killing http:" + i);
			ex.printStackTrace();
		}
	}

	/**
	 * Queue a request for processing. If an equal request is already waiting in the queue, the
	 * new one is handed to it as a duplicate instead of being queued.
	 * 
	 * @param req
	 *            request to process.
	 */
	public void queue(final HttpRequest req) {
		synchronized (_waiting) {
			// indexOf relies on HttpRequest.equals, which decides what counts as a duplicate.
			final int ind = _waiting.indexOf(req);
			if (ind != -1) {
				_waiting.get(ind).addDuplicate(req);
				return;
			}

			_waiting.add(req);
			_waiting.notifyAll();
		}
	}
	/**
	cookie string that should set if the server need to cookie authentication. 
	*/
	private String _cookie = null;
	/**
	sets the cookie string that served from server.
	@param pcookie the cookie string
	*/
	public void setCookie(final String pcookie) {
		_cookie = pcookie;
	}

	/**
	 * cookie is getter function that returns string of cookie set by server side. 
	 */
	public String getCookie() {
		return _cookie;
	}
}
