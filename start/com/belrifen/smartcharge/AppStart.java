package com.belrifen.smartcharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Charger;

/**
 * Starts the app in its host, Robolectric, as a phone with Bluetooth on would: the launcher opens
 * GuidePageActivity, the main looper runs eight seconds, and what the screen shows is printed. The
 * charger stand-in is paired and attached to the socket; a first launch shows the guide, a second
 * one goes to the start page and connects.
 * Run with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on and the device is paired before launch, as the start page finds the
		// charger among the paired devices.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(Config.bluetoothname + " charger");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Attached before the launch, so the socket the app opens for this device is already fed
		// by the charger.
		Charger charger = Charger.attach(device);
		// Slot 0 gets an AA cell of 2000 mAh at 1250 mV, which is half full: 2000 * (1250 - 1000)
		// / 500 = 1000.
		charger.insert(0, 2, 2000, 1250, 25, 35);
		// Both launches share one app state, so the second sees the guide as done.
		launch("first launch");
		launch("second launch");
		System.out.println("charger: " + charger.received.size() + " commands received, " + charger.linkReplies
				+ " replies sent on the link; the bridge's challenge is unanswered, so BridgeController drops them");
	}

	static void launch(String title) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = follow(Robolectric.buildActivity(Activity.class).get(), launcher);
		for (int tick = 0; tick < 80; tick++) {
			try {
				// The real sleep gives the charger's own threads time to answer while the looper
				// clock moves on in step; 80 ticks of 100 ms make the eight seconds.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Activities started by delayed tasks are caught on the tick that starts them.
			activity = follow(activity);
		}
		System.out.println("==== " + title + ": " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing one is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Opens the activity that the current one started, as the system would. */
	static Activity follow(Activity activity) {
		return follow(activity, shadowOf(activity).getNextStartedActivity());
	}

	static Activity follow(Activity activity, Intent next) {
		while (next != null) {
			Class<? extends Activity> cls;
			try {
				// Only explicit intents can be followed; an intent with no component throws here.
				cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			activity = Robolectric.buildActivity(cls, next).setup().get();
			next = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	static void print(View view) {
		// Views that are hidden, or laid out outside the window (such as pager pages off screen),
		// are left out with their children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
