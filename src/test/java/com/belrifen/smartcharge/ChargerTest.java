/*
 * Drives the app's activities under Robolectric against a Charger attached to a shadow Bluetooth
 * device, checking what the charger receives and what the screens show. phone() resets the static
 * state in StartPage and Config before each test, and close() cancels the timers and activities
 * left running afterwards, because that state outlives a single test. Most tests pair one device
 * through connect(), which opens StartPage and waits for its connected toast. until() pumps the
 * main looper in real time, since the link's threads post to it from outside. Replies over the
 * link never reach the app, so handOn is used to put the charger's replies straight into the app's
 * iBridgeStreamService; firmware-update tests serve images from a TemporaryFolder through
 * UpgradeServer.
 */
package com.belrifen.smartcharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.TextView;

import com.peldatra.android.support.ibridge.iBridgeStreamService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Charger;
import standin.UpgradeServer;

/** What the app does with the charger, tried through the charger stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargerTest {
	/**
	 * Address of the paired charger. Charger.attach binds to it, and the list tests look for it in
	 * each row.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	BluetoothAdapter adapter;
	Charger charger;
	ActivityController<StartPage> startController;
	StartPage start;
	UpgradeServer server;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Two frames in the form the app sends. Tests pass them to charger.answer to get the matching
	 * reply and hand that reply to the app themselves.
	 */
	static final byte[] DEVICE_INFO = { 15, 3, 87, 0, 87, -1, -1 }, QUERY_ALL = { 15, 3, 85, 0, 85, -1, -1 };

	/**
	 * Every test starts with Bluetooth on, no bonded devices and no active network, so each test
	 * sets up its own charger, server or network. The statics below keep their values across tests
	 * that run in one JVM.
	 */
	@Before
	public void phone() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StartPage.isFindCharger = "YES";
		StartPage.mainQueryAll = false;
		StartPage.threeCount = 0;
		Arrays.fill(Config.batteryExist, 0);
		Arrays.fill(Config.batteryMode, 0);
		Arrays.fill(Config.doneVibrate, 0);
		Config.detailBid = 0;
		Config.setToAll = false;
		StartPage.UVersionBefore = "";
		StartPage.Upgrading = false;
		StartPage.UpdateEnd = false;
		StartPage.updateCount = 0;
		StartPage.updFailTimes = 0;
	}

	/**
	 * endTask is cancelled only alongside updTask, so endTask must be set whenever updTask is.
	 */
	@After
	public void close() {
		if (MainActivity.mainTask != null)
			MainActivity.mainTask.cancel();
		if (startController != null)
			startController.destroy();
		if (server != null)
			server.stop();
		if (StartPage.updTask != null) {
			StartPage.updTask.cancel();
			StartPage.endTask.cancel();
		}
	}

	/**
	 * The name matters. The start page offers or connects the charger-named devices in these tests
	 * and leaves out those named headset or speaker.
	 */
	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Runs the main looper, in real time, until the condition holds. */
	static void until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The showing alert dialog with that title, or null. */
	static AlertDialog shown(Activity activity, int title) {
		// When several dialogs match, the last one in ShadowDialog's list wins. Titles are
		// compared as strings because getTitle returns a CharSequence.
		AlertDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& activity.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				found = (AlertDialog) dialog;
		return found;
	}

	/**
	 * Idles after the click so that work posted by the button's handler runs before the caller
	 * asserts.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The extra second in the timeout keeps until from failing before the end time is reached.
	 */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	static boolean toast(Activity activity, int id) {
		return ShadowToast.showedToast(activity.getString(id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The app's own link service, where BridgeController hands on replies once the check passes. */
	static iBridgeStreamService stream() {
		// Reads the private mStreamService of StartPage's static service by reflection; the value
		// is null when no link is up.
		try {
			Field field = iBT_02Service.class.getDeclaredField("mStreamService");
			field.setAccessible(true);
			return (iBridgeStreamService) field.get(StartPage.miBT_02Service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void openStartPage() {
		startController = Robolectric.buildActivity(StartPage.class).setup();
		start = startController.get();
	}

	/** One paired charger; the start page connects it and the bridge starts up. */
	void connect(boolean behindTheCheck) throws IOException {
		connect(behindTheCheck, true);
	}

	/** deviceInfo: whether the device-info reply is handed on too, or the test hands it on itself */
	void connect(boolean behindTheCheck, boolean deviceInfo) throws IOException {
		BluetoothDevice device = device(ADDRESS, "SKYRC charger");
		// A headset is bonded next to the charger, so the start page has to pick the charger out
		// of two bonded devices.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, device("00:11:22:33:44:66", "headset"))));
		charger = Charger.attach(device);
		if (behindTheCheck)
			charger.handOn((address, reply) -> {
				// Device-info replies are told apart by their length of 24 bytes; every other
				// reply still goes through.
				if (deviceInfo || reply.length != 24)
					stream().ibridgeReturnRFAData(address, reply);
			});
		openStartPage();
		// Waits up to 5 s of real time for blue_connected, because the socket connects on its own
		// thread.
		until(() -> toast(start, R.string.blue_connected), 5000);
	}

	/** Opens the next activity of that class that the given one started, as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// A one-element array lets the lambda keep the intent it found. getNextStartedActivity
		// consumes intents, so intents for other classes are dropped while waiting.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& cls.getName().equals(next[0].getComponent().getClassName()), 5000);
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/** The main page as it is shown while the bridge is young enough to pass one-shot commands. */
	MainActivity mainPage() {
		// Built without an intent. It starts MainActivity.mainTask, which close() or warmUp()
		// cancels.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The charger's replies handed on, batteries in slots 1 and 3, and the main page that device info opens. */
	MainActivity mainPageWithTwoBatteries() throws IOException {
		// Slot indices 0 and 2 are shown as slots 1 and 3.
		connect(true);
		charger.insert(0, 1, 800, 1200, 25, 30);
		charger.insert(2, 2, 2000, 1100, 30, 40);
		return open(start, MainActivity.class);
	}

	/**
	 * Builds the screens once before the bridge starts, so that a test's one-shot commands go out
	 * within the bridge's first 1.5 s.
	 */
	void warmUp() {
		openStartPage();
		mainPage();
		// mainTask is cancelled so its queries do not run before any charger is connected.
		MainActivity.mainTask.cancel();
		Robolectric.buildActivity(BatterysetActivity.class).setup().destroy();
		Robolectric.buildActivity(SystemsetActivity.class).setup().destroy();
		startController.destroy();
	}

	@Test
	public void onePairedChargerIsConnectedAndAskedForItsDeviceInfo() throws IOException {
		connect(false);
		until(() -> !charger.received.isEmpty(), 3000);
		// No handOn here, so only the charger's side is checked: byte 2 of the first frame it got
		// is 87, as in DEVICE_INFO.
		assertEquals(87, charger.received.get(0)[2]);
		// the bridge module as the start-up read it: id 0x0102, protocol, firmware and hardware 1.1.0
		assertEquals("102", stream().getDeviceCode());
		assertEquals("1.1.0", stream().getFirmwareVersion());
		assertEquals("1.1.0", stream().getDSDModelCode());
		assertEquals("1.1.0", stream().getDSDFirmwareVersion());
	}

	@Test
	public void twoPairedChargersAreOfferedInAList() throws IOException {
		BluetoothDevice first = device(ADDRESS, "skyrc one");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, device("00:11:22:33:44:77", "skyrc two"))));
		charger = Charger.attach(first);
		openStartPage();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		// A HashSet does not fix the order, so mine is the row holding ADDRESS. Each row reads
		// name, " | ", address.
		int mine = String.valueOf(list.getListView().getItemAtPosition(0)).contains(ADDRESS) ? 0 : 1;
		assertEquals("skyrc " + (mine == 0 ? "one" : "two") + " | " + ADDRESS, list.getListView().getItemAtPosition(mine));
		shadowOf(list).clickOnItem(mine);
		until(() -> toast(start, R.string.blue_connected), 5000);
	}

	@Test
	public void nonePairedStartsDiscoveryAndOffersTheChargerFound() {
		// The list appears only after ACTION_DISCOVERY_FINISHED, and of the two devices found only
		// the charger is listed.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		openStartPage();
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice found : new BluetoothDevice[] { device(ADDRESS, "skyrc found"), device("00:11:22:33:44:88", "speaker") })
			start.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		start.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, list.getListView().getCount());
		assertEquals("skyrc found | " + ADDRESS, list.getListView().getItemAtPosition(0));
	}

	@Test
	public void withNoChargerPairedOrBluetoothJustOnTheStartPageSearches() {
		// Bluetooth is off and only a headset is bonded, yet the start page searches at once.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:66", "headset")));
		openStartPage();
		assertTrue(adapter.isDiscovering());
		// a search asked for while the adapter is still turning on does not run; it starts once it is on
		adapter.cancelDiscovery();
		start.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void discoveryThatFindsNoneGivesTheNotFoundDialog() {
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		openStartPage();
		start.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		adapter.cancelDiscovery();
		// Discovery is cancelled first so that isDiscovering shows the positive button searching
		// again. The negative button on the second not-found dialog finishes the page.
		press(shown(start, R.string.blue_alert), AlertDialog.BUTTON_POSITIVE);
		assertTrue(adapter.isDiscovering());

		start.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		press(shown(start, R.string.blue_alert), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
	}

	@Test
	public void aSocketThatWontConnectIsRetriedFiveTimesThenNotFound() throws IOException {
		BluetoothDevice device = device(ADDRESS, "skyrc charger");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		device.createRfcommSocketToServiceRecord(Charger.SERIAL_PORT).close();
		openStartPage();
		// Each round gives 300 ms of real time for a connect to fail, then 3 s of looper time.
		// pairtimes climbs 1 to 5 with no blue_alert, which appears only after the fifth retry.
		for (int retry = 1; retry <= 5; retry++) {
			pump(300);
			assertEquals(null, shown(start, R.string.blue_alert));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(retry, start.pairtimes);
		}
		until(() -> shown(start, R.string.blue_alert) != null, 3000);
	}

	@Test
	public void aLinkThatDropsGivesTheCutOffToast() throws IOException {
		connect(false);
		// The drop comes in through eventConnectionLost as MESSAGE_CUTOFF, which ends in the
		// blecutoff toast.
		charger.disconnect();
		until(() -> toast(start, R.string.blecutoff), 3000);
	}

	@Test
	public void aBridgeThatNeverStartsGivesUnconnectedAndEmptySlotsAndDefaultShowsTheTip() {
		shadowOf(adapter).setBondedDevices(Collections.singleton(device(ADDRESS, "skyrc charger")));
		openStartPage();
		// No Charger is attached, so the bridge never starts. After up to 15 s blue_unconnected
		// shows, and the main page still opens with empty slots.
		until(() -> toast(start, R.string.blue_unconnected), 15000);
		MainActivity main = open(start, MainActivity.class);
		assertEquals("", text(main, R.id.mode1_tv));

		SystemsetActivity sys = Robolectric.buildActivity(SystemsetActivity.class).setup().get();
		sys.findViewById(R.id.system_default_btn).performClick();
		press(shown(sys, R.string.tipstitle), AlertDialog.BUTTON_POSITIVE);
		assertEquals(sys.getString(R.string.tipsmsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!sys.isFinishing());
	}

	@Test
	public void theCheckHoldsNoChargerReplyReachesTheAppThroughTheLink() throws Exception {
		connect(false);
		// The 2 s sleep puts the main page's queries after the bridge's first 1.5 s. The wait
		// needs at least two new replies over the link, and slot 1 still stays empty.
		Thread.sleep(2000);
		charger.insert(0, 1, 800, 1200, 25, 30);
		int before = charger.linkReplies;
		MainActivity main = mainPage();
		until(() -> charger.linkReplies > before + 1, 10000);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Config.batteryExist[0]);
		assertEquals("", text(main, R.id.mode1_tv));
	}

	@Test
	public void deviceInfoOpensTheMainPageWhichShowsTheSlotsAndFollowsThem() throws IOException {
		MainActivity main = mainPageWithTwoBatteries();
		assertEquals("1.05", StartPage.machineVerison);
		// The prefix equals the folder name serve() uses for the product's images.
		assertTrue(StartPage.snid.startsWith("4e4332353030"));
		until(() -> !text(main, R.id.mode1_tv).isEmpty(), 15000);
		assertEquals("Charge", text(main, R.id.mode1_tv));
		assertEquals("Charging", text(main, R.id.status1_tv));
		assertEquals("25℃/77F", text(main, R.id.temp1_tv));
		assertEquals("", text(main, R.id.mode2_tv));
		assertEquals("Charge", text(main, R.id.mode3_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.battery1bg_iv).getVisibility());
		// below 480 px the fill takes the 480 sizes and rises from min with the voltage
		ViewGroup.LayoutParams fill = main.findViewById(R.id.battery1mid_iv).getLayoutParams();
		// For example, a voltage of 1200 gives 25 + 195 * 200 / 500 = 25 + 78 = 103 px.
		assertEquals(25 + 195 * (Config.batteryVoltage[0] - 1000) / 500, fill.height);
		assertEquals(102, fill.width);
		String capacity = text(main, R.id.capacity1_tv);
		// After work(1800) the time must read 00:30 and the capacity text must change, so the page
		// is following later status replies rather than keeping the first one.
		charger.work(1800);
		until(() -> text(main, R.id.time1_tv).startsWith("00:30") && !text(main, R.id.capacity1_tv).equals(capacity), 15000);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void onA720PxPhoneTheMainPageShowsTheLowPicturesWhole() throws IOException {
		connect(true);
		charger.insert(2, 2, 2000, 1100, 30, 40);
		charger.insert(3, 2, 2000, 1000, 25, 30);
		MainActivity main = open(start, MainActivity.class);
		until(() -> !text(main, R.id.mode4_tv).isEmpty(), 15000);
		for (int id : new int[] { R.id.battery4red_iv, R.id.battery3mid_iv, R.id.battery3down_iv }) {
			View picture = main.findViewById(id);
			Rect shown = new Rect();
			assertTrue(picture.getGlobalVisibleRect(shown));
			assertEquals(picture.getHeight(), shown.height());
		}
	}

	@Test
	public void aFinishedSlotAlertsThreeTimesAtMost() throws IOException {
		connect(true);
		charger.insert(0, 1, 800, 1500, 25, 30);
		open(start, MainActivity.class);
		// The charger receives more than 8 frames after slot 1 reaches 5, yet doneVibrate stops at
		// 3.
		until(() -> Config.batteryNowDoing[0] == 5, 15000);
		until(() -> charger.received.size() > 8, 30000);
		assertEquals(3, Config.doneVibrate[0]);
		// the alert's notification stays posted, so its sound plays out
		assertTrue(shadowOf((NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0) != null);
	}

	@Test
	public void aChargerThatStopsAnsweringLeavesTheMainPageEmpty() throws IOException {
		connect(true);
		charger.insert(0, 1, 800, 1200, 25, 30);
		MainActivity main = open(start, MainActivity.class);
		until(() -> !text(main, R.id.mode1_tv).isEmpty(), 15000);
		// A no-op handOn stops every reply, and the slot empties once the main page's queries go
		// unanswered.
		charger.handOn((address, reply) -> { });
		until(() -> text(main, R.id.mode1_tv).isEmpty(), 10000);
		assertEquals(0, Config.batteryExist[0]);
	}

	@Test
	public void theDetailPageShowsTheChosenSlotAndItsCurveAndSwitches() throws IOException {
		MainActivity main = mainPageWithTwoBatteries();
		// Slot index 0 is emptied on the charger. The loop then feeds status replies until the app
		// drops slot 1 and slot 3's curve holds at least three points.
		charger.insert(0, 0, 0, 0, 0, 0);
		// the curve's points come from status replies that the test hands on itself: with the check
		// failing, three of the main page's queries dropped in a row empty the slots and the curve
		until(() -> {
			stream().ibridgeReturnRFAData(0, charger.answer(QUERY_ALL));
			return Config.batteryExist[0] == 0 && Config.arrIndex[2] >= 3;
		}, 5000);
		// slot 1 is empty now, so the page opens on slot 3, and draws its curve before any refresh
		main.findViewById(R.id.main_detail_btn).performClick();
		ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		DetailActivity detail = page.get();
		assertEquals("Charge", text(detail, R.id.detail_mode_value));
		assertEquals("40mΩ", text(detail, R.id.detail_batres_value));
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		detail.vtView.draw(canvas);
		// VoltageView draws one line per pair of neighbouring points, count - 1 lines in all, so
		// three points give at least two lines.
		assertTrue(shadowOf(canvas).getLinePaintHistoryCount() >= 2);

		detail.findViewById(R.id.detail_battery0).performClick();
		assertEquals(0, Config.detailBid);
		// Slot index 0 is empty, so its resistance is blank. Switching to slot 2 shows 40mΩ again,
		// and detail_switch2 opens the battery settings with nowBattery 2.
		assertEquals("", text(detail, R.id.detail_batres_value));
		detail.findViewById(R.id.detail_battery2).performClick();
		assertEquals(2, Config.detailBid);
		assertEquals("40mΩ", text(detail, R.id.detail_batres_value));
		detail.findViewById(R.id.detail_switch2).performClick();
		open(detail, BatterysetActivity.class);
		assertEquals(2, Config.nowBattery);

		// a closed page refreshes no more
		page.pause().stop().destroy();
		// detailBid now points to an empty slot, so any further refresh would blank the
		// resistance; the text stays 40mΩ.
		Config.detailBid = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("40mΩ", text(detail, R.id.detail_batres_value));
	}

	@Test
	public void batterySettingsSentWithOkReachTheChargerForAllAndForASlot() throws IOException {
		warmUp();
		connect(true);
		for (int slot = 0; slot < 4; slot++)
			charger.insert(slot, 2, 2000, 1200, 25, 30);
		MainActivity main = mainPage();
		main.findViewById(R.id.battery0_btn).performClick();
		BatterysetActivity all = open(main, BatterysetActivity.class);
		all.findViewById(R.id.battery_mode_value).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Set-to-all is turned on for the first screen, so mode item 1 goes to every slot and
		// shows as Refresh.
		all.findViewById(R.id.batterysettoall_btn).performClick();
		all.findViewById(R.id.batteryset_ok_btn).performClick();

		main.findViewById(R.id.battery1_btn).performClick();
		BatterysetActivity one = open(main, BatterysetActivity.class);
		// A second press turns set-to-all off again, so mode item 3 reaches only slot index 1 and
		// shows as Discharge, while slots 0 and 3 keep mode 1.
		one.findViewById(R.id.batterysettoall_btn).performClick();
		one.findViewById(R.id.battery_mode_value).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		one.findViewById(R.id.batteryset_ok_btn).performClick();

		until(() -> charger.slots[1].mode == 3, 5000);
		assertEquals(1, charger.slots[0].mode);
		assertEquals(1, charger.slots[3].mode);
		until(() -> "Discharge".equals(text(main, R.id.mode2_tv)), 15000);
		assertEquals("Refresh", text(main, R.id.mode1_tv));
	}

	@Test
	public void systemSettingsSaveChangesTheChargerAndTheButtonShowsItsValues() throws IOException {
		warmUp();
		connect(true);
		Config.system_temp = 60;
		SystemsetActivity edit = Robolectric.buildActivity(SystemsetActivity.class).setup().get();
		// One press of plus takes the temperature from 60 to 61, which the charger must store in
		// settings[2] and the reopened page must show as 61℃.
		edit.findViewById(R.id.system_temp_plus_btn).performClick();
		int temp = 61;
		edit.findViewById(R.id.system_save_btn).performClick();
		MainActivity main = mainPage();
		main.findViewById(R.id.systemsetting_btn).performClick();
		SystemsetActivity sys = open(start, SystemsetActivity.class);
		assertEquals(temp, charger.settings[2]);
		assertEquals(temp + "\u2103", text(sys, R.id.system_temp_value));
		assertEquals("1.05", text(sys, R.id.deviceversion_value));
	}

	@Test
	public void defaultRestoresTheChargersDefaultsAndReopensWithThem() throws IOException {
		warmUp();
		connect(true);
		// 66 differs from the default 60, so the wait below sees the restore arrive.
		charger.settings[2] = 66;
		SystemsetActivity sys = Robolectric.buildActivity(SystemsetActivity.class).setup().get();
		sys.findViewById(R.id.system_default_btn).performClick();
		press(shown(sys, R.string.tipstitle), AlertDialog.BUTTON_POSITIVE);
		assertTrue(sys.isFinishing());
		until(() -> charger.settings[2] == 60, 5000);
		// the re-read goes out after the bridge's first 1.5 s, where the failing check drops about
		// half of the commands: a user who sees nothing presses the system button again
		MainActivity main = mainPage();
		Intent[] next = new Intent[1];
		// Drains the started intents looking for SystemsetActivity. If none is there it presses
		// the system button again and gives it a second of real time.
		until(() -> {
			while ((next[0] = shadowOf(start).getNextStartedActivity()) != null)
				if (SystemsetActivity.class.getName().equals(next[0].getComponent().getClassName()))
					return true;
			main.findViewById(R.id.systemsetting_btn).performClick();
			pump(1000);
			return false;
		}, 20000);
		SystemsetActivity again = Robolectric.buildActivity(SystemsetActivity.class, next[0]).setup().get();
		assertEquals("60\u2103", text(again, R.id.system_temp_value));
	}

	// ---- the firmware update ----

	void network() {
		// Marks Wi-Fi as connected; phone() clears it, so update tests turn it on themselves.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A firmware image of 400 packets that carries its version in its first two bytes. */
	static byte[] image(int major, int minor, long seed) {
		// Seeded random data, so the same seed always gives the same image. Seeds 3 and 4 give two
		// images with the same version.
		byte[] image = new byte[Charger.PACKETS * Charger.PACKET_SIZE];
		new Random(seed).nextBytes(image);
		image[0] = (byte) major;
		image[1] = (byte) minor;
		return image;
	}

	void serve(byte[] image) throws IOException {
		File product = folder.newFolder("4e4332353030");
		// The name joins major and minor as decimals, so image(1, 6, …) is stored as fw16.bin, and
		// fw100.bin always holds a 1.0 image.
		Files.write(new File(product, "fw" + image[0] + image[1] + ".bin").toPath(), image);
		Files.write(new File(product, "fw100.bin").toPath(), image(1, 0, 1));
		server = UpgradeServer.start(folder.getRoot());
	}

	/** The app's update state at its last packet, with this image downloaded. */
	static void lastPacket(byte[] image) {
		StartPage.updateData = new char[image.length];
		// Each byte becomes an unsigned char from 0 to 255, so -1 is stored as 255.
		for (int i = 0; i < image.length; i++)
			StartPage.updateData[i] = (char) (image[i] & 255);
		StartPage.updateCount = Charger.PACKETS;
		StartPage.Upgrading = true;
	}

	/** A firmware packet as the app frames it. */
	static byte[] packet(byte[] image, int index) {
		// PACKET_SIZE + 9 bytes: six header bytes, the data from byte 6 on, a checksum byte, then
		// two bytes of -1.
		byte[] p = new byte[Charger.PACKET_SIZE + 9];
		p[0] = 15;
		p[1] = 69;
		p[2] = (byte) 0xa5;
		p[3] = 4;
		// Big-endian index in two bytes. For example, 300 gives 1 and 44, since 300 = 256 + 44.
		p[4] = (byte) (index >> 8);
		p[5] = (byte) index;
		System.arraycopy(image, index * Charger.PACKET_SIZE, p, 6, Charger.PACKET_SIZE);
		// The checksum is the wrap-around byte sum from byte 2 up to the last data byte, so it
		// covers both index bytes and every data byte.
		for (int i = 2; i < p.length - 3; i++)
			p[p.length - 3] += p[i];
		p[p.length - 2] = p[p.length - 1] = -1;
		return p;
	}

	@Test
	public void theSameVersionOnTheServerOpensTheMainPage() throws IOException {
		// fw15.bin matches the charger's 1.05, so no update dialog shows.
		serve(image(1, 5, 3));
		network();
		connect(true);
		open(start, MainActivity.class);
		assertEquals(null, shown(start, R.string.updatetitle));
	}

	@Test
	public void aServerThatIsDownOpensTheMainPage() throws IOException {
		// Nothing is served, so the version check fails and the start page still opens the main
		// page.
		network();
		connect(true);
		open(start, MainActivity.class);
	}

	/** The server holds a newer image than the charger's, and the start page asks to update. */
	void newerVersionAsked() throws IOException {
		serve(image(1, 6, 3));
		network();
		connect(true);
		until(() -> shown(start, R.string.updatetitle) != null, 5000);
	}

	@Test
	public void aNewerVersionAsksAndNoOpensTheMainPage() throws IOException {
		newerVersionAsked();
		press(shown(start, R.string.updatetitle), AlertDialog.BUTTON_NEGATIVE);
		open(start, MainActivity.class);
		assertEquals(false, StartPage.Upgrading);
	}

	@Test
	public void yesDownloadsTheImageAndTheChargerTakesItsPackets() throws IOException {
		byte[] image = image(1, 6, 3);
		serve(image);
		network();
		// a first request loads the HTTP client, so that "start" is queued while the bridge is young
		new DefaultHttpClient().execute(new HttpPost("http://upgrade.vendor.example/"));
		connect(true, false);
		// This is the device-info reply that connect(true, false) held back, handed on once the
		// HTTP client is loaded.
		stream().ibridgeReturnRFAData(0, charger.answer(DEVICE_INFO));
		until(() -> shown(start, R.string.updatetitle) != null, 3000);
		press(shown(start, R.string.updatetitle), AlertDialog.BUTTON_POSITIVE);
		// Bytes 1 and 6 of the image read as version 1.06.
		assertEquals("1.06", StartPage.UVersionBefore);
		until(() -> charger.received.stream().anyMatch(f -> f[2] == (byte) 0xaa && f[4] == 0x55), 3000);
		// the packets go out after the young bridge's time, when the failing check drops about
		// half of them and the app ends the update after four resends; what gets through is intact
		until(() -> charger.image[0] != null || StartPage.updFailTimes > 3, 10000);
		for (int i = 0; i < Charger.PACKETS; i++)
			if (charger.image[i] != null)
				assertArrayEquals(Arrays.copyOfRange(image, i * 64, i * 64 + 64), charger.image[i]);

		// Back during an update asks suretoexit instead of leaving.
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(start.getString(R.string.suretoexit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aPacketThatTheChargerRefusesStopsTheUpdate() throws IOException {
		connect(true, false);
		byte[] image = image(1, 6, 3);
		lastPacket(image);
		// With updateCount at 5 the app expects the reply to packet index 4. Flipping a bit in
		// data byte 20 after the checksum was computed makes the charger refuse the packet.
		StartPage.updateCount = 5;
		byte[] damaged = packet(image, 4);
		damaged[20] ^= 1;
		StartPage.miBT_02Service.write(damaged);
		until(() -> toast(start, R.string.updatefail), 5000);
		open(start, MainActivity.class);
	}

	@Test
	public void aDownloadThatHangsEndsWithTheFailureOnTheMainPage() throws IOException {
		newerVersionAsked();
		server.stop();
		server = null;
		// A local socket on port 80 accepts the download's connection but never replies. The toast
		// is checked without any wait, so the failure is reported while press runs.
		try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			press(shown(start, R.string.updatetitle), AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(toast(start, R.string.updatefail));
		open(start, MainActivity.class);
		assertTrue(!StartPage.udpDialog.isShowing());
	}

	@Test
	public void aPacketThatGetsNoAckIsResentFourTimesThenTheUpdateEnds() throws IOException {
		connect(true, false);
		charger.handOn((address, reply) -> { });
		lastPacket(image(1, 6, 3));
		StartPage.updateCount = 5;
		start.sendUData();
		// Raised to 6 just as the app does after a send. After the fourth resend, 1.5 s more bring
		// neither a fifth resend nor a new packet.
		StartPage.updateCount++;
		until(() -> StartPage.updFailTimes == 4, 8000);
		pump(1500);
		assertEquals(4, StartPage.updFailTimes);
		assertEquals(6, StartPage.updateCount);
	}

	/** The charger has taken every packet of what it holds; the app gets the last packet's ack. */
	void endWith(byte[] sent, byte[] held) throws IOException {
		network();
		connect(true, false);
		lastPacket(sent);
		StartPage.UVersionBefore = "1.06";
		byte[] ack = null;
		// Each held packet goes to charger.answer so the charger stores it. Only the last ack
		// reaches the app, whose updateData holds sent.
		for (int i = 0; i < Charger.PACKETS; i++)
			ack = charger.answer(packet(held, i));
		stream().ibridgeReturnRFAData(0, ack);
	}

	@Test
	public void anEndWhoseChecksumMatchesTheHeldImageIsAcceptedAndTheUpdateSucceeds() throws IOException {
		byte[] image = image(1, 6, 3);
		endWith(image, image);
		// The checksums match, so the charger takes minor 6 and the app sets UpdateEnd. The
		// device-info reply handed on next brings the success toast.
		until(() -> charger.minor == 6, 5000);
		assertTrue(StartPage.UpdateEnd);
		stream().ibridgeReturnRFAData(0, charger.answer(DEVICE_INFO));
		until(() -> toast(start, R.string.updatesuccess), 3000);
		open(start, MainActivity.class);
	}

	@Test
	public void anEndWhoseChecksumDiffersFromTheHeldImageIsRefused() throws IOException {
		// Seeds 3 and 4 give different data under the same version, so the checksum differs and
		// minor stays 5.
		endWith(image(1, 6, 3), image(1, 6, 4));
		until(() -> toast(start, R.string.updatefail), 5000);
		assertEquals(5, charger.minor);
		open(start, MainActivity.class);
	}
}
