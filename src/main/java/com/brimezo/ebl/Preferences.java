package com.brimezo.ebl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Application preferences. All public Pref fields are collected by reflection,
 * so each preference name only has to be written once.
 */
public class Preferences {
	protected static Preferences instance;
	
	/**
	 * The instance is created lazily on the first call.
	 */
	public static Preferences get() {
		if(instance == null) {
			instance = new Preferences();
		}
		return instance;
	}
	
	protected Preferences() {
		
	}
	
	//******************** public methods for service code ********************
	
	/** load the preferences (call this while starting) */
	public void load(Context ctx) {
		// Every Pref reads from the default shared preferences of the application context.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		for(Pref pref : getPrefs()) {
			pref.load(sp);
		}
	}

	//******************* referencing fields by reflection to avoid the need to write the field names multiple times ****************

	private List<Pref> getPrefs() {
		List<Pref> prefs = new LinkedList<Pref>();
		// getFields() returns only public fields, including inherited ones. A Pref that is not
		// public is never loaded, and the field order is not specified.
		for(Field field : getClass().getFields()) {
			if(Pref.class.isAssignableFrom(field.getType())) {
				try {
					Pref pref = (Pref)field.get(this);
					prefs.add(pref);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// ignore fields that can't be read
				}
			}
		}
		return prefs;
	}

	//******************* specific Pref subclasses for the different types of Preferences *********************
	
	protected interface Pref {
		void load(SharedPreferences sp);
	}

	public static class StringPref implements Pref {
		private final String name, defvalue;
		private String value;
		
		public StringPref(String name, String defvalue) {
			this.name = name; this.defvalue = defvalue;
			// value holds the default until load() runs.
			this.value = defvalue;
		}
		
		public String get() { return value; }
		@Override
		public void load(SharedPreferences sp) { value = sp.getString(name, defvalue); }
	}
	
	public final StringPref key_left_indicator = new StringPref("key_left_indicator", "88"); //KEYCODE_MEDIA_PREVIOUS
	public final StringPref key_right_indicator = new StringPref("key_right_indicator", "87"); //KEYCODE_MEDIA_NEXT
	public final StringPref key_frontlight_toggle = new StringPref("key_frontlight_toggle", "0");
	public final StringPref key_frontlight_on = new StringPref("key_frontlight_on", "0");
	public final StringPref key_frontlight_off = new StringPref("key_frontlight_off", "0");
	public final StringPref key_frontlight_blink = new StringPref("key_frontlight_blink", "0");
	public final StringPref key_rearlight_toggle = new StringPref("key_rearlight_toggle", "85");
	public final StringPref key_rearlight_on = new StringPref("key_rearlight_on", "126"); //KEYCODE_MEDIA_PLAY
	public final StringPref key_rearlight_off = new StringPref("key_rearlight_off", "127"); //KEYCODE_MEDIA_PAUSE
}
