/*
 * Runs a full-screen bike light screen in which two toggle buttons drive a FrontlightHelper for
 * the camera torch and a RearlightView for the on-screen light. Hiding the system UI also hides
 * the controls. Each mode setter keeps its button in step with the real state, and it detaches the
 * button's listener while setting it so that changes made in code do not re-enter the click
 * handlers. Turning the rear light on raises brightness, keeps the screen on, and starts a redraw
 * timer and accelerometer updates; turning it off undoes each of these.
 */
package com.brimezo.ebl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.brimezo.ebl.util.SystemUiHider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 * 
 * @see SystemUiHider
 */
public class MainActivity extends Activity {

	private final FrontlightHelper fronth = new FrontlightHelper();

	public FrontlightHelper.FrontMode getFrontMode() {
		return fronth.getFrontlightMode();
	}

	/**
	 * Reports OFF while no rear light view has been looked up, for example before onCreate has
	 * run.
	 */
	public RearlightView.Mode getRearMode() {
		return rearlightv_opt != null ? rearlightv_opt.getMode()
				: RearlightView.Mode.OFF;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this activity in the static field, replacing any earlier instance.
		MainActivity.instance_opt = this;
		setContentView(R.layout.activity_main);

		// grab some sub views of the layout
		rearlightv_opt = findViewById(R.id.rearlight_view);
		ToggleButton frontb = findViewById(R.id.front_toggleb);
		frontb.setOnCheckedChangeListener(frontb_listener);
		ToggleButton rearb = findViewById(R.id.rear_toggleb);
		rearb.setOnCheckedChangeListener(rearb_listener);
		ImageButton prefsb = findViewById(R.id.prefs_button);
		prefsb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start the settings activity
				startActivity(new Intent(MainActivity.this,
						SettingsActivity.class));
			}
		});

		// The rear light view is the view the hider acts on, and HIDER_FLAGS chooses its
		// behaviour.
		this.ui_hider = SystemUiHider.getInstance(this, rearlightv_opt, HIDER_FLAGS);
		ui_hider.setup();
		ui_hider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				// Showing the system UI ends the rear light, and the controls follow the UI's
				// visibility both ways.
				if(visible)
					setRearlightMode(RearlightView.Mode.OFF);
				setControlsVisible(visible);
			}
		});

		// supportsTorch also returns false when the camera cannot be opened, so the button is
		// hidden in that case too.
		if(!fronth.supportsTorch())
			frontb.setVisibility(View.GONE);
		fronth.releaseCamera(); // required, because supportsTorch() accesses the camera
		
		this.sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer; the field then stays
        // null and each later use is skipped.
        if(sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
        	accelerometer_opt = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// A phone hands media buttons only to a registered receiver.
		((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(
				new ComponentName(this, RemoteControlReceiver.class));

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reread on every resume, so values changed while the activity was hidden
		// apply on return.
		Preferences.get().load(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Switching the rear light off here restores brightness and the screen-on flag, and stops
		// the timer and sensor while the activity is not in front.
		setRearlightMode(RearlightView.Mode.OFF);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// OFF makes FrontlightHelper release the camera.
		setFrontlightMode(FrontlightHelper.FrontMode.OFF);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setFrontlightMode(FrontlightHelper.FrontMode.OFF);
	}

	public void setFrontlightMode(FrontlightHelper.FrontMode mode) {
		// disable listener and set check property
		ToggleButton frontb = findViewById(R.id.front_toggleb);
		// While attached, frontb_listener would react to setChecked by advancing the mode one step
		// instead of applying the requested one.
		frontb.setOnCheckedChangeListener(null);
		// The button is checked for both ON and BLINK.
		frontb.setChecked(mode != FrontlightHelper.FrontMode.OFF);
		frontb.setOnCheckedChangeListener(frontb_listener);

		fronth.setFrontlightMode(mode);
	}

	public void setRearlightMode(RearlightView.Mode mode) {
		if(rearlightv_opt != null) {
			RearlightView.Mode old_mode = rearlightv_opt.getMode();
			rearlightv_opt.setMode(mode);
			// disable listener and set check property
			ToggleButton rearb = findViewById(R.id.rear_toggleb);
			rearb.setOnCheckedChangeListener(null);
			rearb.setChecked(mode != RearlightView.Mode.OFF);
			rearb.setOnCheckedChangeListener(rearb_listener);
			
			// The work below runs only when the light goes from OFF to another mode or back; a
			// switch such as ON to BLINK_LEFT changes only the view's mode and the button.
			if(old_mode == RearlightView.Mode.OFF && mode != RearlightView.Mode.OFF) {
				// show rearlight and prepare screen for that, hide systemUI
				WindowManager.LayoutParams layout = getWindow().getAttributes();
				layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				getWindow().setAttributes(layout);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				handler.postDelayed(hide_runnable, 500); // wait a bit before hiding the SystemUi
				//show rearlight: animation/redraw timer
				TimerTask animate_task = new TimerTask() {
					@Override
					public void run() {
						rearlightv_opt.postInvalidate();
					}
				};
				// Cancels any earlier timer so that only one redraw timer runs.
				if(animationt != null)
					animationt.cancel();
				animationt = new Timer("animation_timer", true);
				// A 25 ms period gives 40 redraws per second; postInvalidate is used because the
				// task runs on the timer's thread, not the UI thread.
				animationt.scheduleAtFixedRate(animate_task, 0, 25);
				if(accelerometer_opt != null)
					sensor_manager.registerListener(sensorl, accelerometer_opt, SensorManager.SENSOR_DELAY_UI);
			} else if(old_mode != RearlightView.Mode.OFF && mode == RearlightView.Mode.OFF) {
				// hide rearlight, restore screen settings, show systemUI
				WindowManager.LayoutParams layout = getWindow().getAttributes();
				layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				getWindow().setAttributes(layout);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				//hide rearlight: stop timer/animation
				handler.removeCallbacks(hide_runnable);
				ui_hider.show();
				if(animationt != null) {
					animationt.cancel();
					animationt = null;
				}
				if(accelerometer_opt != null)
					sensor_manager.unregisterListener(sensorl);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void setControlsVisible(boolean visible) {
		final View controlsv = findViewById(R.id.controls_layout);
		final View prefsl = findViewById(R.id.prefs_layout);
		controlsv.setVisibility(visible ? View.VISIBLE : View.GONE);
		prefsl.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The flags to pass to {@link SystemUiHider#getInstance}.
	 */
	private static final int HIDER_FLAGS = 6;

	/**
	 * Hides and shows the system UI
	 */
	private SystemUiHider ui_hider;

	/**
	 * Created on the thread that builds the activity, so hide_runnable runs on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	private final Runnable hide_runnable = new Runnable() {
		@Override
		public void run() {
			ui_hider.hide();
		}
	};

	/**
	 * The main view, that displays the rear light
	 */
	private RearlightView rearlightv_opt;

	/**
	 * Sensor manager to get acceleration values
	 */
	private SensorManager sensor_manager;

	/**
	 * acceleration sensor
	 */
	private Sensor accelerometer_opt;

	/**
	 * Sensor listener, fetches sensor data and uses it to set the corresponding
	 * view values
	 */
	private final SensorEventListener sensorl = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent evt) {
			// For the accelerometer, values[2] is the z axis in m/s² including gravity; the view
			// smooths it.
			if(rearlightv_opt != null)
				rearlightv_opt.setAcceleration(evt.values[2]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Animation/redraw timer
	 */
	private Timer animationt;

	/**
	 * Set in onCreate and null until an activity has been created.
	 */
	public static  MainActivity instance_opt;

	// React to the front light button being clicked
	private final CompoundButton.OnCheckedChangeListener frontb_listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonv, boolean checked) {
			// The checked argument is ignored: each click advances from the helper's stored mode,
			// OFF to ON to BLINK and back to OFF, and the button is checked in both on states.
			FrontlightHelper.FrontMode nmode = FrontlightHelper.FrontMode.OFF;
			switch(fronth.getFrontlightMode()) {
				case OFF:
					nmode = FrontlightHelper.FrontMode.ON;
					buttonv.setChecked(true);
					break;
				case ON:
					nmode = FrontlightHelper.FrontMode.BLINK;
					buttonv.setChecked(true);
					break;
				case BLINK:
					nmode = FrontlightHelper.FrontMode.OFF;
					buttonv.setChecked(false);
					break;
			}
			setFrontlightMode(nmode);
		}
	};

	// React to the rear light button being clicked
	private final CompoundButton.OnCheckedChangeListener rearb_listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonv, boolean checked) {
			// This button chooses only between ON and OFF.
			setRearlightMode(checked ? RearlightView.Mode.ON : RearlightView.Mode.OFF);
		}
	};
}
