/*
 * On the positive button, stores the current directory, returns pendingFilePath under "FILENAME"
 * with the mode as result code, and closes FileDialog; other buttons do nothing.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.Intent;

final class FileDialogOkListener implements DialogInterface.OnClickListener {
	private FileDialog fileDialog;
	
	FileDialogOkListener(FileDialog fileDialog) {
		this.fileDialog = fileDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Prefs.setLastFileLocation(fileDialog.getBaseContext(), fileDialog.currentDirectory);
			Intent data = new Intent();
			data.putExtra("FILENAME", fileDialog.pendingFilePath);
			fileDialog.setResult(fileDialog.mode, data);
			fileDialog.finish();
		}
	}
}
