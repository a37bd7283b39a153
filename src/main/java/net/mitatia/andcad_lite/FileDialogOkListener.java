package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.Intent;

final class FileDialogOkListener implements DialogInterface.OnClickListener {
	private FileDialog fd;
	
	FileDialogOkListener(FileDialog fileDialog) {
		fd = fileDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the positive button confirms the overwrite; any other button leaves the file dialog
		// open so another name can be chosen.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Prefs.setLastFileLocation(fd.getBaseContext(), fd.currentDirectory);
			Intent data = new Intent();
			data.putExtra("FILENAME", fd.pendingFilePath);
			fd.setResult(fd.version, data);
			fd.finish();
		}
	}
}
