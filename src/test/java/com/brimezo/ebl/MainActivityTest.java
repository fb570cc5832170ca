/*
 * Drives MainActivity under Robolectric and checks what the user sees and what the shadow camera
 * holds: the full-screen start, the front torch stepping through on, blink and off, the rear light
 * brightening the screen and hiding the controls, acceleration raising the chevron alpha, settings
 * feeding the remote keys, and the lights going off on pause, back and destroy. The static helpers
 * seed and read camera 0's flash mode, sample the chevron colour by drawing the view, and advance
 * the main looper; RemoteControlReceiverTest reuses them. Several tests mix real sleeps with
 * looper idling, because the blinking and the rear light's redraws follow wall-clock time.
 */
package com.brimezo.ebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Gives camera 0 a torch, as a phone with a flash LED has. */
	static void giveCameraTorch() {
		// The tests rely on the parameters set here staying with the shadow camera, so the
		// activity sees torch support when it opens camera 0 later; release lets the activity open
		// it again.
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
		camera.release();
	}

	static String torchMode() {
		Camera camera = Camera.open();
		String mode = camera.getParameters().getFlashMode();
		camera.release();
		return mode;
	}

	/** The colour that the rear light view paints its chevrons in. */
	static int chevronColor(View rearlight) {
		// The 48x80 bitmap only gives draw() a real target; the shadow canvas records the paths
		// and paints drawn on it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888));
		rearlight.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		// The colour is read from the last path painted, taken as a chevron; a view that drew no
		// path would make the index -1.
		return shadow.getDrawnPathPaint(shadow.getPathPaintHistoryCount() - 1).getColor();
	}

	/**
	 * Runs the main looper's due tasks and moves its clock by millis; idle(0) runs only what is
	 * already due.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startsFullScreenWithTheRearLightOffAndItsControls() {
		giveCameraTorch();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View rearlight = activity.findViewById(R.id.rearlight_view);
		assertTrue(rearlight instanceof RearlightView);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
		// dim red: alpha 0.32
		assertEquals(0x51ff0000, chevronColor(rearlight));
		for(int id : new int[] {R.id.front_toggleb, R.id.rear_toggleb, R.id.prefs_button})
			assertTrue(activity.findViewById(id).isShown());
	}

	@Test
	public void frontToggleStepsTheTorchOnBlinkOff() throws InterruptedException {
		giveCameraTorch();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View frontb = activity.findViewById(R.id.front_toggleb);

		frontb.performClick();
		assertEquals(FrontlightHelper.FrontMode.ON, activity.getFrontMode());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torchMode());

		frontb.performClick();
		assertEquals(FrontlightHelper.FrontMode.BLINK, activity.getFrontMode());
		Set<String> seen = new HashSet<String>();
		// Samples every 50 ms for at most 2 s and stops once both flash modes have been seen, so a
		// blink that never toggles fails.
		for(int i = 0; i < 40 && seen.size() < 2; ++i) {
			Thread.sleep(50);
			seen.add(torchMode());
		}
		assertEquals(2, seen.size());

		frontb.performClick();
		assertEquals(FrontlightHelper.FrontMode.OFF, activity.getFrontMode());
		// Gives the blink thread time to stop before reading the final flash mode.
		Thread.sleep(300);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torchMode());
	}

	@Test
	public void switchingBlinkOffWhileTheTorchTogglesRaisesNoFaultOnTheBlinkTimer() throws InterruptedException {
		giveCameraTorch();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		final AtomicReference<Throwable> fault = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler catches exceptions thrown on any other thread, such as the blink
		// timer's, and the finally block restores it so later tests keep normal behaviour.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> fault.set(e));
		try {
			for(int i = 0; i < 2000 && fault.get() == null; ++i) {
				activity.setFrontlightMode(FrontlightHelper.FrontMode.BLINK);
				// Waits 0 to 300 microseconds, varying with i (for i = 3 it is 150000 ns), so OFF
				// lands at different points of the blink timer's cycle.
				Thread.sleep(0, 50000 * (i % 7));
				activity.setFrontlightMode(FrontlightHelper.FrontMode.OFF);
			}
			// Gives any blink work still running time to fail before the check.
			Thread.sleep(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(fault.get());
	}

	@Test
	public void withoutTorchTheFrontToggleIsHiddenAndTheModeStaysOff() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(View.GONE, activity.findViewById(R.id.front_toggleb).getVisibility());
		// With no torch, a request for ON leaves the mode at OFF.
		activity.setFrontlightMode(FrontlightHelper.FrontMode.ON);
		assertEquals(FrontlightHelper.FrontMode.OFF, activity.getFrontMode());
		// the camera that the torch check opens is given back
		activity.onBackPressed();
		// After back, the helper's camera_opt field is null, so the camera opened for the torch
		// check has been released.
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "fronth"), "camera_opt"));
	}

	@Test
	public void rearToggleLightsTheScreenAndHidesTheControlsThenRestoresAll() throws InterruptedException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View rearlight = activity.findViewById(R.id.rearlight_view);
		View controls = activity.findViewById(R.id.controls_layout);

		activity.findViewById(R.id.rear_toggleb).performClick();
		assertEquals(RearlightView.Mode.ON, activity.getRearMode());
		WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
		assertEquals(1.F, layout.screenBrightness, 0.F);
		assertTrue((layout.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		shadowOf(rearlight).clearWasInvalidated();
		// The redraw needs real time to pass and then the main looper to run; asserting without
		// the sleep could miss the invalidate.
		Thread.sleep(100);
		idle(0);
		assertTrue(shadowOf(rearlight).wasInvalidated());
		assertEquals(View.VISIBLE, controls.getVisibility());
		// After 500 ms of looper time the controls and the preferences row are hidden and the
		// system bars are asked to hide.
		idle(500);
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.prefs_layout).getVisibility());
		assertTrue(rearlight.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE);

		activity.findViewById(R.id.rear_toggleb).performClick();
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
		layout = activity.getWindow().getAttributes();
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, layout.screenBrightness, 0.F);
		assertEquals(0, layout.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		idle(0);
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, rearlight.getSystemUiVisibility());
		shadowOf(rearlight).clearWasInvalidated();
		// Same wait as above, now showing that the OFF light stops repainting itself.
		Thread.sleep(100);
		idle(0);
		assertFalse(shadowOf(rearlight).wasInvalidated());
	}

	@Test
	public void accelerationRiseBrightensTheRearLightOnlyWhileItIsOn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The accelerometer is added before setup() runs the activity's creation, so the activity
		// can find it.
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity activity = controller.setup().get();
		View rearlight = activity.findViewById(R.id.rearlight_view);

		// No listener is registered while the rear light is off.
		assertTrue(shadowSensors.getListeners().isEmpty());
		activity.setRearlightMode(RearlightView.Mode.ON);
		// Sixty readings at rest gravity settle the steady level, which gives chevron alpha 25;
		// one jump to 20 drives the alpha to its full 255.
		for(int i = 0; i < 60; ++i)
			shadowSensors.sendSensorEventToListeners(accelerationZ(sensors, 9.8F));
		int steady = chevronColor(rearlight) >>> 24;
		shadowSensors.sendSensorEventToListeners(accelerationZ(sensors, 20.F));
		int braking = chevronColor(rearlight) >>> 24;
		assertEquals(25, steady);
		assertEquals(255, braking);

		activity.setRearlightMode(RearlightView.Mode.OFF);
		// Turning the rear light off unregisters the listener again.
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	private static SensorEvent accelerationZ(SensorManager sensors, float z) {
		return SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0.F, 0.F, z}).build();
	}

	@Test
	public void systemUiShownAgainTurnsTheRearLightOffAndShowsTheControls() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View rearlight = activity.findViewById(R.id.rearlight_view);
		activity.setRearlightMode(RearlightView.Mode.ON);
		idle(500);

		// Simulates the system bars coming back, as after a touch while they are hidden.
		rearlight.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prefs_layout).getVisibility());
	}

	@Test
	public void settingsEditTheRemoteKeysThatResumeLoads() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.prefs_button).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// The activity is paused while settings are edited, so the later resume is what reloads
		// the keys.
		main.pause();

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Preferences defaults = new Preferences();
		int count = 0;
		// Each public field of Preferences is a StringPref whose default must equal the text of
		// the preference of the same name, and there must be exactly nine of them.
		for(Field field : Preferences.class.getFields()) {
			EditTextPreference pref = (EditTextPreference) settings.findPreference(field.getName());
			assertEquals(((Preferences.StringPref) field.get(defaults)).get(), pref.getText());
			++count;
		}
		assertEquals(9, count);
		((EditTextPreference) settings.findPreference("key_rearlight_on")).setText("24");

		main.resume();
		// Preferences.get() returns the values loaded on resume, which now hold the edited key.
		assertEquals("24", Preferences.get().key_rearlight_on.get());
	}

	@Test
	public void pauseTurnsTheRearLightOffAndBackTurnsTheTorchOff() {
		giveCameraTorch();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.setRearlightMode(RearlightView.Mode.ON);
		activity.setFrontlightMode(FrontlightHelper.FrontMode.ON);

		// Pause turns the rear light off but leaves the torch lit.
		controller.pause();
		assertEquals(RearlightView.Mode.OFF, activity.getRearMode());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torchMode());
		controller.resume();

		// Back turns the torch off.
		activity.onBackPressed();
		assertEquals(FrontlightHelper.FrontMode.OFF, activity.getFrontMode());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torchMode());
	}

	@Test
	public void destroyTurnsTheTorchOff() {
		giveCameraTorch();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().setFrontlightMode(FrontlightHelper.FrontMode.BLINK);

		// Destroy alone must bring the blinking torch to OFF and leave the flash off.
		controller.pause().stop().destroy();
		assertEquals(FrontlightHelper.FrontMode.OFF, controller.get().getFrontMode());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torchMode());
	}
}
