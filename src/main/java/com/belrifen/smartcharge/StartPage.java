/*
 * Runs a launch screen that finds a matching Bluetooth charger, connects to it through
 * iBT_02Service and decodes the device's replies. Devices come from the bonded list or from
 * discovery, and are filtered by the name rules in Config. Replies posted to mHandler are told
 * apart by length and first byte, and their values go into Config and static fields before
 * MainActivity or SystemsetActivity is opened. Commands are byte frames built by the static
 * senders and written through the shared miBT_02Service, so onCreate must create that service
 * before any sender runs. A device info reply can start a firmware upgrade: a version list and an
 * image are fetched over HTTP, then 64-byte packets go out one per device acknowledgement, and a
 * one-second timer resends any packet left unanswered.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPage extends Activity {
	/**
	 * Codes read from msg.what in mHandler; mHandler is given to iBT_02Service when the service is
	 * built, and this class also posts MESSAGE_FINISH_INIT to itself.
	 */
	public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_WRITE = 2;
	public static final int MESSAGE_STARTTIME = 3;
	public static final int MESSAGE_STOPTIME = 4;
	public static final int MESSAGE_INITIALIZATION = 5;
	public static final int MESSAGE_TAB = 6;
	public static final int MESSAGE_CONNECTFAILED = 7;
	public static final int MESSAGE_FINISH_INIT = 8;
	public static final int FAIL_TO_BLUETOOTH = 9;
	public static final int MESSAGE_CUTOFF = 10;

	/**
	 * Status strings holding "YES" or "NO"; FAIL_TO_BLUETOOTH sets the charger one to "NO", and
	 * dealBatteryInfo sets the battery one from the slot presence values.
	 */
	public static String isFindCharger = "YES";
	public static String isHaveBattery = "YES";
	private boolean fDevice = false;

	/**
	 * Device chosen last for connection; runnable reuses it for each retry, so it must be set
	 * before a connect failure can arrive.
	 */
	private BluetoothDevice bdevice = null;
	/**
	 * Count of delayed retries made by runnable; MESSAGE_CONNECTFAILED retries while it is below 5
	 * and shows the reconnect dialog after that.
	 */
	public int pairtimes = 0;
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static iBT_02Service miBT_02Service = null;
	/**
	 * Number of filled entries in name and mac, which have room for ten matching devices taken
	 * from the bonded list or from discovery.
	 */
	public static int iBlueItem = 0;
	public String[] name = new String[10];
	public String[] mac = new String[10];
	public static WindowManager windowmanager = null;
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	/**
	 * Four charger slots of 17 values each, 68 in all, filled from bytes 4 to 71 of a 75-byte
	 * status reply and decoded by dealBatteryInfo.
	 */
	public static short[] batteryInfo = new short[17 * 4];
	/**
	 * When set, each decoded status reply also refreshes the images and text views of
	 * MainActivity.
	 */
	public static boolean mainQueryAll = false;
	/**
	 * Pending-request flags; each is cleared by the reply that answers it in mHandler, and
	 * getSystemSet must be true for a 13-byte reply to be used.
	 */
	public static boolean getSystemSet = false;
	public static boolean sendSystemSet = false;
	public static boolean sendBatterySet = false;
	public static boolean refreshDetailAct = false;
	public static boolean restoreSystemSetting = false;
	public static int isRead = 0;
	public static Activity startAct;
	public short[] systemSetInfo = new short[6];

	private RelativeLayout startRl;

	/**
	 * Set while a search is wanted: STATE_ON restarts discovery while it is set, and the end of
	 * discovery opens the picker once and clears it.
	 */
	private boolean discover = false;
	Handler uhandler = new Handler();
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			pairtimes++;
			System.out.printf("paired addr=" + bdevice.getAddress() + "\n");
			miBT_02Service.connect(bdevice, true);

		}
	};
	private Intent startIntent;
	/**
	 * Firmware version picked for upgrade; when a later info reply reports the same machine
	 * version, the upgrade counts as done and this is cleared.
	 */
	public static String UVersionBefore = "";
	public static String machineVerison;
	public static String snid;
	public static String[] uArrayId;
	public static String[] uArrayVersion;
	public static String[] uArrayMemo;
	public static String[] uArrayUrl;
	public static TimerTask updTask, endTask, threeTask;
	public static char[] updateData;
	/**
	 * updateCount is the index of the next 64-char firmware packet, so 400 packets cover 25600
	 * chars of updateData; updFailTimes counts timeouts and fail replies during the upgrade.
	 */
	public static int updateCount = 0, updateTimes = 0, updFailTimes = 0;
	/**
	 * Set once the end frame follows packet 399, which sends later 8-byte replies to the
	 * completion branch.
	 */
	public static boolean UpdateEnd = false;
	public static boolean Upgrading = false;
	public static ProgressDialog udpDialog;
	/**
	 * Shared timers; a TimerTask can be scheduled only once, so each use builds a new task before
	 * calling schedule.
	 */
	public static Timer endTimer = new Timer(), updTimer = new Timer(),
			threeTimer = new Timer();

	/**
	 * Full queries sent since the last 75-byte status reply; the three-second check in
	 * sendQueryAll reads it.
	 */
	public static int threeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default thread policy with one that only logs, so disk and network access
		// on the main thread, including the HTTP calls made from mHandler, is logged and not
		// stopped; the VM policy ends the process on a leaked SQLite object.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());

		startAct = this;
		getAppVersion();

		setContentView(R.layout.startpage);

		startIntent = new Intent();

		windowmanager = this.getWindowManager();
		screenWidth = windowmanager.getDefaultDisplay().getWidth();
		screenHeight = windowmanager.getDefaultDisplay().getHeight();
		// Curve length by screen width: 800 and 720 both give 600 points, 540 gives 450, and
		// anything narrower gives 300, so a 600-pixel-wide screen falls in the 450 branch.
		if (screenWidth >= 800)
			Config.XLength = 600;
		else if (screenWidth >= 720)
			Config.XLength = 600;
		else if (screenWidth >= 540)
			Config.XLength = 450;
		else
			Config.XLength = 300;

		// One voltage curve per slot, sized before any status reply can be decoded into it.
		int[][] voltageArray = new int[4][Config.XLength];
		Config.voltageArray = voltageArray;

		startRl = (RelativeLayout) findViewById(R.id.startlayout);

		Drawable startPage = getResources().getDrawable(R.drawable.startpage);
		startRl.setBackgroundDrawable(startPage);

		// The progress dialog stays up through search and connection; the end of discovery,
		// failures and MESSAGE_FINISH_INIT dismiss it.
		udpDialog = new ProgressDialog(StartPage.this);
		udpDialog.setMessage(getResources().getString(R.string.startpage));
		udpDialog.show();
		udpDialog.setCanceledOnTouchOutside(false);

		// Placeholder tasks, so that updTask.cancel() in the acknowledgement path has a task to
		// act on before the first packet is sent.
		updTask = new TimerTask() {
			@Override
			public void run() {

			}
		};
		endTask = new TimerTask() {
			@Override
			public void run() {
			}
		};
		threeTask = new TimerTask() {
			@Override
			public void run() {
			}
		};

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// One receiver handles found devices, the end of discovery and adapter state; the single
		// unregisterReceiver in onDestroy removes all three registrations.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.registerReceiver(mReceiver, filter);

		// enable() returns before the adapter is on, so a discovery started too early is started
		// again by the STATE_ON branch while discover is set.
		if (mBluetoothAdapter.isEnabled() == false)
			mBluetoothAdapter.enable();

		miBT_02Service = new iBT_02Service(StartPage.this, mHandler);
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();

		// From the bonded list, only names at least Config.namlength long that contain
		// Config.bluetoothname in lower case count. One match connects at once, several open the
		// picker, and none falls back to discovery.
		if (pairedDevices.size() > 0) {
			pairtimes = 0;
			iBlueItem = 0;

			miBT_02Service.start();

			for (BluetoothDevice device : pairedDevices) {
				if (device.getName().length() >= Config.namlength) {
					if (device.getName().toLowerCase()
							.contains(Config.bluetoothname)) {
						name[iBlueItem] = device.getName();
						mac[iBlueItem] = device.getAddress();
						iBlueItem++;
					}
				}
			}
			System.out.printf("11111111111111 item=%d\n", iBlueItem);
			if (iBlueItem == 1) {
				bdevice = mBluetoothAdapter.getRemoteDevice(mac[0]);
				miBT_02Service.connect(bdevice, true);
			} else if (iBlueItem > 1) {
				selectdev();
			} else {
				discover = true;
				mBluetoothAdapter.startDiscovery();
			}
		} else {
			iBlueItem = 0;
			discover = true;
			System.out.printf("start searching bluetooth\n");
			mBluetoothAdapter.startDiscovery();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action:" + action);

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d("tag",
						device.getAddress() + ", device name:"
								+ device.getName());
				// Devices with no name are skipped, and an address already among the first
				// iBlueItem entries is not added again when a device is reported twice.
				if (device.getName() != null) {
					if (device.getName().length() >= Config.namlength) {
						if (device.getName().toLowerCase()
								.contains(Config.bluetoothname)
								&& !Arrays.asList(mac).subList(0, iBlueItem)
										.contains(device.getAddress())) {

							name[iBlueItem] = device.getName();
							mac[iBlueItem] = device.getAddress();
							iBlueItem++;
						}
					} else
						System.out.println("in else");
				}

				System.out.println("after connect status:"
						+ mBluetoothAdapter.getState());
			}
			// When discovery is finished, let the user pick a device or retry
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				if (fDevice == false) {
					udpDialog.dismiss();
				}
				// The end of discovery stops the service. With no matches the retry dialog
				// appears; otherwise the picker opens once, because clearing discover keeps later
				// finish events from opening it again.
				miBT_02Service.stop();
				if (iBlueItem == 0) {
					reconnect();
				} else if (iBlueItem != 0) {
					if (discover == true) {
						discover = false;
						selectdev();
					}
				}
				System.out.printf("searching finished \n");
				udpDialog.dismiss();
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (mBluetoothAdapter.getState()) {

				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.e("TAG", "-- BluetoothAdapter STATE_OFF --");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.e("TAG", "-- BluetoothAdapter STATE_ON --");
					// a search asked for before the adapter was on did not start
					if (discover)
						mBluetoothAdapter.startDiscovery();
					break;
				}
			} else {
				System.out.println("no devices found");
			}
		}

	};

	@Override
	public void onDestroy() {
		System.out.printf("BluetoothActivity OnDestroy\n");
		super.onDestroy();
		if (miBT_02Service != null)
			miBT_02Service.stop();
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Builds "name | mac" rows from the first iBlueItem entries; the index of the chosen row picks
	 * the same index in mac, so the two arrays must stay aligned.
	 */
	public void selectdev() {
		String[] devlist = new String[iBlueItem];

		for (int i = 0; i < iBlueItem; i++) {
			devlist[i] = name[i] + " | " + mac[i];
		}

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.blue_device))
				.setItems(devlist, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						udpDialog.setMessage(getResources().getString(
								R.string.waitmsg));
						udpDialog.show();

						bdevice = mBluetoothAdapter
								.getRemoteDevice(mac[which]);
						miBT_02Service.connect(bdevice, true);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Retry dialog: scanning swaps the current service for a new one bound to mHandler and
	 * restarts discovery from an empty list, while cancelling finishes the activity.
	 */
	public void reconnect() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.blue_alert))
				.setMessage(getResources().getString(R.string.blue_connect))
				.setPositiveButton(
						getResources().getString(R.string.blue_scan),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								udpDialog.show();

								miBT_02Service.stop();
								miBT_02Service = new iBT_02Service(
										StartPage.this, mHandler);
								iBlueItem = 0;
								discover = true;
								mBluetoothAdapter.startDiscovery();
								System.out.println("in reconnect");
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.blue_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	/**
	 * Built on the main thread during construction, so every message is handled there. Branches
	 * are tried in order, so the check for 24 or more bytes with 0xf0 comes before the fixed 75,
	 * 13, 3 and 8 length cases.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i;
			switch (msg.what) {
			case FAIL_TO_BLUETOOTH:
				System.out
						.println("FAIL_TO_BLUETOOTH----FAIL_TO_BLUETOOTH----FAIL_TO_BLUETOOTH");
				Toast.makeText(
						StartPage.this,
						StartPage.this.getResources().getString(
								R.string.blue_unconnected), Toast.LENGTH_LONG)
						.show();
				StartPage.isFindCharger = "NO";
				// Zeroes all 68 slot values, indices 0 to 67, so dealBatteryInfo finds no battery
				// and sets isHaveBattery to "NO" before the main page opens.
				for (i = 4; i < 72; i++) {
					StartPage.batteryInfo[i - 4] = 0;
				}
				StartPage.dealBatteryInfo(StartPage.batteryInfo);
				udpDialog.dismiss();
				Intent failIntent = new Intent();
				failIntent.setClass(StartPage.this, MainActivity.class);
				startActivity(failIntent);
				break;
			case MESSAGE_CUTOFF:
				Toast.makeText(StartPage.this,
						StartPage.this.getResources().getString(R.string.blecutoff),
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_READ:
				byte[] tempBuf = (byte[]) msg.obj;
				short[] readBuf = new short[tempBuf.length];
				int readbufLen = tempBuf.length;
				// & 255 turns signed bytes into 0..255, so a received 0xf0 compares equal to 0xf0
				// and not to -16.
				for (i = 0; i < tempBuf.length; i++) {
					readBuf[i] = (short) (tempBuf[i] & 255);
				}
				// Device info reply: the byte 24 places from the end must be 0xf0. The identifier
				// starts at 12 for a 31-byte reply, 5 for 24 bytes and 11 for 29 bytes, and at 0
				// for any other length.
				if (readbufLen >= 24 && readBuf[readbufLen - 24] == 0xf0) {
					String snidStr = "";
					String proid = "";
					int proidStart = 0;
					if (readbufLen == 31)
						proidStart = 12;
					else if (readbufLen == 24)
						proidStart = 5;
					else if (readbufLen == 29)
						proidStart = 11;

					// snid is the 16 identifier bytes as lower-case hex, 32 characters; a negative
					// byte prints in its unsigned two-digit form, so -1 gives ff.
					for (i = 0; i < 16; i++) {
						snidStr += String.format("%02x",
								tempBuf[proidStart + i]);
					}
					snid = snidStr;
					System.out.println("snid:" + snid);

					// The version is byte 11, a dot, then byte 12 padded to two digits, so bytes 1
					// and 5 give "1.05"; it is compared as text with UVersionBefore and with the
					// server list.
					machineVerison = tempBuf[proidStart + 11] + "."
							+ String.format("%02d", tempBuf[proidStart + 12]);
					System.out.println("machine version:" + machineVerison);

					for (i = 0; i < 6; i++) {
						proid += String.format("%02x", tempBuf[proidStart + i]);
					}
					System.out.println("proid:" + proid);
					if (proid.equals("4e4332353030")) {
						// Without a network the update check is skipped and the main page opens.
						// With one, a version equal to UVersionBefore means an upgrade has just
						// finished, and anything else asks the server.
						if (intentStatus() == true) {
							System.out.printf("uversion=%s  machivin=%s\n",
									UVersionBefore, machineVerison);
							if (UVersionBefore.equalsIgnoreCase(machineVerison)) {
								Toast.makeText(
										StartPage.this,
										getResources().getString(
												R.string.updatesuccess),
										Toast.LENGTH_LONG).show();
								UVersionBefore = "";

								StartPage.this.mHandler.obtainMessage(
										MESSAGE_FINISH_INIT, 0, 0, 0)
										.sendToTarget();
							} else {
								System.out.println("sendUpdate");
								sendUpdate();
							}
						} else {
							StartPage.this.mHandler.obtainMessage(
									MESSAGE_FINISH_INIT, 0, 0, 0)
									.sendToTarget();
						}
					}
				} else if (readbufLen == 75 && readBuf[0] == 15) {
					threeCount = 0;
					for (i = 4; i < 72; i++) {
						batteryInfo[i - 4] = readBuf[i];
					}
					StartPage.dealBatteryInfo(batteryInfo);
					if (mainQueryAll) {
						MainActivity.initMainPageIvs();
						MainActivity.initMainPageTvs();
					}
				} else if (readbufLen == 13 && readBuf[0] == 15) {
					if (getSystemSet) {
						for (i = 4; i < 10; i++) {
							systemSetInfo[i - 4] = readBuf[i];
							System.out.println((i - 4) + "--"
									+ systemSetInfo[i - 4]);
						}
						initSystemSetinStart(systemSetInfo);
						getSystemSet = false;

						startIntent.setClass(startAct, SystemsetActivity.class);
						startActivity(startIntent);
						System.out
								.println("******** get system setting end ********");
					}
				} else if (readbufLen == 3 && readBuf[0] == 0xf0) {
					if (sendSystemSet) {
						sendSystemSet = false;
						System.out
								.println("******** send system setting end ********");
					}
					if (restoreSystemSetting) {
						restoreSystemSetting = false;
						getSystemSet = true;
						StartPage.getSystemSet();
					}
					if (sendBatterySet) {
						sendBatterySet = false;
						System.out
								.println("******** send battery setting end ********");
					}
				} else if (readbufLen == 8) {
					if (UpdateEnd == true && updateCount >= 400) {
						if (readBuf[4] == 1) {
							endTask = new TimerTask() {
								@Override
								public void run() {
									sendquery();
								}
							};
							endTimer.schedule(endTask, 10000);
						} else if (readBuf[4] == 2) {
							updateStart("fail");
							Toast.makeText(
									StartPage.this,
									getResources().getString(
											R.string.updatefail),
									Toast.LENGTH_LONG).show();
							StartPage.this.mHandler.obtainMessage(
									MESSAGE_FINISH_INIT, 0, 0, 0)
									.sendToTarget();
						}
					} else {
						// During transfer each success cancels the resend timer and sends the next
						// packet. The ack after the start frame sends packet 0 and sets
						// updateCount to 1, and the ack for packet 0 sends packet 1. Once 400
						// packets are out, the end frame with the image checksum goes instead.
						if (readBuf[4] == 1) {
							updTask.cancel();
							if (updateCount < 400 && UpdateEnd == false) {
								sendUData();
								updateCount++;
							} else if (updateCount >= 400
									&& UpdateEnd == false) {
								UpdateEnd = true;
								updateStart("end");
								udpDialog.setMessage(getResources().getString(R.string.waitmsg));
								udpDialog.show();
							}
						} else if (readBuf[4] == 2) {
							// A failure reply stops the transfer: the fail frame is sent and the
							// main page opens through MESSAGE_FINISH_INIT.
							updFailTimes++;
							updateStart("fail");
							udpDialog.setMessage(getResources().getString(R.string.waitmsg));
							udpDialog.show();

							Toast.makeText(
									StartPage.this,
									getResources().getString(
											R.string.updatefail),
									Toast.LENGTH_LONG).show();
							StartPage.this.mHandler.obtainMessage(
									MESSAGE_FINISH_INIT, 0, 0, 0)
									.sendToTarget();
						}
					}
				} else
					System.out.println("******* in message read else len "
							+ readbufLen + "********");
				break;
			// When the service posts MESSAGE_WRITE, a full status query goes out.
			case MESSAGE_WRITE:
				sendQueryAll();
				break;
			case MESSAGE_TAB:
				System.out.printf("receive message tab\n");
				break;
			case MESSAGE_CONNECTFAILED:
				// Retries three seconds apart while pairtimes, which runnable increments, is below
				// 5; with every retry failing, that makes five retries, and the sixth failure
				// shows the reconnect dialog.
				if (pairtimes < 5) {
					miBT_02Service.stop();
					handler.postDelayed(runnable, 3000);
				} else {
					reconnect();
				}
				break;
			case MESSAGE_FINISH_INIT:
				System.out.println("MESSAGE_FINISH_INIT");
				udpDialog.dismiss();

				Intent mainIntent = new Intent();
				mainIntent.setClass(StartPage.this, MainActivity.class);
				startActivity(mainIntent);
				break;
			// After connecting, an info query is sent; its reply decides between an update check
			// and the main page.
			case MESSAGE_INITIALIZATION:
				System.out
						.println("************ connect to bluetooth ************");
				Toast.makeText(
						StartPage.this,
						getResources().getString(R.string.blue_connected),
						Toast.LENGTH_LONG).show();
				sendquery();
				break;
			default:
				System.out.println("-------- Exception in Connection --------");
				break;
			}
		}
	};

	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	public boolean intentStatus() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Info query. Every frame built here starts with 15 and ends with 255, 255. Byte 1 counts the
	 * bytes from index 2 through the checksum, and the checksum is the byte-truncated sum of the
	 * bytes after byte 1, here 87 + 0 = 87.
	 */
	public static void sendquery() {
		byte[] sendq = { 15, 3, 87, 0, 87, (byte) 255, (byte) 255 };
		miBT_02Service.write(sendq);
	}

	/**
	 * Full status query, with checksum 85 + 0 = 85. Each call raises threeCount and arms a
	 * three-second check that posts MainActivity.mainRunnable once three queries go unanswered,
	 * since a 75-byte reply resets the count.
	 */
	public static void sendQueryAll() {
		byte[] sendQAll = new byte[7];
		sendQAll[0] = 15;
		sendQAll[1] = 3;
		sendQAll[2] = 85;
		sendQAll[3] = 0;
		sendQAll[4] = (byte) (sendQAll[2] + sendQAll[3]);
		sendQAll[5] = (byte) 255;
		sendQAll[6] = (byte) 255;
		threeCount++;
		miBT_02Service.write(sendQAll);

		threeTask = new TimerTask() {
			@Override
			public void run() {
				// three queries in a row without a reply: the main page shows every slot empty
				if (threeCount >= 3)
					MainActivity.mainHandler.post(MainActivity.mainRunnable);
			}
		};
		threeTimer.schedule(threeTask, 3000);
	}

	/**
	 * Sends charge settings for one slot, or for all slots when Config.setToAll gives slot value
	 * 4, and clears the matching voltage curves first. 16-bit values go high byte first, so a
	 * charge current of 1500 becomes 5 and 220.
	 */
	public static void sendBatteryInfo() {
		byte[] batteryInfo = new byte[17];
		batteryInfo[0] = 15;
		batteryInfo[1] = 13;
		batteryInfo[2] = 5;
		if (Config.setToAll) {
			batteryInfo[3] = 4;
			cleanVoltageArray(4);
		} else {
			batteryInfo[3] = (byte) Config.nowBattery;
			cleanVoltageArray(Config.nowBattery);
		}
		batteryInfo[4] = (byte) Config.modeid;
		// Only the fields of the selected mode are filled; a modeid outside 0 to 4 sends bytes 5
		// to 11 as zero.
		if (Config.modeid == 0) {
			batteryInfo[5] = (byte) (Config.charge_current / 256);
			batteryInfo[6] = (byte) (Config.charge_current % 256);
			batteryInfo[7] = 0;
			batteryInfo[8] = 0;
			batteryInfo[9] = 0;
			batteryInfo[10] = 0;
			batteryInfo[11] = 0;
			batteryInfo[12] = 0;
			batteryInfo[13] = 0;
		} else if (Config.modeid == 1) {
			batteryInfo[5] = (byte) (Config.refresh_charge / 256);
			batteryInfo[6] = (byte) (Config.refresh_charge % 256);
			batteryInfo[7] = (byte) (Config.refresh_discharge / 256);
			batteryInfo[8] = (byte) (Config.refresh_discharge % 256);
			batteryInfo[9] = 0;
			batteryInfo[10] = 0;
			batteryInfo[11] = 0;
			batteryInfo[12] = 0;
			batteryInfo[13] = 0;
		} else if (Config.modeid == 2) {
			batteryInfo[5] = 0;
			batteryInfo[6] = 0;
			batteryInfo[7] = 0;
			batteryInfo[8] = 0;
			batteryInfo[9] = (byte) (Config.breakin_capacity / 256);
			batteryInfo[10] = (byte) (Config.breakin_capacity % 256);
			batteryInfo[11] = 0;
			batteryInfo[12] = 0;
			batteryInfo[13] = 0;
		} else if (Config.modeid == 3) {
			batteryInfo[5] = 0;
			batteryInfo[6] = 0;
			batteryInfo[7] = (byte) (Config.discharge_current / 256);
			batteryInfo[8] = (byte) (Config.discharge_current % 256);
			batteryInfo[9] = 0;
			batteryInfo[10] = 0;
			batteryInfo[11] = 0;
			batteryInfo[12] = 0;
			batteryInfo[13] = 0;
		} else if (Config.modeid == 4) {
			batteryInfo[5] = (byte) (Config.cycle_charge / 256);
			batteryInfo[6] = (byte) (Config.cycle_charge % 256);
			batteryInfo[7] = (byte) (Config.cycle_discharge / 256);
			batteryInfo[8] = (byte) (Config.cycle_discharge % 256);
			batteryInfo[9] = 0;
			batteryInfo[10] = 0;
			batteryInfo[11] = (byte) Config.cycletimes;
			batteryInfo[12] = 0;
			batteryInfo[13] = 0;
		}
		batteryInfo[12] = 0;
		batteryInfo[13] = 0;

		// The checksum in byte 14 adds bytes 2 to 13 and wraps at byte width, because += on a byte
		// narrows each sum; byte 14 starts at zero in the new array.
		for (int i = 2; i < 14; i++) {
			batteryInfo[14] += batteryInfo[i];
		}
		batteryInfo[15] = (byte) 255;
		batteryInfo[16] = (byte) 255;
		miBT_02Service.write(batteryInfo);
	}

	/**
	 * The cut-off value is sent divided by 10 and initSystemSetinStart multiplies it back, so 330
	 * travels as 33; the voltage goes as two bytes, high byte first.
	 */
	public static void sendSystemSet() {
		byte[] sendSys = new byte[13];
		sendSys[0] = 15;
		sendSys[1] = 9;
		sendSys[2] = 10;
		sendSys[3] = 4;
		sendSys[4] = (byte) Config.system_v;
		sendSys[5] = (byte) (Config.system_voltage / 256);
		sendSys[6] = (byte) (Config.system_voltage % 256);
		sendSys[7] = (byte) Config.system_temp;
		sendSys[8] = (byte) (Config.system_cutv / 10);
		sendSys[9] = (byte) Config.system_trickle;
		sendSys[10] = (byte) (sendSys[2] + sendSys[3] + sendSys[4]
				+ sendSys[5] + sendSys[6] + sendSys[7] + sendSys[8] + sendSys[9]);
		sendSys[11] = (byte) 255;
		sendSys[12] = (byte) 255;
		miBT_02Service.write(sendSys);
	}

	/**
	 * Asks for the system settings; the 13-byte reply is used only while getSystemSet is true, so
	 * callers set that flag first.
	 */
	public static void getSystemSet() {
		byte[] querySysSet = { 15, 3, 11, 4, 15, (byte) 255, (byte) 255 };
		miBT_02Service.write(querySysSet);
	}

	/**
	 * Rebuilds Config from the six reply values, with the voltage as high*256+low, so 1 and 44
	 * give 300; a cut-off above Config.system_cutv_max is replaced by 0.
	 */
	public static void initSystemSetinStart(short[] systemSetInfo) {
		Config.system_v = systemSetInfo[0];
		Config.system_voltage = systemSetInfo[1] * 256 + systemSetInfo[2];
		Config.system_temp = systemSetInfo[3];
		Config.system_cutv = systemSetInfo[4] * 10;
		if (Config.system_cutv > Config.system_cutv_max)
			Config.system_cutv = 0;
		Config.system_trickle = systemSetInfo[5];
		Log.e("trickle", Config.system_trickle + "mA" + ",temp:"
				+ Config.system_temp + ",5:" + systemSetInfo[5]);
	}

	/**
	 * Restore command, with checksum 12 + 4 = 16; its 3-byte acknowledgement starts a fresh
	 * settings query when restoreSystemSetting is set.
	 */
	public static void restoreSystemSetting() {
		byte[] resSetting = new byte[7];
		resSetting[0] = 15;
		resSetting[1] = 3;
		resSetting[2] = 12;
		resSetting[3] = 4;
		resSetting[4] = (byte) (resSetting[2] + resSetting[3]);
		resSetting[5] = (byte) 255;
		resSetting[6] = (byte) 255;
		miBT_02Service.write(resSetting);
	}

	/**
	 * Upgrade control frame: "start" sends 85, "fail" sends zeros, and "end" sends 0xaa with the
	 * two checksum bytes of the image. Any other type is sent like "fail", and byte 7 sums bytes 2
	 * to 6.
	 */
	public void updateStart(String type) {
		byte[] updData = new byte[10];
		updData[0] = 15;
		updData[1] = 6;
		updData[2] = (byte) 0xaa;
		updData[3] = 4;
		if (type.equalsIgnoreCase("start")) {
			updData[4] = (byte) 85;
			updData[5] = (byte) 0;
			updData[6] = (byte) 0;
		} else if (type.equalsIgnoreCase("fail")) {
			updData[4] = (byte) 0;
			updData[5] = (byte) 0;
			updData[6] = (byte) 0;
		} else if (type.equalsIgnoreCase("end")) {
			updData[4] = (byte) 0xaa;
			int checkInt = 0;
			// Adds every char of the image into an int as an unsigned value; getEndChecksum then
			// keeps the low 16 bits as two bytes.
			for (int i = 0; i < updateData.length; i++) {
				checkInt += updateData[i];
			}
			int[] endInt = getEndChecksum(checkInt);
			updData[5] = (byte) endInt[0];
			updData[6] = (byte) endInt[1];
		}
		updData[7] = (byte) (updData[2] + updData[3] + updData[4] + updData[5] + updData[6]);
		updData[8] = (byte) 255;
		updData[9] = (byte) 255;
		miBT_02Service.write(updData);
	}

	/**
	 * Packet layout: sequence number in bytes 4 and 5, high byte first, then 64 image chars in
	 * bytes 6 to 69 and the checksum in byte 70. Packet n reads updateData[n*64] to [n*64+63], so
	 * packet 3 reads 192 to 255, and the image must hold at least (n+1)*64 chars.
	 */
	public void sendUData() {
		byte[] uData = new byte[73];
		uData[0] = 15;
		uData[1] = 69;
		uData[2] = (byte) 0xa5;
		uData[3] = 4;
		uData[4] = (byte) (updateCount / 256);
		uData[5] = (byte) (updateCount % 256);
		byte checksum = 0;
		for (int i = 0; i < 64; i++) {
			// Each char is cut to its low 8 bits, and checksum wraps at byte width.
			uData[6 + i] = (byte) updateData[updateCount * 64 + i];
			checksum += (byte) updateData[updateCount * 64 + i];
		}
		uData[70] = (byte) (uData[2] + checksum + uData[3] + uData[4] + uData[5]);
		uData[71] = (byte) 255;
		uData[72] = (byte) 255;
		// Each call replaces updTask, so the next success ack cancels the timer of the packet just
		// sent.
		updTask = new TimerTask() {
			@Override
			public void run() {
				// on the UI thread, where the acks move the count too
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// With updFailTimes starting at 0 and no fail replies, four resends happen
						// before the end frame is sent instead.
						if (updFailTimes <= 3) {
							// resend the unanswered packet; the count moves
							// past it again as after an ack
							updFailTimes++;
							updateCount--;
							sendUData();
							updateCount++;
							Log.d("send again",
									"timer start in sendUdata,updFailTimes:"
											+ updFailTimes + ",updateCount:"
											+ updateCount);
						} else
							updateStart("end");
					}
				});
			}
		};
		Log.e("update count", updateCount + "");
		// One second without a cancelling ack runs the resend step above.
		updTimer.schedule(updTask, 1000);
		miBT_02Service.write(uData);
	}

	/**
	 * Posts the device identifier to the update server with three-second connect and read
	 * timeouts. A 200 reply is parsed and compared, and any other status sends the end frame. Any
	 * exception, including a parse error or an empty version list reaching compareVersion, opens
	 * the main page.
	 */
	public void sendUpdate() {
		String url = "http://upgrade.vendor.example/";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("SN", snid));
		Log.e("snid", "snid str:" + snid);

		HttpPost httpRequest = new HttpPost(url);
		DefaultHttpClient dhc = new DefaultHttpClient();
		dhc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				3000);
		dhc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			System.out.println("http request:" + httpRequest.getEntity());
			HttpResponse httpResponse = dhc.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 返回字符串
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				parseJson(strResult);
				compareVersion();
			} else {
				updateStart("end");
				udpDialog.dismiss();
			}
		} catch (Exception e) {
			udpDialog.dismiss();
			Intent mainIntent = new Intent();
			mainIntent.setClass(StartPage.this, MainActivity.class);
			startActivity(mainIntent);
			e.printStackTrace();
		}
	}

	/**
	 * The JSONArray constructor throws to the caller when the text is not an array; a bad element
	 * ends the loop inside, leaving that entry and all later ones null.
	 */
	public void parseJson(String jsonData) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonData);
		uArrayId = new String[jsonArray.length()];
		uArrayVersion = new String[jsonArray.length()];
		uArrayMemo = new String[jsonArray.length()];
		uArrayUrl = new String[jsonArray.length()];
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = jsonObject.getInt("id");
				String version = jsonObject.getString("version");
				String memo = jsonObject.getString("memo");
				String downloadUrl = jsonObject.getString("download_url");

				System.out.println("i=" + i + "---->" + version);

				uArrayId[i] = String.valueOf(id);
				uArrayMemo[i] = memo;
				uArrayVersion[i] = version;
				uArrayUrl[i] = downloadUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first list entry is considered. A different version asks the user, and accepting
	 * stores it in UVersionBefore before the download so the info reply after the upgrade can
	 * confirm it; an equal version goes straight to the main page.
	 */
	public void compareVersion() {
		System.out.println("uVersion:" + uArrayVersion[0]
				+ ", machineVersion:" + machineVerison);
		if (!uArrayVersion[0].equalsIgnoreCase(machineVerison)) {
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.updatetitle))
					.setMessage(
							getResources().getString(R.string.updatemsg))
					.setPositiveButton(
							getResources().getString(R.string.updateyes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									UVersionBefore = uArrayVersion[0];
									sendUpdateUrl();
									udpDialog
											.setMessage(getResources()
													.getString(
															R.string.updatetips));
									udpDialog.show();
									udpDialog
											.setMessage(getResources()
													.getString(
															R.string.updatetips));
									udpDialog.show();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.updateno),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									udpDialog.dismiss();
									Intent mainIntent = new Intent();
									mainIntent.setClass(StartPage.this,
											MainActivity.class);
									startActivity(mainIntent);
								}
							}).show();
		} else {
			udpDialog.dismiss();
			Intent mainIntent = new Intent();
			mainIntent.setClass(this, MainActivity.class);
			startActivity(mainIntent);
		}
	}

	/**
	 * Downloads the image from the first entry's URL. The chars of the reply body become
	 * updateData and the start frame is sent, after which device acks drive sendUData; a non-200
	 * reply sends the end frame, and an exception shows the failure toast and opens the main page.
	 */
	public void sendUpdateUrl() {
		String url = uArrayUrl[0];
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("", ""));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClite = new DefaultHttpClient();
			httpClite.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
			httpClite.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					3000);
			HttpResponse httpResponse = httpClite.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				updateData = new char[strResult.length()];
				updateData = strResult.toCharArray();
				updateStart("start");
				Upgrading = true;
			} else
				updateStart("end");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(StartPage.this,
					getResources().getString(R.string.updatefail),
					Toast.LENGTH_LONG).show();
			StartPage.this.mHandler.obtainMessage(MESSAGE_FINISH_INIT, 0, 0, 0)
					.sendToTarget();
		}
	}

	/**
	 * Decodes each 17-value slot; batteryInfo.length / 17 gives 4 for the 68-value array. Paired
	 * values are high*256+low, so 11 and 184 give a capacity of 3000, while the reserved field
	 * adds its two values instead.
	 */
	public static void dealBatteryInfo(short[] batteryInfo) {
		int exist = 0;
		for (int i = 0; i < batteryInfo.length / 17; i++) {
			Config.batteryMode[i] = batteryInfo[i * 17 + 0];
			Config.batteryExist[i] = batteryInfo[i * 17 + 1];
			Config.batterymAh[i] = batteryInfo[i * 17 + 2] * 256
					+ batteryInfo[i * 17 + 3];
			Config.batteryWorktime[i] = batteryInfo[i * 17 + 4] * 256
					+ batteryInfo[i * 17 + 5];
			Config.batteryNowDoing[i] = batteryInfo[i * 17 + 10];

			Config.batteryVoltage[i] = batteryInfo[i * 17 + 6] * 256
					+ batteryInfo[i * 17 + 7];
			Config.batteryCurrent[i] = batteryInfo[i * 17 + 8] * 256
					+ batteryInfo[i * 17 + 9];
			Config.batteryTemp[i] = batteryInfo[i * 17 + 11];
			Config.batteryCycleCount[i] = batteryInfo[i * 17 + 12];

			Config.batterySinglecell[i] = batteryInfo[i * 17 + 13] * 256
					+ batteryInfo[i * 17 + 14];
			Config.batteryReserved[i] = batteryInfo[i * 17 + 15]
					+ batteryInfo[i * 17 + 16];

			// The voltage curve is left untouched while state 5/6 runs in mode 0 or 3
			if (Config.batteryNowDoing[i] != 5
					&& Config.batteryNowDoing[i] != 6
					|| Config.batteryMode[i] != 3 && Config.batteryMode[i] != 0) {
				// Only a present slot outside mode 6 adds to the curve; otherwise the index resets
				// so the next point goes to position 0.
				if (Config.batteryMode[i] != 6 && Config.batteryExist[i] != 0) {
					// A full curve is halved: every second point moves into the front half, the
					// index halves and the step doubles. With XLength 300, points 0, 2, ..., 298
					// become 0 to 149, the index drops to 150, and later points keep one reading
					// in two.
					if (Config.arrIndex[i] >= Config.XLength) {
						int m;
						for (m = 0; m < Config.XLength / 2; m++)
							Config.voltageArray[i][m] = Config.voltageArray[i][m * 2];
						Config.arrIndex[i] = Config.arrIndex[i] / 2;
						Config.arrStep[i] *= 2;
						Config.voltageArray[i][Config.arrIndex[i]] = Config.batteryVoltage[i];
					} else {
						// arrAdd counts readings since the last stored point, and a reading is
						// stored only when the count reaches arrStep, so with step 4 one reading
						// in four is kept.
						Config.arrAdd[i]++;
						if (Config.arrAdd[i] >= Config.arrStep[i]) {
							Config.arrAdd[i] = 0;
							Config.voltageArray[i][Config.arrIndex[i]] = Config.batteryVoltage[i];
							Config.arrIndex[i]++;
						}
						// While the index is 3, max and min restart from the current voltage on
						// each reading; after that the checks below only widen them, and a 0
						// reading never lowers the minimum.
						if (Config.arrIndex[i] == 3) {

							Config.arrMax[i] = Config.batteryVoltage[i];
							Config.arrMin[i] = Config.batteryVoltage[i];
						}
					}

					if (Config.batteryVoltage[i] > Config.arrMax[i]) {
						Config.arrMax[i] = Config.batteryVoltage[i];
					} else if (Config.batteryVoltage[i] < Config.arrMin[i]
							&& Config.batteryVoltage[i] != 0) {
						Config.arrMin[i] = Config.batteryVoltage[i];
					}
				} else
					Config.arrIndex[i] = 0;
			}

			exist += Config.batteryExist[i];
		}

		// Any present slot marks both the charger and the battery as found; with none, only the
		// battery flag changes, so a "NO" charger flag set by FAIL_TO_BLUETOOTH stays.
		if (exist == 0) {
			StartPage.isHaveBattery = "NO";
		} else {
			StartPage.isFindCharger = "YES";
			StartPage.isHaveBattery = "YES";
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back during an upgrade asks for confirmation; otherwise the activity finishes and the
		// process exits. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Upgrading) {
				AlertDialog isExitUpd = new AlertDialog.Builder(this).create();
				isExitUpd.setTitle(getResources().getString(R.string.tipstitle));
				isExitUpd.setMessage(getResources().getString(
						R.string.suretoexit));
				isExitUpd.setButton(getResources().getString(R.string.systemyes),
						exitUpdListener);
				isExitUpd.setButton2(getResources().getString(R.string.systemno),
						exitUpdListener);
				isExitUpd.show();
			} else {
				StartPage.this.finish();
				System.exit(0);
			}
		}
		return false;
	}

	/**
	 * Handles both buttons of the exit dialog, where setButton made the positive button and
	 * setButton2 the negative one. Confirming sends the fail frame and exits two seconds later;
	 * declining only closes the dialog.
	 */
	DialogInterface.OnClickListener exitUpdListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case AlertDialog.BUTTON_POSITIVE:
				updateStart("fail");
				final Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						StartPage.this.finish();
						System.exit(0);
					}
				};
				handler.postDelayed(runnable, 2000);
				break;
			}
		}
	};

	/**
	 * Takes the last four hex digits of the total as two bytes: 0x1a2b3 gives "1a2b3", so first is
	 * 0xa2 (162) and second is 0xb3 (179). The total needs at least four hex digits, 0x1000 or
	 * more, for the offsets to be valid.
	 */
	public int[] getEndChecksum(int checkTotal) {
		String checkStr = Integer.toHexString(checkTotal);
		char[] checkChar = checkStr.toCharArray();
		int checkLen = checkChar.length;
		int first = Integer.parseInt(String.valueOf(checkChar, checkLen - 4, 2),
				16);
		int second = Integer.parseInt(
				String.valueOf(checkChar, checkLen - 2, 2), 16);
		int[] reInt = new int[2];
		reInt[0] = first;
		reInt[1] = second;
		return reInt;
	}

	/**
	 * Slot value 4 means all slots; any other value must be a slot index from 0 to 3. Points,
	 * index, add count and step are reset so the next reading lands at position 0 and every
	 * reading is kept, while arrMax and arrMin are left unchanged.
	 */
	public static void cleanVoltageArray(int batteryID) {
		if (batteryID == 4) {
			for (int i = 0; i < Config.voltageArray.length; i++) {
				for (int m = 0; m < Config.voltageArray[i].length; m++)
					Config.voltageArray[i][m] = 0;

				Config.arrIndex[i] = 0;
				Config.arrStep[i] = 1;
				Config.arrAdd[i] = 0;
			}
		} else {
			for (int m = 0; m < Config.voltageArray[batteryID].length; m++)
				Config.voltageArray[batteryID][m] = 0;

			Config.arrIndex[batteryID] = 0;
			Config.arrStep[batteryID] = 1;
			Config.arrAdd[batteryID] = 0;
		}

	}

	/**
	 * Stores the package versionName in Config.appVersion, keeping "0.0" if the lookup throws.
	 */
	public void getAppVersion() {
		String appVersion = "0.0";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Config.appVersion = appVersion;
	}
}
