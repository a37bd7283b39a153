package net.mitatia.andcad_lite;

import android.view.View;
import android.widget.TextView;

final class DirectoryClickListener implements View.OnClickListener {
	private FileDialog fd;
	
	DirectoryClickListener(FileDialog fileDialog) {
		fd = fileDialog;
	}
	
	@Override
	public final void onClick(View v) {
		TextView navNode = (TextView)v;
		if (navNode.getText().toString().compareToIgnoreCase("..") == 0) {
			// When the only "/" is the last char, as in "/" or "sdcard/", the parent is the root.
			if (fd.currentDirectory.indexOf("/") == fd.currentDirectory.length() - 1) {						
				fd.currentDirectory = "/";
			} else {
				// Java's split drops trailing empty strings, so "/mnt/sdcard/" gives ["", "mnt",
				// "sdcard"]. Rejoining the first two parts yields "/mnt/".
				String[] pathParts = fd.currentDirectory.split("/");
				fd.currentDirectory = "";
				int partCount = pathParts.length - 1;
				if (pathParts[pathParts.length - 1].length() == 0) --partCount;
				if (partCount > 0) {
					for (int i = 0; i < partCount; ++i) {
						fd.currentDirectory = fd.currentDirectory + pathParts[i] + "/";
					}
				} else fd.currentDirectory = "/";
			}
		} else fd.currentDirectory = fd.currentDirectory + navNode.getText().toString() + "/";
		fd.populateFileList();
	}
}
