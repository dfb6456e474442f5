/*
 * Keeps one Socket.IO connection per atcode, reference-counted by start and stop calls, and turns
 * connection status and server events into JSON strings for registered listeners. The first start
 * creates a Handler and posts socketStartThread, which builds a SocketIO with cookie and
 * User-Agent headers and connects it on a new thread. The IOCallback reposts that runnable after
 * errors or unexpected disconnects, with delays that grow on each attempt. Outgoing orders go
 * through sendOrder, which parses the data into JSON and emits it under the order name. Incoming
 * events and status changes pass through orderReceived, which wraps them as {"event", "args"} and
 * hands the string to a per-event callback and then to the general handler.
 */
package com.ralvirix.libs.utils;

import android.os.Handler;
import android.util.Log;

import com.ralvirix.libs.socket.IOAcknowledge;
import com.ralvirix.libs.socket.IOCallback;
import com.ralvirix.libs.socket.SocketIO;
import com.ralvirix.libs.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances come only from getInstance; the private constructor just stores the atcode used in the
 * socket path and in log tags.
 */
public class SocketSingleton {
	private SocketEventReceiverHandler mReceiverHandler;
	public static final String SOCKET_RESTART = "socket_restart";
	public static final String EVENT_SOCKET_ALIVE = "SocketAlive";
	public static final String EVENT_SOCKET_CONNECTING = "SocketConnecting";
	public static final String EVENT_SOCKET_DISCONNECTED = "SocketDisconnected";
	public static final String CONNECTION_ERROR = "conection_error";
	public static final String CHAT_MESSAGE = "chat_message";
	public static final String EVENT_SOCKET_RETRYING = "SocketRetrying";
	public static final String EVENT_SOCKET_RECONNECT = "SocketReconnect";
	public static final String EVENT_SUBSCRIBED = "Subscribed";
	public static final String EVENT_SOCKET_RESTARTING = "SocketRestarting";
	/**
	 * Registry keyed by atcode; nothing here removes entries, so a stopped instance and its socket
	 * stay in place for a later getInstance with the same key.
	 */
	private static HashMap<String, SocketSingleton> instances = new HashMap<String, SocketSingleton>();
	/**
	 * Count of start calls minus stop calls, never below zero; it gates reconnecting in
	 * onDisconnect, connecting in socketStartThread, and every send in sendOrderExecutor.
	 */
	private int activitiesWhoCalled = 0;
	private SocketIO socket;
	private int mSocketWindow = 10;
	private boolean mConnecting;
	protected Handler socketStartHandler;
	/**
	 * Delay for reconnects after a disconnect, doubled each time: 500, 1000, 2000, 4000, 8000,
	 * then 16000; since 8000*2 exceeds 15000 it is set to 16000, and it stays there until
	 * onConnect resets it to 500.
	 */
	protected int reconectTimer = 500;
	/**
	 * Retry state after errors: each error with the counter below 8 raises it by one and doubles
	 * the delay, so seven retries follow at 1000, 2000 and so on up to 64000 ms. The eighth error
	 * reports CONNECTION_ERROR instead.
	 */
	int loopReconnectCounter = 1;
	int maxLoopReconnects = 8;
	int delayMilisToReconnect = 500;

	/**
	 * Message callbacks only log; connection callbacks become status events through orderReceived.
	 */
	IOCallback mSocketIOCallback = new IOCallback() {
		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {
			try {
				Log.d("test_socket" + mAtcode, "onMessage json " + json.toString(2));
			} catch (JSONException e) {
				Log.e("SocketIOCallback", "onMessage", e);
			}
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack) {
			Log.d("test_socket" + mAtcode, "onMessage data " + data);
		}

		@Override
		public void onError(SocketIOException socketIOException) {
			Log.e("test_socket." + mAtcode, "onError", socketIOException);
			if (socket != null) {
				socket.disconnect();
			}
			retryConnection();
		}

		private void retryConnection() {
			Log.d("test_socket" + mAtcode, "retryConnection");
			// Clearing the flag lets the reposted runnable build a new socket; left set, the
			// runnable would skip its work.
			mConnecting = false;
			// doubles the delay on each attempt until maxLoopReconnects is reached
			if (loopReconnectCounter < maxLoopReconnects) {
				loopReconnectCounter++;
				delayMilisToReconnect = delayMilisToReconnect * 2;
				Log.d("test_socket", "retryConnection now " + System.currentTimeMillis());
				Log.d("test_socket", "retryConnection loopReconnectCounter " + loopReconnectCounter);
				Log.d("test_socket", "retryConnection delayMilisToReconnect " + delayMilisToReconnect);
				socketStartHandler.postDelayed(socketStartThread, delayMilisToReconnect);
				orderReceived(EVENT_SOCKET_RETRYING);
			} else {
				orderReceived(CONNECTION_ERROR);
				Log.d("test_socket", "retryConnection send CONNECTION_ERROR");
			}
		}

		@Override
		public void onDisconnect() {
			Log.d("test_socket." + mAtcode, "onDisconnect");
			// The flag is set by a SOCKET_RESTART order, so this disconnect is the one that order
			// caused: it reconnects at once without backoff, and clearing the flag keeps later
			// disconnects on the normal path.
			if (socket_restarting) {
				socket_restarting = false;
				socketStartHandler.postDelayed(socketStartThread, 0);
				orderReceived(EVENT_SOCKET_RESTARTING);
			} else if (activitiesWhoCalled > 0) {
				if (!mConnecting) {
					socketStartHandler.postDelayed(socketStartThread, reconectTimer);
					orderReceived(EVENT_SOCKET_RECONNECT);
					reconectTimer = reconectTimer * 2;
					if (reconectTimer > 15000) {
						reconectTimer = 16000;
					}
				}
			} else {
				orderReceived(EVENT_SOCKET_DISCONNECTED);
				Log.d("test_socket." + mAtcode, "Disconnected from socket IO.");
			}
		}

		@Override
		public void onConnect() {
			// A successful connect resets both backoff schedules, so the next failure starts again
			// from 500 ms.
			mConnecting = false;
			Log.d("test_socket" + mAtcode, "Socket IO Connection established");
			orderReceived(EVENT_SUBSCRIBED);
			reconectTimer = 500;
			delayMilisToReconnect = 500;
			loopReconnectCounter = 1;
		}

		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
			orderReceived(event, args);
			Log.d("test_socket." + mAtcode, "Server triggered event '" + event + "' on atcode " + mAtcode);
		}
	};

	/**
	 * Creates the instance for an atcode on first request, and also replaces an entry that maps to
	 * null.
	 */
	public static SocketSingleton getInstance(String atcode) {
		if (!instances.containsKey(atcode) || instances.get(atcode) == null) {
			instances.put(atcode, new SocketSingleton(atcode));
		}
		return instances.get(atcode);
	}

	/**
	 * Calls stop once on each instance, lowering each count by one rather than forcing it to zero.
	 */
	public static void stopAll(String activityName) {
		Iterator<Entry<String, SocketSingleton>> it = instances.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SocketSingleton> pairs = it.next();
			pairs.getValue().stop(activityName);
		}
	}

	/**
	 * One callback per event name; registering the same name again replaces the previous callback.
	 */
	HashMap<String, EventReceivedCallback> mEventReceivers = new HashMap<String, EventReceivedCallback>();
	ScheduledFuture<?> socketEndTask;
	ScheduledExecutorService socketEndTaskExecutor;
	protected Runnable socketStartThread = new Runnable() {
		@Override
		public void run() {
			Log.d("test_socket." + mAtcode, "now running " + System.currentTimeMillis());
			Log.d("test_socket." + mAtcode, "delay running " + delayMilisToReconnect);

			try {
				Log.d("test_socket." + mAtcode, "mConnecting " + mConnecting);
				// mConnecting is set here and cleared in onConnect, in onError and when building the
				// socket below fails. It keeps repeated posts of this runnable from opening parallel
				// sockets.
				if (!mConnecting) {
					mConnecting = true;
					orderReceived(EVENT_SOCKET_CONNECTING);

					// In this branch mConnecting stays true; start resets it when the count goes
					// back to 1.
					if (activitiesWhoCalled <= 0) {
						Log.w("test_socket." + mAtcode, "Connection not restarted.");
					} else {
						String cookie = "";
						cookie = ApiCalls.getCookie();
						Log.d("test_socket." + mAtcode, "cookies set " + (cookie != null));
						// The same cookie is set on SocketIO and sent as a header on the new
						// socket.
						SocketIO.setCookies(cookie);
						if (socket != null && socket.isConnected()) {
							Log.d("test_socket." + mAtcode, "socket ya estaba conectado");
							socket.disconnect();
						} else {
							Log.d("test_socket." + mAtcode, "socket no estaba conectado");
						}
						// The path is BASE_URL plus "iamat/" plus the atcode; for atcode "abc" the
						// URL ends in "iamat/abc".
						socket = new SocketIO(ApiCalls.BASE_URL + "iamat/" + mAtcode);
						socket.addHeader("Cookie", cookie);
						socket.addHeader("User-Agent", ApiCalls.UserAgent);
						// Connecting runs on its own thread, off the Handler's thread. The thread
						// reads the socket field when it runs, so it uses whatever socket is
						// stored at that moment.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (socket.isConnected() == false) {
									Log.d("test_socket." + mAtcode, "connect");
									socket.connect(mSocketIOCallback);
								} else {
									Log.d("test_socket." + mAtcode, "it's already connected");
								}
							}
						}).start();
					}
				}
			} catch (MalformedURLException e) {
				// Build failures clear the flag so that a later post of this runnable can try
				// again.
				mConnecting = false;
				Log.e("test_socket." + mAtcode, "problema creando socket", e);
			} catch (NullPointerException e) {
				mConnecting = false;
				Log.e("test_socket." + mAtcode, "npe en cookies", e);
			}
		}
	};

	private String mAtcode = "";

	private SocketSingleton(String atcode) {
		this.mAtcode = atcode;
	}

	/**
	 * Only the call that raises the count from 0 to 1 does any setup. Handler() binds to the
	 * calling thread's Looper, so that call must come from a thread with a Looper. An already
	 * connected socket is reported as alive; otherwise a connect is posted. Later calls only raise
	 * the count.
	 */
	public void start(String activity) {
		Log.i("StateMachine." + mAtcode + ".start", "SocketSingleton " + mAtcode + " " + activity);

		activitiesWhoCalled++;
		Log.d("test_socket." + mAtcode + ".start", "activitiesWhoCalled.size " + activitiesWhoCalled);
		if (activitiesWhoCalled == 1) {
			socketStartHandler = new Handler();
			mConnecting = false;

			if (socketEndTask != null) {
				socketEndTask.cancel(true);
				Log.d("test_socket", "endConnectionTask canceled");
			}

			if (socket != null && socket.isConnected()) {
				Log.d("test_socket", "socket already connected " + mAtcode);
				orderReceived(EVENT_SOCKET_ALIVE);
			} else {
				Log.d("test_socket", "socket start " + mAtcode);
				socketStartHandler.post(socketStartThread);
			}
		}
	}

	public void setEventReceiver(String event, EventReceivedCallback callback) {
		mEventReceivers.put(event, callback);
	}

	/**
	 * Each call runs on a new thread, so two quick calls are not guaranteed to be sent in call
	 * order.
	 */
	public void sendOrder(final String order, final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendOrderExecutor(order, data);
			}
		}).start();
	}

	/**
	 * Nothing is sent while no activity is registered. Each recognised order parses data as a JSON
	 * object and emits it under the same name. A parse failure is logged and nothing is sent.
	 * Unrecognised orders are ignored.
	 */
	public void sendOrderExecutor(String order, String data) {
		Log.d("test_socket." + mAtcode, "order=" + order + " " + System.currentTimeMillis());
		if (activitiesWhoCalled != 0) {

			if (order.equals(CHAT_MESSAGE)) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
					Log.d("attendees", "chat_messages=" + jsonAux);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (order.equals("poll_answered")) {

				try {

					JSONObject jsonAux = new JSONObject(new JSONTokener(data));

					emit(order, jsonAux);
					Log.d("polls", "poll_answered" + jsonAux);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Data must contain a "timing" object; the emit time is stamped into it before
			// sending. The original data is then reported locally as poll_answered2_emit, or as
			// poll_answered2_error on any failure, including a missing "timing".
			if (order.equals("poll_answered2")) {

				try {

					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					jsonAux.getJSONObject("timing").put("emit", System.currentTimeMillis());
					emit(order, jsonAux);
					Log.d("poll2", "poll_answered2" + jsonAux + " " + System.currentTimeMillis());
					orderReceived("poll_answered2_emit", data);
				} catch (Exception e) {
					Log.e("poll2", "socket poll_answered2", e);
					orderReceived("poll_answered2_error", data);
				}

			}

			// Marks the restart before disconnecting on a separate thread, so onDisconnect sees
			// the flag and reconnects immediately.
			if (order.equals(SOCKET_RESTART)) {
				Log.w("test_socket." + mAtcode, "restart socket received " + System.currentTimeMillis());
				socket_restarting = true;
				if (socket != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Log.d("test_socket." + mAtcode, "disconnect on noMoreConections");
							socket.disconnect();
						}
					}).start();
				}
			}

			// Resets the error backoff and disconnects on the calling thread, but only when no
			// connect is underway; onDisconnect then schedules the reconnect.
			if (order.equals("reconnect_socket")) {

				if (socket != null && mConnecting == false) {
					loopReconnectCounter = 1;
					delayMilisToReconnect = 500;
					socket.disconnect();
				}
			}

			if (order.equals("game_join")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (order.equals("game_input")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (order.equals("chat_enter")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (order.equals("chat_leave")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (order.equals("chat_msg")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Ignores data and sends an empty object; a reply arriving as sync_time_response is
			// stamped with local receive time in orderReceived.
			if (order.equals("sync_time")) {
				try {

					Log.d("synctime", "emit sync_time " + new Date().getTime());

					JSONObject jsonAux = new JSONObject();
					emit(order, jsonAux);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (order.equals("tweet_action_done")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
				} catch (Exception e) {
					Log.e("SocketSingleton", "tweet_action_done", e);
				}

			}

			if (order.equals("stats")) {
				try {
					JSONObject jsonAux = new JSONObject(new JSONTokener(data));
					emit(order, jsonAux);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * JSONObject.accumulate stores one argument as a plain value and turns two or more into an
	 * array. One argument "{\"a\":1}" gives args {"a":1}; two give an array of both; none leaves
	 * out "args". Arguments starting with "[" are parsed as arrays, others as objects; unparseable
	 * ones are logged and skipped.
	 */
	private void orderReceived(String event, Object... args) {

		try {

			long timeReceived = new Date().getTime();

			JSONObject infoPassing = new JSONObject();
			JSONObject argsJson = new JSONObject();
			String auxStr = null;
			for (Object arg : args) {
				try {

					// Each argument adds an object holding args[0] and the local receive time, so
					// a single argument gives a single entry.
					if (event.equals("sync_time_response")) {
						JSONObject auxiliar = new JSONObject();
						auxiliar.put("timeReceived", timeReceived);
						auxiliar.put("timestamp", args[0]);
						infoPassing.accumulate("args", auxiliar);

					} else {

						auxStr = arg.toString();
						if (auxStr.startsWith("[")) {
							infoPassing.accumulate("args", new JSONArray(auxStr));
						} else {
							argsJson = new JSONObject(new JSONTokener(auxStr));
							infoPassing.accumulate("args", argsJson);
						}
					}
				} catch (JSONException e) {
					Log.d("test_socket", "Error con " + auxStr);
					e.printStackTrace();
				}
			}
			try {
				infoPassing.put("event", event);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For update_feed, args must be a single object, since getJSONObject fails on an
			// array.
			if (event.equalsIgnoreCase("update_feed")) {
				try {
					JSONObject args2 = infoPassing.getJSONObject("args");
					JSONArray fcbk = null;
					JSONArray twitter = null;
					if (args2.has("facebook")) {
						fcbk = args2.getJSONArray("facebook");
					}
					if (args2.has("twitter")) {
						twitter = args2.getJSONArray("twitter");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.d("test_socket." + mAtcode, "evento=" + infoPassing.toString());
			}
			// Delivery runs on whichever thread called orderReceived: the event callback first,
			// then the general handler, both with the same string.
			if (mEventReceivers.containsKey(event)) {
				mEventReceivers.get(event).onEventReceived(infoPassing.toString());
			}
			if (getReceiverHandler() != null) {
				getReceiverHandler().onReceive(infoPassing.toString());
			}

		} catch (Exception e) {
			Log.e("test_socket." + mAtcode, "orderReceived", e);
		}

	}

	/**
	 * One acknowledgement object is shared by every emit and only logs the first reply argument.
	 */
	IOAcknowledge ack = new IOAcknowledge() {
		@Override
		public void ack(Object... args) {
			if (args.length > 0) {
				Log.d("test_socket." + mAtcode, "Acknowledge" + args[0] + " " + System.currentTimeMillis());
			}
		}
	};

	public SocketEventReceiverHandler getReceiverHandler() {
		return mReceiverHandler;
	}

	public void setReceiverHandler(SocketEventReceiverHandler mReceiverHandler) {
		this.mReceiverHandler = mReceiverHandler;
	}

	public interface SocketEventReceiverHandler {
		public void onReceive(String eventContent);
	}

	public interface EventReceivedCallback {
		public void onEventReceived(String eventContent);
	}

	/**
	 * When the count reaches zero, or is already zero, the socket is disconnected on a background
	 * thread; onDisconnect then reports SocketDisconnected because no activity is registered.
	 */
	public void stop(String activityName) {
		Log.i("StateMachine." + mAtcode + ".stop", "SocketSingleton " + activityName);

		Log.d("test_socket." + mAtcode, "stop");
		if (activitiesWhoCalled > 0) {
			activitiesWhoCalled--;
		}
		Log.d("test_socket." + mAtcode, "activitiesWhoCalled.size " + activitiesWhoCalled);
		if (activitiesWhoCalled == 0) {
			noMoreConections();
		}

	}

	boolean socket_restarting = false;

	private void noMoreConections() {

		if (socket != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("test_socket." + mAtcode, "disconnect on noMoreConections " + System.currentTimeMillis());
					socket.disconnect();
				}
			}).start();
		}

	}

	/**
	 * An order is dropped with a log when no socket has been created yet; otherwise it is sent as
	 * one argument with the shared ack.
	 */
	private void emit(String orderPassed, Object jsonAux) {
		if (socket != null) {
			Log.d("test_socket.emit." + mAtcode, orderPassed + " Sent! " + System.currentTimeMillis());
			socket.emit(orderPassed, ack, (new Object[] { jsonAux }));
		} else {
			Log.d("test_socket.emit." + mAtcode, orderPassed + " socket null " + System.currentTimeMillis());
		}

	}

	public int getSocketWindow() {
		return mSocketWindow;
	}

	public void setSocketWindow(int mSocketWindow) {
		this.mSocketWindow = mSocketWindow;
	}
}
