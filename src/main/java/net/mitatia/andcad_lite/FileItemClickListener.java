/*
 * Handles a click on a file entry in FileDialog according to its layout. In the save layout it
 * records the location, sets pendingFilePath to the clicked file and asks whether to overwrite,
 * leaving the answer to the dialog's overwriteListener. In the open layout it records the location
 * for modes 0, 1 and 4, then returns the path at once and closes. Clicks in other layouts are
 * ignored.
 */
package net.mitatia.andcad_lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

final class FileItemClickListener implements View.OnClickListener {
	private FileDialog fileDialog;
	
	FileItemClickListener(FileDialog fileDialog) {
		this.fileDialog = fileDialog;
	}

	@Override
	public final void onClick(View v) {
		if (fileDialog.layoutId == R.layout.menu_save) {
			Prefs.setLastFileLocation(v.getContext(), fileDialog.currentDirectory);
			String newName = ((TextView)v).getText().toString();
			// Set before the prompt appears, because the answer arrives later through
			// overwriteListener.
			fileDialog.pendingFilePath = fileDialog.currentDirectory + newName;
			AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
			dialog.setIcon(fileDialog.getResources().getDrawable(R.drawable.question));
			dialog.setTitle(fileDialog.getResources().getString(R.string.OVERWRITE_TITLE));
			dialog.setMessage(newName + " " + fileDialog.getResources().getString(R.string.OVERWRITE_MESSAGE));
			dialog.setNegativeButton(fileDialog.getResources().getString(R.string.NO), fileDialog.overwriteListener);
			dialog.setPositiveButton(fileDialog.getResources().getString(R.string.YES), fileDialog.overwriteListener);
			dialog.create().show();
		} else if (fileDialog.layoutId == R.layout.menu_open) {
			// Modes 0 and 1 update the last file location and mode 4 updates
			// LAST_IMAGE_LOCATION; other modes store no location.
			if (fileDialog.mode == 1 || fileDialog.mode == 0)
				Prefs.setLastFileLocation(v.getContext(), fileDialog.currentDirectory);
			else if (fileDialog.mode == 4)
			{
				Context c = v.getContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
				SharedPreferences.Editor editor = settings.edit();
				// Writes the image folder straight to the default preferences, not through Prefs
				// as modes 0 and 1 do.
				editor.putString("LAST_IMAGE_LOCATION", fileDialog.currentDirectory);
				editor.commit();
			}
			fileDialog.pendingFilePath = fileDialog.currentDirectory + ((TextView)v).getText().toString();
			Intent data = new Intent();
			data.putExtra("FILENAME", fileDialog.pendingFilePath);
			// The result code is the mode, so the caller can tell which kind of file was
			// picked.
			fileDialog.setResult(fileDialog.mode, data);
			fileDialog.finish();
		}
	}
}
