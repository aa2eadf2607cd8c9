/*
 * Keeps two streams for a Blockly screen that outlive configuration changes: stateData carries the
 * blocks file loaded through WebServiceClient, and resultData carries progress, errors and results
 * from loading block stencils. requestGeneration starts a file load only when no matching state
 * exists, and WebServiceClient answers through the FileContentListener callbacks, which post a
 * ViewState. loadBlocks first copies web assets on a background task, then asks WebServiceClient
 * for the stencils, whose ProgressListener callbacks post Result values. initState and initResult
 * restore values saved as Parcelables.
 */
package com.galvoto.kiddocode.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.api.FileContentListener;
import com.galvoto.kiddocode.api.ProgressListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.BlockDefinition;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.ui.BaseMenuActivity;

import java.util.List;

public class BlocklyViewModel extends ViewModel implements FileContentListener,
		ProgressListener
{
	/**
	 * Created by requestGeneration or initState; the FileContentListener callbacks post into it,
	 * so it must exist before they run.
	 */
	private MutableLiveData<ViewState> stateData;
	private MutableLiveData<Result> resultData;
	private String lastTitle;

	public static class ViewState implements Parcelable
	{
		public String name;
		public String type;
		public String title;
		public String code;
		public boolean editable;
		public boolean expanded;
		/**
		 * Not written to the parcel, so it is lost when a ViewState is restored.
		 */
		public Object tag;

		public ViewState()
		{
		}

		/**
		 * Fields must be read in the order writeToParcel writes them; each flag is stored as one
		 * byte, 1 for true.
		 */
		public ViewState(Parcel in)
		{
			name = in.readString();
			type = in.readString();
			title = in.readString();
			code = in.readString();
			expanded = in.readByte() != 0;
			editable = in.readByte() != 0;
		}

		public static final Creator<ViewState> CREATOR = new Creator<ViewState>()
		{
			@Override
			public ViewState createFromParcel(Parcel in)
			{
				return new ViewState(in);
			}

			@Override
			public ViewState[] newArray(int size)
			{
				return new ViewState[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			parcel.writeString(name);
			parcel.writeString(type);
			parcel.writeString(title);
			parcel.writeString(code);
			parcel.writeByte((byte) (expanded ? 1 : 0));
			parcel.writeByte((byte) (editable ? 1 : 0));
		}

		/**
		 * Returns false whenever code, name, type or title is null, so an error state from
		 * onFileContentError never matches and the next request reloads.
		 */
		public boolean matches(String name, String type, String title,
							   boolean expanded, boolean editable)
		{
			return (this.code != null && this.name != null &&
					this.type != null && this.title != null &&
					this.name.equals(name) && this.type.equals(type) &&
					this.title.equals(title) &&
					this.expanded == expanded && this.editable == editable);
		}
	}

	public static class Result implements Parcelable
	{
		public String title;
		public String text;
		/**
		 * Holds an Integer from onProgress or a String from onError; it is not parceled, so a
		 * restored Result keeps only title and text.
		 */
		public Object value;

		public Result()
		{
		}

		public Result(Parcel in)
		{
			title = in.readString();
			text = in.readString();
		}

		public static final Creator<Result> CREATOR = new Creator<Result>()
		{
			@Override
			public Result createFromParcel(Parcel in)
			{
				return new Result(in);
			}

			@Override
			public Result[] newArray(int size)
			{
				return new Result[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			parcel.writeString(title);
			parcel.writeString(text);
		}
	}

	public LiveData<ViewState> requestGeneration(String name, String type,
												 String title, boolean expanded,
												 boolean editable, Object tag)
	{
		// Reloads when no stream exists yet or the current state differs from the request. While a
		// load is pending, getState returns null and the pending stream is reused.
		boolean load = (stateData == null);

		if (!load)
		{
			ViewState state = getState();
			if (state != null && !state.matches(name, type, title, expanded, editable))
				load = true;
		}
		if (load)
		{
			// A new stream replaces the old one, so observers of the earlier LiveData get no
			// further values.
			stateData = new MutableLiveData<ViewState>();
			WebServiceClient client = WebServiceClient.getInstance();
			client.loadBlocksFile(this, name, type, title, expanded, editable, tag);
		}
		return stateData;
	}

	/**
	 * Loads only once per ViewModel; later calls, and calls after initResult, return the existing
	 * stream without loading.
	 */
	public LiveData<Result> loadBlocks(List<BlockDefinition> stencils)
	{
		if (resultData == null)
		{
			resultData = new MutableLiveData<Result>();
			runLoadTask(stencils);
		}
		return resultData;
	}

	/**
	 * Null when no state exists yet or the last state came from an error.
	 */
	public String getCode()
	{
		String code = null;

		if (stateData != null)
		{
			ViewState state = stateData.getValue();
			if (state != null)
				code = state.code;
		}
		return code;
	}

	/**
	 * These callbacks need resultData already set by loadBlocks or initResult; postValue lets them
	 * run on any thread.
	 */
	@Override
	public void onProgress(int progress)
	{
		Result result = new Result();
		result.value = progress;
		resultData.postValue(result);
	}

	/**
	 * Restores only when nothing is held yet, unlike initState, which replaces any existing
	 * stream.
	 */
	public void initResult(Result result)
	{
		if (result != null && resultData == null)
		{
			resultData = new MutableLiveData<Result>();
			resultData.setValue(result);
		}
	}

	public void initState(ViewState state)
	{
		if (state != null)
		{
			stateData = new MutableLiveData<ViewState>();
			stateData.setValue(state);
		}
	}

	@Override
	public void onError(String message)
	{
		Result result = new Result();
		result.value = message;
		resultData.postValue(result);
	}

	@Override
	public void onResult(String code, String title)
	{
		Result result = new Result();
		result.title = code;
		result.text = title;
		resultData.postValue(result);
	}

	@Override
	public void onFileContentLoaded(String twStorageId,
                                    String twLink,
                                    String title,
                                    String content,
                                    boolean isWatchData,
                                    boolean editable,
                                    Object tag
    )
	{
		// lastTitle is updated only when the tag is an ItemFlags with enabled set.
		if (tag instanceof BaseMenuActivity.ItemFlags &&
				((BaseMenuActivity.ItemFlags) tag).enabled)
			lastTitle = title;

		ViewState state = new ViewState();
		state.code = content;
		state.name = twStorageId;
		state.title = title;
		state.type = twLink;
		state.expanded = isWatchData;
		state.editable = editable;
		// postValue hands the state to observers on the main thread, after this callback has
		// returned.
		stateData.postValue(state);
	}

	public Result getResult()
	{
		Result result = null;

		if (resultData != null)
			result = resultData.getValue();
		return result;
	}

	public void setLastTitle(String title)
	{
		this.lastTitle = title;
	}

	/**
	 * An error state carries the message in title and leaves code null, which getCode and matches
	 * rely on.
	 */
	@Override
	public void onFileContentError(String message, String tag)
	{
		ViewState state = new ViewState();
		state.tag = tag;
		state.title = message;
		stateData.postValue(state);
	}

	private void runLoadTask(List<BlockDefinition> stencils)
	{
		LoadBlocksTask task = new LoadBlocksTask();
		task.execute(stencils);
	}

	public ViewState getState()
	{
		ViewState state = null;

		if (stateData != null)
			state = stateData.getValue();
		return state;
	}

	public String getLastTitle()
	{
		return lastTitle;
	}

	/**
	 * Copies web assets before the stencils are loaded, keeping that file work off the main
	 * thread.
	 */
	class LoadBlocksTask extends AsyncTask<List<BlockDefinition>,
			Void, List<BlockDefinition>>
	{
		@Override
		protected List<BlockDefinition> doInBackground(
				List<BlockDefinition>... lists)
		{
			FileManager fileManager = FileManager.getInstance();
			Context context = KiddoCodeApplication.getAppContext();
			AssetManager am = context.getAssets();
			fileManager.copyWebAssets(am);
			return lists[0];
		}

		@Override
		protected void onPostExecute(List<BlockDefinition> stencils)
		{
			super.onPostExecute(stencils);
			WebServiceClient client = WebServiceClient.getInstance();
			// Runs on the main thread once the copy finishes, with this ViewModel receiving the
			// progress and result callbacks.
			client.loadStencils(BlocklyViewModel.this, stencils);
		}
	}
}
