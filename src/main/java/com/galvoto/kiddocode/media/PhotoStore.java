/*
 * Keeps a folder of user photos as JPEG files in the app's private storage, keyed by the MD5 of
 * each file's content, and syncs the folder with a server list. ensureLoaded hashes what is on
 * disk and calls the callback's onStart. onFilesLoaded then matches disk files to the listed
 * hashes, downloads the missing ones and deletes the rest. Local changes are recorded as pending
 * edits and reach savedEntries only when the matching onSaved, onRenamed, onRemoved, onCropped or
 * onSaveFailed callback arrives. The callback's onStop fires once the downloads or the edits run
 * out.
 */
package com.galvoto.kiddocode.media;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.api.FileBytesListener;
import com.galvoto.kiddocode.api.FileOperationListener;
import com.galvoto.kiddocode.api.FilesListener;
import com.galvoto.kiddocode.api.StartStopListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.util.KeyValue;
import com.galvoto.kiddocode.util.Md5Util;
import com.galvoto.kiddocode.util.PhotoEdit;
import com.galvoto.kiddocode.util.PhotoItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class PhotoStore implements FilesListener, FileOperationListener, FileBytesListener
{
	/**
	 * Bits in flags. ensureLoaded tests only the loaded bit and whether any bit is set.
	 */
	private final int flagLoaded = 0x1;
	private final int flagDirty = 0x2;
	private final int flagEdited = 0x4;

	private StartStopListener callback = null;

	private int flags = 0;
	/**
	 * Whether the server list has been applied. It is separate from the flagLoaded bit, and a
	 * failed download clears it so that ensureLoaded runs the load again.
	 */
	private boolean loaded = false;
	private File rootDir = null;

	/**
	 * Pending changes keyed by the content MD5 of the saved photo they affect, or of the new file
	 * for a save.
	 */
	private Map<String, PhotoEdit> edits = new HashMap<String, PhotoEdit>();
	/**
	 * Downloads in flight, keyed by MD5. onStop fires when this map empties.
	 */
	private Map<String, KeyValue> loadingMap = new HashMap<String, KeyValue>();

	/**
	 * Disk files not yet matched to the server list, keyed by content MD5 and filled only by
	 * loadFromDisk.
	 */
	private Map<String, PhotoEdit> unmatchedFiles;
	/**
	 * Known photos keyed by content MD5. The map is null until loadFromDisk runs and is dropped by
	 * release.
	 */
	private Map<String, PhotoEdit> savedEntries;

	private static PhotoStore instance = null;

	private PhotoStore()
	{
	}

	/**
	 * A null or empty name maps to null.jpg; any other name gets .jpg appended.
	 */
	public String toFileName(String name)
	{
		if(name != null && name.length() != 0)
			return name + ".jpg";
		else
			return "null.jpg";
	}

	public void markEdited()
	{
		flags |= flagEdited;
	}

	public void markDirty()
	{
		flags |= flagDirty;
	}

	public void markLoaded()
	{
		flags |= flagLoaded;
	}

	public boolean isEdited()
	{
		return (flags & flagEdited) > 0;
	}

	public boolean isLoaded()
	{
		return (flags & flagLoaded) > 0;
	}

	public static synchronized PhotoStore getInstance()
	{
		if(instance == null)
			instance = new PhotoStore();
		return instance;
	}

	public void setCallback(StartStopListener callback)
	{
		this.callback = callback;
	}

	@Override
	public void onFilesError(String error)
	{
		if(this.callback != null)
			this.callback.onStop();
	}

	/**
	 * Each listed MD5 maps to a pair whose key is the file name and whose value is passed to
	 * fetchUrlContent. A null or empty list ends the load at once without setting loaded.
	 */
	@Override
	public void onFilesLoaded(Map<String, KeyValue> paths)
	{
		if(paths == null || paths.size() == 0)
		{
			if(this.callback != null)
				this.callback.onStop();
			return;
		}
		else
		{
			if(unmatchedFiles == null)
				unmatchedFiles = new HashMap<String, PhotoEdit>();
			for(Map.Entry<String, KeyValue> entry : paths.entrySet())
			{
				String md5 = entry.getKey();
				String name = stripExtension(entry.getValue().getKey());
				if(unmatchedFiles.get(md5) != null)
				{
					PhotoEdit edit = unmatchedFiles.get(md5);
					// A disk file with the listed content but a different name is renamed to the
					// listed name before it is adopted.
					if(edit.getSavedPath().compareTo(name) != 0)
					{
						renameFile(edit, name);
					}
					savedEntries.put(md5, edit);
					unmatchedFiles.remove(md5);
				}
				else
				{
					KeyValue keyvalue = entry.getValue();
					loadingMap.put(md5, keyvalue);
					WebServiceClient.getInstance().fetchUrlContent((FileBytesListener) this, keyvalue.getValue(), md5, name);
				}
			}
			// Disk files whose hash is not in the list are deleted.
			if(!unmatchedFiles.isEmpty())
			{
				for(Map.Entry<String, PhotoEdit> mentry : unmatchedFiles.entrySet())
				{
					PhotoEdit pe = mentry.getValue();
					deleteUri(pe.getUri());
				}
				unmatchedFiles.clear();
				unmatchedFiles = null;
			}
			this.loaded = true;
			// If every file was already on disk, nothing is loading and onStop fires here.
			// Otherwise removeLoading fires it after the last download.
			if(this.loadingMap.isEmpty() && this.callback != null)
			{
				this.callback.onStop();
				return;
			}
		}
	}

	@Override
	public void onSuccess(byte[] data, String key, String name)
	{
		writeFile(data, key, name);

		removeLoading(key);
	}

	@Override
	public void onError(String response, String key)
	{
		this.loaded = false;
		removeLoading(key);
	}

	/**
	 * Moves a finished save into savedEntries under its MD5, as a fresh entry that carries no
	 * action.
	 */
	@Override
	public void onSaved(String id)
	{
		PhotoEdit edit = this.edits.get(id);
		if(edit != null)
		{
			PhotoEdit entry = new PhotoEdit();
			entry.setUri(edit.getUri());
			entry.setTitle(edit.getTitle());
			entry.setSavedPath(edit.getSavedPath());
			savedEntries.put(id, entry);
		}
		removeEdit(id);
	}

	/**
	 * Deletes the written file, since the save did not complete.
	 */
	@Override
	public void onSaveFailed(String msg, String id)
	{
		PhotoEdit edit = edits.get(id);
		if(edit != null)
		{
			deleteUri(edit.getUri());
		}
		removeEdit(id);
	}

	/**
	 * Renames the saved file to the name held in the pending edit.
	 */
	@Override
	public void onRenamed(String id)
	{
		PhotoEdit edit = edits.get(id);
		if(edit != null)
		{
			PhotoEdit entry = savedEntries.get(id);
			if(entry != null)
			{
				String tempName = edit.getSavedPath();
				renameFile(entry, tempName);
			}
		}
		removeEdit(id);
	}

	@Override
	public void onRemoved(String id)
	{
		PhotoEdit edit = edits.get(id);
		if(edit != null)
		{
			deleteUri(edit.getUri());
		}
		savedEntries.remove(id);
		removeEdit(id);
	}

	/**
	 * Replaces the original photo with its crop. It deletes the old file, moves the crop out of
	 * tmp to savedPath.jpg in the root, and keys the new entry by the crop's MD5.
	 */
	@Override
	public void onCropped(String id)
	{
		if(rootDir == null)
			return;

		PhotoEdit edit = edits.get(id);
		if(edit != null)
		{
			PhotoEdit entry = savedEntries.get(id);
			if(entry != null)
			{
				deleteUri(entry.getUri());
				savedEntries.remove(id);
				File oldFile = new File(edit.getTitle());
				File newFile = new File(rootDir, edit.getSavedPath() + ".jpg");
				oldFile.renameTo(newFile);
				PhotoEdit item = new PhotoEdit();
				item.setSavedPath(edit.getSavedPath());
				item.setTitle(newFile.getAbsolutePath());
				item.setUri(getUri(newFile));
				// The crop's own md5 (set by cropPhoto) is its new key.
				savedEntries.put(edit.getName(), item);
			}
		}
		removeEdit(id);
	}

	/**
	 * Drops the flags and the callback but keeps rootDir and the loaded entries.
	 */
	public void reset()
	{
		this.flags = 0;
		this.callback = null;
	}

	/**
	 * Forgets the folder and everything loaded; edits is left as it is.
	 */
	public void release()
	{
		this.rootDir = null;
		this.callback = null;
		this.loaded = false;
		this.loadingMap.clear();
		if(savedEntries != null)
		{
			this.savedEntries.clear();
			this.savedEntries = null;
		}
	}

	/**
	 * Each folder string gets its own subdirectory of the private myphotos directory, named by the
	 * MD5 hex of the string in UTF-8. If the private directory cannot be obtained, rootDir keeps
	 * its previous value.
	 */
	public void setRootFolder(String rootFolder)
	{
		try
		{
			ContextWrapper cw = new ContextWrapper(this.getContext());
			File temproot = cw.getDir("myphotos", Context.MODE_PRIVATE);
			if(temproot != null)
			{
				String hash = Md5Util.md5Hex(rootFolder.getBytes(Charset.forName("UTF-8")));
				rootDir = new File(temproot.getAbsolutePath() + File.separator + hash);
				if(rootDir != null && !rootDir.exists())
				{
					rootDir.mkdirs();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SK_UserMedia", "create media root directroy failed");
		}
	}

	/**
	 * Runs only when a callback is set, the loaded bit is on and the server list has not been
	 * applied. The disk is scanned only while savedEntries is null, and the in-flight map is
	 * cleared before onStart.
	 */
	public void ensureLoaded()
	{
		if(callback == null)
			return;

		if(flags > 0 && isLoaded() && !this.loaded)
		{
			if(savedEntries == null)
				loadFromDisk();
			if(!this.loaded)
			{
				this.loadingMap.clear();
				callback.onStart();
			}
		}
	}

	private Context getContext()
	{
		return KiddoCodeApplication.getAppContext();
	}

	/**
	 * Reads each regular file fully into memory and hashes it. The tmp subdirectory is skipped by
	 * isFile, and files that cannot be read are left out. savedEntries starts empty and is filled
	 * later by onFilesLoaded.
	 */
	private void loadFromDisk()
	{
		if(this.rootDir == null)
			return;
		savedEntries = new HashMap<String, PhotoEdit>();
		unmatchedFiles = new HashMap<String, PhotoEdit>();
		for(File file : rootDir.listFiles())
		{
			if(!file.isFile())
				continue;
			byte[] content = null;
			String md5 = null;
			try
			{
				content = new byte[(int)file.length()];
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(content, 0, content.length);
				buf.close();
				md5 = Md5Util.md5Hex(content);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(md5 != null)
			{
				PhotoEdit item = new PhotoEdit();
				item.setTitle(file.getAbsolutePath());
				item.setSavedPath(this.stripExtension(file.getName()));
				item.setUri(getUri(file));
				unmatchedFiles.put(md5, item);
			}
		}
	}

	/**
	 * Renames rootDir/<savedPath>.jpg to <name>.jpg and updates the entry only if the rename
	 * succeeds. Names that resolve outside the root are ignored.
	 */
	private void renameFile(PhotoEdit edit, String name)
	{
		if(rootDir == null)
			return;

		File newFile = new File(rootDir, name + ".jpg");
		if(!isInsideRoot(newFile))
			return;
		if(new File(rootDir, edit.getSavedPath() + ".jpg").renameTo(newFile))
		{
			edit.setSavedPath(name);
			edit.setTitle(newFile.getAbsolutePath());
			edit.setUri(getUri(newFile));
		}
	}

	/**
	 * Compares canonical paths, so a name such as ../x, which resolves beside the root, is
	 * rejected. The trailing separator also rejects a sibling directory whose name merely begins
	 * with the root's name. An IO failure counts as outside.
	 */
	private boolean isInsideRoot(File file)
	{
		try
		{
			String root = rootDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(root);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Cuts at the first .jpg anywhere in the name, so a.jpg.jpg becomes a and photo.jpgx becomes
	 * photo.
	 */
	private String stripExtension(String name)
	{
		int pos = name.indexOf(".jpg");
		if( -1 == pos)
			return name;
		return name.substring(0, pos);
	}

	/**
	 * onStop fires only when the last key is removed. With two downloads running, the first
	 * success leaves one entry and fires nothing.
	 */
	private void removeLoading(String key)
	{
		if(loadingMap != null)
		{
			loadingMap.remove(key);
			if(!loadingMap.isEmpty())
				return;
			else if(this.callback != null)
			{
				callback.onStop();
			}
		}
		else if(this.callback != null)
			callback.onStop();
	}

	/**
	 * Pending edits follow the same rule: onStop fires after the last edit callback.
	 */
	private void removeEdit(String key)
	{
		if(edits != null)
		{
			edits.remove(key);
			if(!edits.isEmpty())
				return;
			else if(this.callback != null)
			{
				callback.onStop();
			}
		}
		else if(this.callback != null)
			callback.onStop();
	}

	/**
	 * Queues the removal of a known photo as a REMOVE edit keyed by its MD5. Unknown keys are
	 * ignored.
	 */
	public void removeEntry(String key)
	{
		if(this.savedEntries != null && !this.savedEntries.isEmpty())
		{
			PhotoEdit pe = this.savedEntries.get(key);
			if(pe != null)
			{
				PhotoEdit entry = new PhotoEdit();
				entry.setUri(pe.getUri());
				entry.setTitle(pe.getTitle());
				entry.setSavedPath(pe.getSavedPath());
				entry.setAction(PhotoEdit.Action.REMOVE);
				edits.put(key, entry);
			}
		}
	}

	/**
	 * Returns false for unknown keys. If the photo already has a pending edit, only that edit's
	 * target name changes and its action stays. Otherwise a RENAME edit is added, with the current
	 * name as its path.
	 */
	public boolean renameEdit(String key, String name)
	{
		if(savedEntries == null || savedEntries.size() == 0)
			return false;

		if(savedEntries.get(key) == null)
			return false;

		PhotoEdit edit = edits.get(key);
		if(edit != null)
		{
			edit.setSavedPath(name);
		}
		else
		{
			PhotoEdit temp = new PhotoEdit();
			PhotoEdit pe = savedEntries.get(key);
			temp.setAction(PhotoEdit.Action.RENAME);
			temp.setSavedPath(name);
			temp.setPath(pe.getSavedPath());
			temp.setTitle(pe.getTitle());
			edits.put(key, temp);
		}
		return true;
	}

	/**
	 * Tries IMG0, IMG1 and so on and returns the first name no saved photo uses, so with IMG0 and
	 * IMG2 taken it returns IMG1. Names of pending saves are not checked.
	 */
	public String nextAvailableName()
	{
		String result;
		int currentPhotoNum = 0;

		while(true)
		{
			result = String.format("IMG" + currentPhotoNum);
			if(isNameFree(result))
				return result;

			currentPhotoNum++;
		}
	}

	private boolean isNameFree(String name)
	{
		if(savedEntries == null || savedEntries.isEmpty())
			return true;

		for (Map.Entry<String, PhotoEdit> entry : savedEntries.entrySet())
		{
			PhotoEdit e = entry.getValue();
			if(e.getSavedPath().compareTo(name) == 0)
				return false;
		}
		return true;
	}

	/**
	 * Inverts savedEntries into saved name to MD5. If two entries share a name, only one survives.
	 */
	public Map<String, String> mapPathsToIds()
	{
		Map<String, String> result = new HashMap<String, String>();
		for(Map.Entry<String, PhotoEdit> entry : savedEntries.entrySet())
		{
			String path = entry.getValue().getSavedPath();
			String id = entry.getKey();
			result.put(path, id);
		}
		return result;
	}

	public List<PhotoItem> listEntries()
	{
		List<PhotoItem> result = new ArrayList<PhotoItem>();
		if(!savedEntries.isEmpty())
		{
			for (Map.Entry<String, PhotoEdit> entry : savedEntries.entrySet())
			{
				PhotoEdit srcEntry = entry.getValue();
				PhotoItem item = new PhotoItem();
				item.setLabel(srcEntry.getSavedPath());
				item.setPath(entry.getKey());
				item.setUri(srcEntry.getUri());
				result.add(item);
			}

			// shorter names first, so IMG2 sorts before IMG10
			Collections.sort(result,
					new Comparator<PhotoItem>()
					{
						@Override
						public int compare(PhotoItem left, PhotoItem right)
						{
							String leftName = left.getLabel();
							String rightName = right.getLabel();

							int leftLen = leftName.length();
							int rightLen = rightName.length();
							// Labels of equal length fall back to plain string order, so IMG10
							// comes before IMG11.
							if(leftLen == rightLen)
							{
								return leftName.compareTo(rightName);
							}
							return leftLen - rightLen;
						}
					}
			);
		}
		return result;
	}

	public Bitmap loadBitmapById(String id)
	{
		if(savedEntries == null || savedEntries.size() == 0)
			return null;

		if(savedEntries.get(id) == null)
			return null;

		Uri uri = savedEntries.get(id).getUri();
		return loadBitmap(uri);
	}

	/**
	 * Uses ImageDecoder on API 28 and up and MediaStore below that. Returns null if decoding
	 * fails.
	 */
	public Bitmap loadBitmap(Uri uri)
	{
		Bitmap bitmap = null;
		try
		{
			if (Build.VERSION.SDK_INT >= 28)
			{
				ImageDecoder.Source source = ImageDecoder.createSource(getContext().getContentResolver(), uri);
				bitmap = ImageDecoder.decodeBitmap(source);
			} else
			{
				bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, then hashes the written file and queues a SAVE
	 * edit keyed by that hash. If hashing fails, the file stays and its URI is still returned, but
	 * no edit is queued.
	 */
	public Uri saveBitmap(Bitmap bitmap, String photoname)
	{
		if(rootDir == null)
			return null;

		File file = new File(rootDir, photoname + ".jpg");
		FileOutputStream out = null;
		boolean success = false;
		try
		{
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if(success)
		{
			try
			{
				byte[] bytes = FileUtils.readFileToByteArray(file);
				String md5 = Md5Util.md5Hex(bytes);
				PhotoEdit newEntry = new PhotoEdit();
				newEntry.setTitle(file.getAbsolutePath());
				newEntry.setSavedPath(photoname);
				newEntry.setUri(getUri(file));
				newEntry.setAction(PhotoEdit.Action.SAVE);
				edits.put(md5, newEntry);
			}
			catch(Exception ie)
			{
				Log.e("SK_UserMedia", ie.toString());
			}
			return getUri(file);
		}

		return null;
	}

	/**
	 * On API 24 and up returns a content URI through the PhotosSelectorProvider authority of this
	 * package, and a file URI below that. deleteUri accepts both kinds.
	 */
	public Uri getUri(File file)
	{
		if (Build.VERSION.SDK_INT >= 24)
		{
			return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".PhotosSelectorProvider", file);
		}
		else
		{
			return Uri.fromFile(file);
		}
	}

	/**
	 * Stores a downloaded photo under its listed name and MD5. It skips content that is already
	 * saved and names that resolve outside the root.
	 */
	public void writeFile(byte[] bytes, String md5, String photoname)
	{
		if(rootDir == null || savedEntries.get(md5) != null)
			return;

		File file = new File(rootDir, photoname + ".jpg");
		if(!isInsideRoot(file))
			return;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
			PhotoEdit newEntry = new PhotoEdit();
			newEntry.setTitle(file.getAbsolutePath());
			newEntry.setSavedPath(photoname);
			newEntry.setUri(getUri(file));
			savedEntries.put(md5, newEntry);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts only the MD5 of a saved photo. The cropped file is moved into rootDir/tmp and named
	 * by its own MD5. A CROP edit keyed by the original MD5 records that name, the target name and
	 * the temporary file until onCropped applies it.
	 */
	public Uri cropPhoto(File file, String md5, String filename)
	{
		if(rootDir == null)
			return null;

		if(file == null || md5 == null || md5.length() == 0 || savedEntries == null || savedEntries.size() == 0)
		{
			return null;
		}

		if(savedEntries.get(md5) == null)
		{
			return null;
		}

		try
		{
			File temproot = new File(rootDir.getAbsolutePath() + File.separator + "tmp");
			if(!temproot.exists())
			{
				temproot.mkdirs();
			}
			byte[] bytes = FileUtils.readFileToByteArray(file);
			String tempName = Md5Util.md5Hex(bytes);
			File tempFile = new File(temproot, tempName + ".jpg");
			file.renameTo(tempFile);

			PhotoEdit temp = edits.get(md5);
			if(temp == null)
			{
				PhotoEdit savedEntry = savedEntries.get(md5);
				temp = new PhotoEdit();
				temp.setAction(PhotoEdit.Action.CROP);
				temp.setPath(savedEntry.getSavedPath());
			}
			else
			{
				// A pending edit is reused as a crop, keeping its original path; a previous
				// temporary crop file is deleted.
				if(temp.getUri() != null)
					deleteUri(temp.getUri());
				temp.setAction(PhotoEdit.Action.CROP);
			}

			temp.setSavedPath(filename);
			temp.setName(tempName);
			temp.setTitle(tempFile.getAbsolutePath());
			temp.setUri(getUri(tempFile));

			edits.put(md5, temp);

			return temp.getUri();
		}
		catch (Exception e)
		{
			Log.e("SK_UserMedia", "error when cropping file");
			return null;
		}
	}

	/**
	 * Content URIs, and all URIs on API 24 and up, are deleted through the ContentResolver. Older
	 * file URIs delete the file at the URI's path if it exists.
	 */
	public void deleteUri(Uri uri)
	{
		String path = uri.toString();
		if (Build.VERSION.SDK_INT >= 24 || path.startsWith("content://"))
		{
			getContext().getContentResolver().delete(uri, null, null);
		}
		else
		{
			File fileToDelete = new File(uri.getPath());
			if (fileToDelete.exists())
			{
				fileToDelete.delete();
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, PhotoEdit> getEdits()
	{
		return edits;
	}
}
