package com.galvoto.kiddocode.util;

import android.content.Context;
import android.graphics.Point;

/**
 * Tells tablets from phones and gives the screen size.
 */
public class DeviceUtils
{
	private static DeviceUtils instance;

	public static synchronized DeviceUtils getInstance()
	{
		if (instance == null)
			instance = new DeviceUtils();
		return instance;
	}

	/**
	 * A tablet is a device whose smallest screen side is at least 600 dp.
	 */
	public boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public Point getScreenSize(Context context)
	{
		return DebugSettings.getInstance().getScreenSize(context);
	}
}
