/*
 * Opens an RFCOMM socket to a charger on a background thread, wraps the socket's streams in an
 * iBridgeStreamService that a daemon thread reads, and writes outgoing bytes to the charger's RFA
 * address through that service. Protocol start-up, incoming data and a dropped link come back
 * through ChargerListener as messages on StartPage's Handler, and a failed connect sends its own
 * message. connect, connected, stop and write are synchronized on the instance, so stop never
 * clears the socket or stream service while another of them is using it.
 */
package com.belrifen.smartcharge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.peldatra.android.support.ibridge.iBridgeStreamController;
import com.peldatra.android.support.ibridge.iBridgeStreamService;

import java.io.IOException;
import java.util.UUID;

/**
 * The app's link to the charger: an RFCOMM socket whose streams run the iBridge protocol. It
 * reports to StartPage's Handler with StartPage's message codes.
 */
public class iBT_02Service {
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** RFA address the charger's commands go to */
	private static final int CHARGER_ADDRESS = 0;

	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private iBridgeStreamService mStreamService;
	private ChargerListener mListener;

	public iBT_02Service(Context context, Handler handler) {
		mHandler = handler;
	}

	/** Starts afresh: any earlier link is closed. */
	public synchronized void start() {
		stop();
	}

	/**
	 * Closes any current link first, then connects on its own thread because socket.connect
	 * blocks; secure picks the secure or the insecure RFCOMM socket to the same service UUID.
	 */
	public synchronized void connect(final BluetoothDevice device, final boolean secure) {
		stop();
		new Thread("iBT_02 connect") {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
							: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					// Discovery is cancelled before connecting because a running discovery slows
					// the connection down.
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					socket.connect();
					connected(socket);
				} catch (IOException e) {
					// socket is still null if creating it threw; close skips null, and the Handler
					// gets MESSAGE_CONNECTFAILED in either case.
					close(socket);
					mHandler.obtainMessage(StartPage.MESSAGE_CONNECTFAILED).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Runs on the connect thread. An IOException from getting the streams lands in connect's catch
	 * and is reported as a failed connect.
	 */
	private synchronized void connected(BluetoothSocket socket) throws IOException {
		mSocket = socket;
		mStreamService = new iBridgeStreamService(socket.getInputStream(), socket.getOutputStream());
		mListener = new ChargerListener(mStreamService);
		// The stream service is itself the Runnable that reads the socket. As a daemon thread it
		// does not keep the process alive.
		Thread reader = new Thread(mStreamService, "iBridge reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** Closes the link without reporting it as lost. */
	public synchronized void stop() {
		// The listener is removed before cancel so that events raised by cancelling, such as a
		// lost link, never reach the Handler.
		if (mStreamService != null) {
			mStreamService.removeListener(mListener);
			mStreamService.cancel();
			mStreamService = null;
		}
		close(mSocket);
		mSocket = null;
	}

	/**
	 * Does nothing before a link is up or after stop; otherwise data goes in NORMAL transfer mode
	 * to CHARGER_ADDRESS.
	 */
	public synchronized void write(byte[] data) {
		if (mStreamService != null)
			mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, CHARGER_ADDRESS, data);
	}

	/**
	 * Accepts null and swallows the IOException from close, so stop and the connect failure path
	 * can call it without checks.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	private class ChargerListener extends iBridgeStreamController {
		ChargerListener(iBridgeStreamService streamService) {
			super(streamService);
		}

		@Override
		public void eventProtocolInitialized(iBridgeStreamService svc, boolean success) {
			mHandler.obtainMessage(success ? StartPage.MESSAGE_INITIALIZATION
					: StartPage.FAIL_TO_BLUETOOTH).sendToTarget();
		}

		@Override
		public void eventDRDY(iBridgeStreamService svc, int address, byte[] data) {
			// A copy goes into the message because the Handler reads it later on the main thread,
			// and the copy does not depend on what the service does with its own array.
			mHandler.obtainMessage(StartPage.MESSAGE_READ, data.clone()).sendToTarget();
		}

		@Override
		public void eventConnectionLost(iBridgeStreamService svc) {
			mHandler.obtainMessage(StartPage.MESSAGE_CUTOFF).sendToTarget();
		}
	}
}
