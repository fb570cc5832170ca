/*
 * Turns media-button presses into light mode changes on the running main screen. The key code of
 * each key-down event is turned into a decimal string. That string is matched against the key
 * preferences in three separate groups: indicators, rear light and front light. One key can
 * therefore cause one change in each group. Every change goes through MainActivity.instance_opt
 * and is dropped when that field is null.
 */
package com.brimezo.ebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( ! Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction() ) )
			return;
		
		KeyEvent evt = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT );
		// Only key-down events act, so the release of the same press does not switch the mode a
		// second time.
		if( evt.getAction() != KeyEvent.ACTION_DOWN )
			return;
		
		Preferences prefs = Preferences.get();
		
		// Preferences hold key codes as strings, so the code is compared as text; for example, key
		// code 85 becomes "85".
		String key = Integer.toString( evt.getKeyCode() );
		
		if( key.equals( prefs.key_left_indicator.get() ) )
			setRearlightMode( RearlightView.Mode.BLINK_LEFT);
		else if( key.equals( prefs.key_right_indicator.get() ) )
			setRearlightMode( RearlightView.Mode.BLINK_RIGHT );
		
		// This is a new if chain rather than an else-if, so a key bound to both an indicator and a
		// rear light action applies both, with the rear light mode set last.
		if( key.equals( prefs.key_rearlight_on.get() ) )
			setRearlightMode( RearlightView.Mode.ON);
		else if( key.equals( prefs.key_rearlight_off.get() ) )
			setRearlightMode( RearlightView.Mode.OFF);
		else if( key.equals( prefs.key_rearlight_toggle.get() ) && MainActivity.instance_opt!=null )
		{
			// Any mode other than OFF, blinking included, toggles to OFF; only OFF toggles to ON.
			RearlightView.Mode mode = MainActivity.instance_opt.getRearMode();
			setRearlightMode( mode == RearlightView.Mode.OFF ? RearlightView.Mode.ON : RearlightView.Mode.OFF );
		}
		
		if( key.equals( prefs.key_frontlight_on.get() ) )
			setFrontlightMode( FrontlightHelper.FrontMode.ON);
		else if( key.equals( prefs.key_frontlight_off.get() ) )
			setFrontlightMode( FrontlightHelper.FrontMode.OFF);
		else if( key.equals( prefs.key_frontlight_blink.get() ) )
			setFrontlightMode( FrontlightHelper.FrontMode.BLINK);
		else if( key.equals( prefs.key_frontlight_toggle.get() ) && MainActivity.instance_opt!=null )
		{
			FrontlightHelper.FrontMode nmode = FrontlightHelper.FrontMode.OFF;
			// Cycles OFF to ON to BLINK and back to OFF; the OFF default set above covers any
			// other value.
			switch( MainActivity.instance_opt.getFrontMode() )
			{
			case OFF: nmode = FrontlightHelper.FrontMode.ON; break;
			case ON: nmode = FrontlightHelper.FrontMode.BLINK; break;
			case BLINK: nmode = FrontlightHelper.FrontMode.OFF; break;
			}
			setFrontlightMode( nmode );
		}
	}

	private void setFrontlightMode( FrontlightHelper.FrontMode mode )
	{
		if( MainActivity.instance_opt != null )
			MainActivity.instance_opt.setFrontlightMode( mode );
	}
	
	private void setRearlightMode( RearlightView.Mode mode )
	{
		if( MainActivity.instance_opt != null )
			MainActivity.instance_opt.setRearlightMode( mode );
	}
}
