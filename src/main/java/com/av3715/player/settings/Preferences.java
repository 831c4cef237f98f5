/*
 * Reads and writes player settings through the SharedPreferences object that
 * MainActivity.getPreferences() returns, fetched again on every call rather than held. Named
 * getters pair a key, mostly from Prefs, with a fixed default, so an unwritten setting reads as
 * false, "0" or an empty string. minTempo and maxTempo test the same ExtendTempoRange flag, so
 * both bounds always come from one range. Each put method opens an editor and commits it before
 * returning, so a later get sees the new value.
 */
package com.av3715.player.settings;

import android.content.SharedPreferences;

import com.av3715.player.MainActivity;
import com.av3715.player.interfaces.preferencesInterface;
import com.av3715.player.structures.doBookInfo;

public class Preferences implements preferencesInterface
{

	/**
	 * Owner of the SharedPreferences; must be non-null, as every method dereferences it.
	 */
	private MainActivity mainactivity;

	public Preferences(MainActivity act)
	{
		mainactivity=act;
	}

	@Override
	public boolean RewindOnResume() {
		return mainactivity.getPreferences().getBoolean(Prefs.RewindOnResume,false);
	}
			

	@Override
	public boolean doNotBlockHome() {
		return mainactivity.getPreferences().getBoolean(Prefs.doNotBlockHome,false);
	}

	@Override
	public String defaultAutostop() {
		return mainactivity.getPreferences().getString(Prefs.defaultAutostop,"0");
	}

	@Override
	public String email() {
		// The key is a literal rather than a Prefs constant; an unset value reads as an empty
		// string.
		return mainactivity.getPreferences().getString("prefEmail","");
	}

	@Override
	public String password() {
		return mainactivity.getPreferences().getString("prefPassword","");
	}
	
	@Override
	public int minTempo() {
		// With the flag on the lower bound is -30, otherwise 0; maxTempo gives 200 or 50 the same
		// way.
		return (mainactivity.getPreferences().getBoolean(Prefs.ExtendTempoRange,false) ? Prefs.minExtendedTempo : Prefs.minNormalTempo);	
	}

	@Override
	public int maxTempo() {
		return (mainactivity.getPreferences().getBoolean(Prefs.ExtendTempoRange,false) ? Prefs.maxExtendedTempo : Prefs.maxNormalTempo);
		
	}

	@Override
	public int prefferedTempo() {
		// The tempo is stored as a string and parsed to int here; none stored is normal tempo, 0.
		return Integer.parseInt(mainactivity.getPreferences().getString(Prefs.PrefferedTempo,"0"));
	}

	@Override
	public doBookInfo getListenedBook() {
		return null;
	}

	@Override
	public void setListenedBook(doBookInfo bi) {
		
	}

	@Override
	public String getCurrentInterface() {
		return null;
	}

	@Override
	public void setCurrentInterface(String intf) {
		
	}

	@Override
	public void putString(String key, String value) {
		SharedPreferences.Editor ed=mainactivity.getPreferences().edit();
		if(key!=null) ed.putString(key, value);
		else ed.remove(key);
		ed.commit();
	}

	@Override
	public void putInt(String key, int value) {
		SharedPreferences.Editor ed=mainactivity.getPreferences().edit();
		ed.putInt(key, value);
		ed.commit();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor ed=mainactivity.getPreferences().edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	@Override
	public int getInt(String key, int value)
	{
		// The second argument is the default returned when the key is absent.
		return mainactivity.getPreferences().getInt(key, value);
	}

	@Override
	public boolean getBoolean(String key, boolean value)
	{
		return mainactivity.getPreferences().getBoolean(key, value);
	}

	@Override
	public String getString(String key, String value)
	{
		return mainactivity.getPreferences().getString(key, value);
	}

	
}
