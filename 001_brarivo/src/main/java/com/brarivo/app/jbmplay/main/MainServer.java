/*
 * Accepts IPC clients on its own thread, wraps each one in a ClientSession keyed by a rising
 * number, and turns the requests those sessions report into calls on every registered
 * RequestCallback. start runs serverMain on a new thread. stop interrupts that thread and waits
 * for it; the loop then stops every remaining session, empties the map and closes the IpcServer. A
 * one-permit semaphore makes request dispatch and session removal take turns, and
 * lockSession/unlockSession let outside code hold the same permit to keep requests waiting.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ResponseCode;
import com.brarivo.app.jbmplay.ipcimpl.ResponsePacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.ipc.IpcServer;
import com.brarivo.lib.logger.Log;

import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

public class MainServer {
	/**
	 * Callback handed to every ClientSession; onSessionClosed drops that session from mSessions
	 * while holding the session permit.
	 */
	interface SessionCallback {
		ResponsePacket onRequestReceived(ClientSession session, IpcPacket request) throws InterruptedException;
		void onSessionClosed(ClientSession session);
	}
	private class SessionCallbackImpl implements SessionCallback {
		@Override
		public ResponsePacket onRequestReceived(ClientSession who, IpcPacket request) throws InterruptedException {
			ResponsePacket resp = null;
			boolean locked = false;
			try {
				Log.start("request=%s", request);
				lockSession();
				locked = true;
				String type = request.getPacketType();
				// valueOf throws IllegalArgumentException when the type string matches no
				// constant, so no response is built and only the finally block runs; the default
				// branch is only for constants that have no case here.
				switch(AppPacketType.valueOf(type)) {
				case SHOW_SCREEN:
					// forEach on a synchronized list holds the list's lock for the whole pass, so
					// addCallback or removeCallback on another thread waits until every callback
					// returns; each cast needs the packet object to be the class that matches its
					// type string.
					mRequestCallbacks.forEach((cb) -> cb.onShowScreen((ShowScreenPacket)request));
					break;
				case REQUEST_PLAY:
					mRequestCallbacks.forEach((cb) -> cb.onRequestPlay((RequestPlayPacket)request));
					break;
				case MODIFIED_SETTINGS:
					mRequestCallbacks.forEach((cb) -> cb.onModifiedSettings((ModifiedSettingsPacket)request));
					break;
				case PLAYBACK_CONTROL:
					mRequestCallbacks.forEach((cb) -> cb.onPlaybackControl((PlaybackControlPacket)request));
					break;
				default:
					resp = new ResponsePacket(ResponseCode.BAD_REQUEST, "Denied: request=%s".formatted(request));
					Log.warn(resp.getDetail());
					return resp;
				}
				resp = new ResponsePacket(ResponseCode.OK, "Accepted %s".formatted(type));
				return resp;
			}
			finally {
				// The permit is released on every path where it was acquired. If acquire was
				// interrupted, nothing is released.
				if (locked) {
					unlockSession();
				}
				Log.end("response=%s", resp);
			}
		}
		@Override
		public void onSessionClosed(ClientSession who) {
			boolean locked = false;
			try {
				Log.start();
				lockSession();
				locked = true;
				mSessions.remove(who.getSessionNumber());
			}
			catch (InterruptedException ex) {
				// nop
			}
			finally {
				if (locked) {
					unlockSession();
				}
				Log.end();
			}
		}
	}
	private static final String THREAD_NAME = "server";
	private List<RequestCallback> mRequestCallbacks = Collections.synchronizedList(new ArrayList<>());
	private long mSessionCounter = 0;
	private IpcServer mIpcServer;
	private Thread mServerThread;
	private Map<Long,ClientSession> mSessions = Collections.synchronizedMap(new HashMap<>());
	private SessionCallback mSessionCallback = new SessionCallbackImpl();
	/**
	 * Works as a non-reentrant lock: a thread that already holds the permit and calls lockSession
	 * again blocks until some thread releases it.
	 */
	private Semaphore mLockSession = new Semaphore(1);

	public MainServer(IpcServer server) {
		mIpcServer = server;
	}
	public void addCallback(RequestCallback next) {
		Log.start("add-target=%s", next.getClass().getSimpleName());
		mRequestCallbacks.add(next);
		Log.end();
	}
	public void removeCallback(RequestCallback target) {
		Log.start("remove-target=%s", target.getClass().getSimpleName());
		// Compares by identity, so every entry of this exact instance is removed, including one
		// added twice.
		mRequestCallbacks.removeIf((cb) -> cb == target);
		Log.end();
	}
	public void lockSession() throws InterruptedException {
		Log.start("Locking session...");
		mLockSession.acquire();
		Log.end("Locked session");
	}
	public void unlockSession() {
		Log.start();
		mLockSession.release();
		Log.end("Unlocked");
	}
	public void start() {
		Log.start();
		mServerThread = new Thread(this::serverMain, THREAD_NAME);
		mServerThread.start();
		Log.end();
	}
	public void stop() {
		Log.start();
		var thread = mServerThread;
		if (Objects.isNull(thread)) {
			Log.end("Already stopped");
			return;
		}
		try {
			Log.debug("Stopping...");
			thread.interrupt();
			thread.join();
		}
		catch (InterruptedException ex) {
			// nop
		}
		finally {
			// Set to null even when join was interrupted, so a second stop returns at once.
			mServerThread = null;
			Log.debug("Stopped");
			Log.end();
		}
	}
	private void serverMain() {
		Log.start();
		while(!Thread.currentThread().isInterrupted()) {
			try {
				IpcClient newClient = mIpcServer.accept();
				// Pre-increment gives the first session number 1; only the server thread updates
				// the counter.
				Long sessionNumber = ++mSessionCounter;
				var newSession = new ClientSession(sessionNumber, newClient, mSessionCallback);
				newSession.start();
				mSessions.put(sessionNumber, newSession);
			}
			catch (ClosedByInterruptException ex) {
				Log.debug("Detected stop server");
				break;
			}
			catch (Exception ex) {
				Log.stackTrace("Un-expected error", ex);
				break;
			}
		}
		// The keys are copied first because sessions can remove themselves through onSessionClosed
		// while this loop stops them; the null check covers a session that disappears between the
		// copy and the get.
		var numbers = mSessions.keySet().stream().toList();
		for (var each : numbers) {
			var eachSession = mSessions.get(each);
			if (Objects.nonNull(eachSession)) {
				eachSession.stop();
			}
		}
		mSessions.clear();
		try {
			mIpcServer.close();
		}
		catch (Exception ignored) {
			// nop
		}
		finally {
			mIpcServer = null;
		}
		mServerThread = null;
		Log.end();
	}
}
