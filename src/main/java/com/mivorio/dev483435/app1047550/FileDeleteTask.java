package com.mivorio.dev483435.app1047550;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths) deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) { callback.onResult(deleted); }
}
