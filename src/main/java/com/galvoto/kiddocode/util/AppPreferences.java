/*
 * Reads and writes string settings in the app's private SharedPreferences file named AppInfo,
 * through one shared instance that holds no state of its own.
 */
package com.galvoto.kiddocode.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvoto.kiddocode.KiddoCodeApplication;

public class AppPreferences
{
	private static AppPreferences instance;

	public static synchronized AppPreferences getInstance()
	{
		if (instance == null)
			instance = new AppPreferences();
		return instance;
	}

	public String getPreference(String key)
	{
		Context context = KiddoCodeApplication.getAppContext();
		SharedPreferences sp = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
		// Returns null when the key has never been stored.
		return sp.getString(key, null);
	}

	public void putPreference(String key, String value)
	{
		Context context = KiddoCodeApplication.getAppContext();
		SharedPreferences sp = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// apply updates the in-memory values at once and writes them to disk in the background.
		editor.apply();
	}
}
