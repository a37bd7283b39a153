package net.mitatia.andcad_lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

final class FileItemClickListener implements View.OnClickListener {
	private FileDialog fd;
	
	FileItemClickListener(FileDialog fileDialog) {
		fd = fileDialog;
	}

	@Override
	public final void onClick(View v) {
		// Clicking an existing file while saving asks to overwrite; pendingFilePath holds the path
		// for overwriteListener.
		if (fd.layoutId == R.layout.menu_save) {
			Prefs.setLastFileLocation(v.getContext(), fd.currentDirectory);
			String newName = ((TextView)v).getText().toString();
			// The name is appended directly, so currentDirectory is expected to end with "/".
			fd.pendingFilePath = fd.currentDirectory + newName;
			AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
			dialog.setIcon(fd.getResources().getDrawable(R.drawable.question));
			dialog.setTitle(fd.getResources().getString(R.string.OVERWRITE_TITLE));
			dialog.setMessage(newName + " " + fd.getResources().getString(R.string.OVERWRITE_MESSAGE));
			dialog.setNegativeButton(fd.getResources().getString(R.string.NO), fd.overwriteListener);
			dialog.setPositiveButton(fd.getResources().getString(R.string.YES), fd.overwriteListener);
			dialog.create().show();
		} else if (fd.layoutId == R.layout.menu_open) {
			// Versions 0 and 1 update the last file location and version 4 updates
			// LAST_IMAGE_LOCATION; other versions store no location.
			if (fd.version == 1 || fd.version == 0)
				Prefs.setLastFileLocation(v.getContext(), fd.currentDirectory);
			else if (fd.version == 4)
			{
				Context c = v.getContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("LAST_IMAGE_LOCATION", fd.currentDirectory);
				editor.commit();
			}
			fd.pendingFilePath = fd.currentDirectory + ((TextView)v).getText().toString();
			Intent data = new Intent();
			data.putExtra("FILENAME", fd.pendingFilePath);
			// The result code is the version, so the caller can tell which kind of file was
			// picked.
			fd.setResult(fd.version, data);
			fd.finish();
		}
	}
}
