package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.ListenerManager;
import com.fenbetix.protocol.Msg;
import com.fenbetix.util.Logger;

import java.io.IOException;

/**
 * This class implements the snmp polling thread function.
 */

	public class SnmpPoller extends ListenerManager
		implements Runnable {

	SnmpSession session;
	long interval;
	int pollType;
	SnmpOID[] oids;
	Exception lastException;

	private volatile boolean running = false,
	firstPoll = true,
	stopped = false,
	paused = false;

	/**
	 * Constructs a SnmpPoller object to poll data periodically.
	 */

	public SnmpPoller(SnmpSession session) {
		this.session = session;
	}

	/**
	 * Starts polling given variables periodically. Use {@link com.fenbetix.protocol.snmp.SnmpPoller#addListener
	 * SnmpPoller.addListener} to register listeners to retrieve response or notification.
	 * @param oids	an array of SnmpOID objects to be polled
	 * @param pollingInterval	the polling interval, in seconds
	 */

	public void snmpGetPoll(SnmpOID[] oids, long pollingInterval) {
		// -96 is the poll type that pollOnce maps to snmpGetRequest. -95 below maps to
		// snmpGetNextRequest.
		startPolling(oids, pollingInterval, -96);
	}

	/**
	 * Starts polling given variables periodically. Use {@link com.fenbetix.protocol.snmp.SnmpPoller#addListener
	 * SnmpPoller.addListener} to register listeners to retrieve response or notification.
	 * @param oids	an array of String representations of SnmpOID objects to be polled
	 * @param pollingInterval	the polling interval, in seconds
	 */

	public void snmpGetPoll(String[] oids, long pollingInterval) {
		snmpGetPoll(SnmpSession.toOIDs(oids), pollingInterval);
	}

	/**
	 * Starts polling given variables periodically. Use {@link com.fenbetix.protocol.snmp.SnmpPoller#addListener
	 * SnmpPoller.addListener} to register listeners to retrieve response or notification.
	 * @param oids	an array of SnmpOID objects to be polled
	 * @param pollingInterval	the polling interval, in seconds
	 */

	public void snmpGetNextPoll(SnmpOID[] oids, long pollingInterval) {
		startPolling(oids, pollingInterval, -95);
	}

	/**
	 * Starts polling given variables periodically. Use {@link com.fenbetix.protocol.snmp.SnmpPoller#addListener
	 * SnmpPoller.addListener} to register listeners to retrieve response or notification.
	 * @param oids	an array of String representations of SnmpOID objects to be polled
	 * @param pollingInterval	the polling interval, in seconds
	 */

	public void snmpGetNextPoll(String[] oids, long pollingInterval) {
		snmpGetNextPoll(SnmpSession.toOIDs(oids), pollingInterval);
	}

	private void startPolling(SnmpOID[] oids, long pollingInterval, int pollType) {
		this.oids = oids;
		// Seconds become milliseconds for Thread.sleep, e.g. 30 gives 30000. A zero or negative
		// interval makes run() exit without polling once.
		interval = pollingInterval * 1000L;
		this.pollType = pollType;

		// Clearing firstPoll lets a new thread poll at once instead of waiting for resume(). A
		// running thread picks up the new oids, interval and type on its next loop. wakeUp only
		// releases it if it is waiting in awaitResume. Clearing stopped lets a start after stop()
		// poll again, on the old thread while it has not yet ended.
		stopped = false;
		if (!running) {
			firstPoll = false;
			running = true;
			startThread();
		}
		else
			wakeUp();
	}

	void startThread() {
		new Thread(this).start();
	}

	/**
	 * Thread run method. Not to be called by user.
	 */

	public void run() {
		running = true;

		if (firstPoll)
			awaitResume();

		// The interval is reread every loop, so a later startPolling call changes the pace of this
		// thread.
		while (interval > 0) {

			if (stopped)
				break;

			try {
				pollOnce();
			}
			catch (IOException e) {
				// log snmpget/snmpgetnext error
				lastException = e;
				Logger.error(e);
			}

			// Pause is checked after the poll and again after the sleep, so it takes effect only
			// at one of these points, never during a request.
			if (paused)
				awaitResume();

			try {
				// stop() does not interrupt this sleep. The thread exits at the next loop check,
				// up to one interval later.
				Thread.sleep(interval);
			}
			catch (InterruptedException e) {
				// log sleep interrupted
				Logger.error(e);
			}

			if (paused)
				awaitResume();
		}
		running = false;
	}

	/**
	 * Waits on this object's monitor until wakeUp runs from resume, stop or a new start, unless
	 * resume or stop has already cleared paused. An interrupt also returns, after logging, without
	 * any resume.
	 */
	private synchronized void awaitResume() {
		 try {
			 if (paused || firstPoll)
				 wait();
		 }
		 catch (InterruptedException e) {
			 // log thread interrupted
			 Logger.error(e);
		 }
	 }

	private synchronized void wakeUp() {
		 notifyAll();
	 }

	/**
	 * Pauses the polling thread. Note this does not stop the thread, you can call {@link com.fenbetix.protocol.snmp.SnmpPoller#resume SnmpPoller.resume}
	 * to resume polling later.
	 */

	public void pause() {
		paused = true;
	}

	/**
	 * Resumes the polling thread.
	 */

	public void resume() {
		paused = false;
		wakeUp();
	}

	 /**
	 * Stops the polling thread.
	 */

	public void stop() {
		// Clearing paused keeps a woken thread from waiting again, so it reaches the stopped check
		// and returns.
		paused = false;
		stopped = true;
		wakeUp();
	}

	/**
	 * Returns the exception occurred last time. If nothing wrong happened, null is return.
	 * @return  the exception occurred last time
	 */

	public Exception getLastException() {
		return lastException;
	}

	 private void pollOnce() throws IOException {
		 SnmpPdu resp = null;
		if (pollType == -96)
			resp = session.snmpGetRequest(oids);
		else if (pollType == -95)
			resp = session.snmpGetNextRequest(oids);

		// Cleared only after a request returns without IOException, so getLastException reports
		// the latest failed poll until the next success.
		lastException = null;
		notifyListeners(new Msg[] {resp});
	 }
 }
