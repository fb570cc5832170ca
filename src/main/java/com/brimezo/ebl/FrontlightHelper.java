package com.brimezo.ebl;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FrontlightHelper {
	
	enum FrontMode {OFF, ON, BLINK};
	private FrontMode mode = FrontMode.OFF;
	FrontMode getFrontlightMode() {
		return mode;
	}
	
	// Synchronized with the blink task, so that it never uses a camera that is being switched or released.
	synchronized void setFrontlightMode(FrontMode mode) {
		// If the torch is unsupported, it only releases the camera that the check opened, so the stored
		// mode stays as it was.
		// supportsTorch() opens the camera if needed, so camera_opt is non-null inside this block.
		if(supportsTorch()) {
			// BLINK starts with the torch off; the blink task switches it on and off from then on.
			String mode_str = mode == FrontMode.ON ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
	    	Camera.Parameters params = camera_opt.getParameters();
			if(!mode_str.equals(params.getFlashMode())) {
				params.setFlashMode(mode_str);
				camera_opt.setParameters(params);
			}
			
			// restart blinking timer if necessary
			if(blinkt_opt != null) {
				blinkt_opt.cancel();
				blinkt_opt = null;
			}
			if(mode == FrontMode.BLINK) {
				blinkt_opt = new Timer("blink_timer", true);
				// The blink task toggles every 200 ms, so one on/off cycle takes 400 ms.
				blinkt_opt.scheduleAtFixedRate(new BlinkTask(), 0, 200);
			}
			
			// The camera is released only for OFF. The next call reopens it through
			// supportsTorch().
			if(mode == FrontMode.OFF)
				releaseCamera();
			this.mode = mode;
		} else
			releaseCamera();
	}
	
	boolean supportsTorch() {
		boolean result = false;
    	getCamera();
    	if(camera_opt != null) {
        	Camera.Parameters parameters = camera_opt.getParameters();
    		List<String> modes = parameters.getSupportedFlashModes();
    		// Both modes are required because the code switches between torch and off.
    		if(modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH) && modes.contains(Camera.Parameters.FLASH_MODE_OFF))
    			result = true;
    	}
    	return result;
	}
	
	private void getCamera() {
    	if(camera_opt == null) {
    		try {
    			camera_opt = Camera.open();
    		} catch(RuntimeException e) {
    			Log.w("AB", "Camera.open() failed: " + e.getMessage());
    		}
    	}		
	}
	
	synchronized void releaseCamera() {
		if(camera_opt != null) {
			camera_opt.release();
			camera_opt = null;
		}		
	}
	
	private Camera camera_opt;
	
	// blinking support:
	
	private class BlinkTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread. It skips the toggle once the camera has been released or the
			// mode has left BLINK, as a cancelled task may still run once. The parameters are fetched
			// once and reused for every toggle.
			synchronized(FrontlightHelper.this) {
				if(camera_opt != null && mode == FrontMode.BLINK) {
					blink_on = !blink_on;
					String mode_str = blink_on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
					if(params_opt == null)
						params_opt = camera_opt.getParameters();
					params_opt.setFlashMode(mode_str);
					camera_opt.setParameters(params_opt);
				}
			}
		}
	}
	
	private Timer blinkt_opt;
	private Camera.Parameters params_opt;
	private boolean blink_on = false;

}
