package com.galvoto.kiddocode.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.galvoto.kiddocode.BuildFlags;

/**
 * Screen facts and debug switches shared by the screens.
 */
public class DebugSettings
{
	public enum AspectRatio
	{
		ASPECT16x9,
		ASPECT16x10
	}

	private static DebugSettings instance;

	/**
	 * Set when a lesson screen closes asking for its lesson to be opened again; the course screen
	 * clears it when it reopens the lesson.
	 */
	public boolean reopenLesson = false;

	private boolean debugEnabled = BuildFlags.DEBUG;
	private boolean robotSimulated = false;

	public static synchronized DebugSettings getInstance()
	{
		if (instance == null)
			instance = new DebugSettings();
		return instance;
	}

	private Display getDisplay(Context context)
	{
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * The whole screen in pixels, system bars included.
	 */
	public Point getScreenSize(Context context)
	{
		Point size = new Point();
		getDisplay(context).getRealSize(size);
		return size;
	}

	/**
	 * The part of the screen an app window can use, in pixels.
	 */
	public Point getDisplaySize(Context context)
	{
		Point size = new Point();
		getDisplay(context).getSize(size);
		return size;
	}

	public boolean isLargeScreen(Context context)
	{
		int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The nearer of 16:10 and 16:9 to the screen's long side over its short side.
	 */
	public AspectRatio getAspectRatio(Context context)
	{
		Point size = getScreenSize(context);
		float ratio = (float) Math.max(size.x, size.y) / Math.max(1, Math.min(size.x, size.y));
		return Math.abs(ratio - 16f / 10f) < Math.abs(ratio - 16f / 9f) ? AspectRatio.ASPECT16x10 : AspectRatio.ASPECT16x9;
	}

	public float dpToPx(float dp, Context context)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	public boolean isRobotSimulated()
	{
		return robotSimulated;
	}
}
