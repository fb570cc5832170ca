/*
 * Checks that media-button broadcasts reach MainActivity and switch its lights: the default keys
 * drive the rear light and indicators, keys set in the default shared preferences drive the front
 * torch, and key-ups, unbound keys or a missing activity change nothing. Each press sends an
 * ACTION_MEDIA_BUTTON broadcast carrying the key event and then runs the main looper, so the
 * receiver has acted before the assertions. It borrows the camera, colour and idle helpers from
 * MainActivityTest.
 */
package com.brimezo.ebl;

import static com.brimezo.ebl.MainActivityTest.chevronColor;
import static com.brimezo.ebl.MainActivityTest.giveCameraTorch;
import static com.brimezo.ebl.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {

	private static void press(int action, int keyCode) {
		// The receiver is reached only through the broadcast; idle(0) afterwards delivers it on
		// the main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		idle(0);
	}

	private static void press(int keyCode) {
		press(KeyEvent.ACTION_DOWN, keyCode);
	}

	@Test
	public void defaultKeysSwitchTheRearLightAndTheIndicators() throws InterruptedException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View rearlight = activity.findViewById(R.id.rearlight_view);

		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertEquals(RearlightView.Mode.ON, activity.getRearMode());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(RearlightView.Mode.BLINK_LEFT, activity.getRearMode());
		assertEquals(0xffffb000, chevronColor(rearlight));
		// the view times the indicator by the wall clock
		Thread.sleep(3100);
		// Drawing is what lets the view notice that the indicator's time is over, so the mode is
		// read only after this draw.
		chevronColor(rearlight);
		assertEquals(RearlightView.Mode.ON, activity.getRearMode());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(RearlightView.Mode.BLINK_RIGHT, activity.getRearMode());
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
		// PLAY_PAUSE toggles: from OFF it turns the rear light ON, and a second press turns it
		// OFF.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(RearlightView.Mode.ON, activity.getRearMode());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
	}

	@Test
	public void configuredKeysSwitchTheFrontLight() {
		giveCameraTorch();
		// The values are key codes stored as strings: 24 toggles the front light, 25 sets it on,
		// 164 sets it off and 91 sets blink, as the presses below show; they are committed before
		// setup so the activity loads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_frontlight_toggle", "24").putString("key_frontlight_on", "25")
				.putString("key_frontlight_off", "164").putString("key_frontlight_blink", "91").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// Three toggles step the torch ON, BLINK, OFF, the same order as the front button.
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(FrontlightHelper.FrontMode.ON, activity.getFrontMode());
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(FrontlightHelper.FrontMode.BLINK, activity.getFrontMode());
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(FrontlightHelper.FrontMode.OFF, activity.getFrontMode());
		press(KeyEvent.KEYCODE_MUTE);
		assertEquals(FrontlightHelper.FrontMode.BLINK, activity.getFrontMode());
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(FrontlightHelper.FrontMode.ON, activity.getFrontMode());
		press(KeyEvent.KEYCODE_VOLUME_MUTE);
		assertEquals(FrontlightHelper.FrontMode.OFF, activity.getFrontMode());
	}

	@Test
	public void keyUpUnboundKeysAndNoActivityDoNothing() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// A key-up and an unbound key both leave the rear light off.
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
		press(KeyEvent.KEYCODE_A);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());

		// Clearing the static reference stands for no running activity; the following presses must
		// then be ignored.
		MainActivity.instance_opt = null;
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
	}
}
