/*
 * Mutable record of a pending edit to one photo: its name, title, source path, saved path, URI and
 * the requested Action, with one action change that setAction refuses.
 */
package com.galvoto.kiddocode.util;

import android.net.Uri;

public class PhotoEdit
{
	public enum Action
	{NONE, SAVE, REMOVE, RENAME, CROP}

	private String name;
	private String path;
	private String title;
	private String savedPath;
	private Uri uri;
	/**
	 * Null until setAction is first called.
	 */
	private Action action;

	public Action getAction()
	{
		return action;
	}

	public void setUri(Uri uri)
	{
		this.uri = uri;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Refuses to replace a pending CROP with RENAME, returning false and keeping CROP; every other
	 * change is stored and returns true.
	 */
	public boolean setAction(Action action)
	{
		if (this.action == Action.CROP && action == Action.RENAME)
			return false;
		this.action = action;
		return true;
	}

	public String getName()
	{
		return name;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	public void setSavedPath(String path)
	{
		this.savedPath = path;
	}

	public String getSavedPath()
	{
		return savedPath;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public Uri getUri()
	{
		return uri;
	}
}
