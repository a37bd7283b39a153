/*
 * Moves the file dialog's current directory on each click of a navigation entry, then repopulates
 * the list. ".." drops the last segment and ends at "/"; any other entry appends its text plus
 * "/".
 */
package net.mitatia.andcad_lite;

import android.view.View;
import android.widget.TextView;

final class DirectoryClickListener implements View.OnClickListener {
	private FileDialog fileDialog;
	
	DirectoryClickListener(FileDialog fileDialog) {
		this.fileDialog = fileDialog;
	}
	
	@Override
	public final void onClick(View v) {
		TextView navNode = (TextView)v;
		if (navNode.getText().toString().compareToIgnoreCase("..") == 0) {
			if (fileDialog.currentDirectory.indexOf("/") == fileDialog.currentDirectory.length() - 1) {						
				fileDialog.currentDirectory = "/";
			} else {
				String[] pathParts = fileDialog.currentDirectory.split("/");
				fileDialog.currentDirectory = "";
				int partCount = pathParts.length - 1;
				if (pathParts[pathParts.length - 1].length() == 0) --partCount;
				if (partCount > 0) {
					// Rebuilds the path from every part but the last: "/sdcard/dir/" splits into
					// "", "sdcard" and "dir", so partCount is 2 and the result is "/sdcard/".
					for (int i = 0; i < partCount; ++i) {
						fileDialog.currentDirectory = fileDialog.currentDirectory + pathParts[i] + "/";
					}
				} else fileDialog.currentDirectory = "/";
			}
		} else fileDialog.currentDirectory = fileDialog.currentDirectory + navNode.getText().toString() + "/";
		fileDialog.populateFileList();
	}
}
