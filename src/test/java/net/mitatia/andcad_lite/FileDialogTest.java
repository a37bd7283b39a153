/*
 * Drives FileDialog the way GameActivity opens it: LAYOUT_ID picks the open or save layout, and
 * LAYOUT_VERSION picks which file kinds are listed and, in every case here, comes back as the
 * result code. Setup builds a plans folder of mixed files with a subfolder and makes it the
 * remembered location. The tests read the list through each row's label, tap rows and buttons,
 * then check the returned FILENAME and what Prefs remembers afterwards.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
	private Context context;

	@Before
	public void makeFiles() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// plans/ holds two files that version 0 lists, a .txt that no version here lists, a .dxf
		// for version 1, and the folder old with one more drawing.
		File plans = new File(Environment.getExternalStorageDirectory(), "plans");
		new File(plans, "old").mkdirs();
		for (String name : new String[] { "b.td2", "A.acd", "notes.txt", "deck.dxf" })
			new File(plans, name).createNewFile();
		new File(plans, "old/c.td2").createNewFile();
		// Drawing dialogs open here.
		Prefs.setLastFileLocation(context, "plans/");
	}

	/** Starts FileDialog the way GameActivity.openFileDialog does. */
	private FileDialog start(int layoutId, int version, String currentFile) {
		Intent i = new Intent(context, FileDialog.class);
		i.putExtra("FILENAME", currentFile);
		i.putExtra("LAYOUT_ID", layoutId);
		i.putExtra("LAYOUT_VERSION", version);
		return Robolectric.buildActivity(FileDialog.class, i).setup().get();
	}

	/**
	 * Each file row is a ViewGroup whose second child is the name label; other children of the
	 * table are passed over.
	 */
	private static List<TextView> rows(FileDialog fd) {
		List<TextView> labels = new ArrayList<TextView>();
		ViewGroup table = (LinearLayout) fd.findViewById(R.id.tblFiles);
		for (int r = 0; r < table.getChildCount(); r++) {
			View row = table.getChildAt(r);
			if (row instanceof ViewGroup)
				labels.add((TextView) ((ViewGroup) row).getChildAt(1));
		}
		return labels;
	}

	/**
	 * Fails the test when no row shows exactly that name.
	 */
	private static TextView row(FileDialog fd, String name) {
		for (TextView t : rows(fd))
			if (t.getText().toString().equals(name))
				return t;
		throw new AssertionError("no row " + name);
	}

	private static String names(FileDialog fd) {
		StringBuilder sb = new StringBuilder();
		for (TextView t : rows(fd))
			sb.append(t.getText()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void openListsFoldersThenMatchingFilesNavigatesAndReturnsTheTappedFile() {
		FileDialog fd = start(R.layout.menu_open, 0, null);
		// ".." first, then folders, then matching files; notes.txt and deck.dxf are left out for
		// version 0.
		assertEquals(".. old A.acd b.td2", names(fd));
		row(fd, "old").performClick();
		// Entering a folder appends it with a trailing slash.
		assertEquals("plans/old/", ((TextView) fd.findViewById(R.id.txtDirectory)).getText().toString());
		row(fd, "..").performClick();
		assertEquals(".. old A.acd b.td2", names(fd));
		row(fd, "old").performClick();
		row(fd, "c.td2").performClick();
		// Result code 0 is the version the dialog was opened with.
		assertEquals(0, shadowOf(fd).getResultCode());
		assertEquals("plans/old/c.td2", shadowOf(fd).getResultIntent().getStringExtra("FILENAME"));
		assertTrue(fd.isFinishing());
		// Opening a file remembers its folder, so plans/ is put back before the next dialog
		// starts.
		assertEquals("plans/old/", Prefs.getLastFileLocation(context));
		Prefs.setLastFileLocation(context, "plans/");

		FileDialog dxf = start(R.layout.menu_open, 1, null);
		assertEquals(".. old deck.dxf", names(dxf));
	}

	@Test
	public void openListsOnlyFilesWhoseWholeExtensionIsInTheFilter() throws Exception {
		File odd = new File(Environment.getExternalStorageDirectory(), "odd");
		odd.mkdirs();
		for (String name : new String[] { "acd", "c", "dot.", "e.td2", "f.ACD", "g.td" })
			new File(odd, name).createNewFile();
		Prefs.setLastFileLocation(context, "odd/");
		// acd and c have no dot, dot. has an empty extension and g.td is only the start of td2, so
		// just e.td2 and f.ACD pass: the whole extension must match, in any case.
		assertEquals(".. e.td2 f.ACD", names(start(R.layout.menu_open, 0, null)));
	}

	@Test
	public void saveAddsTheExtensionAndAsksBeforeOverwriting() {
		FileDialog fd = start(R.layout.menu_save, 2, "plans/b.td2");
		EditText name = (EditText) fd.findViewById(R.id.txtFilename);
		// The save form shows the current file's name without its folder or extension.
		assertEquals("b", name.getText().toString());
		fd.findViewById(R.id.btnSave).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// b.td2 already exists, so Save asks first; the negative button leaves the form open, and
		// idling the main looper lets the dialog's click finish before the check.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fd.isFinishing());
		name.setText("new");
		// No new.td2 exists, so Save returns at once, with the folder prefixed and .td2 added.
		fd.findViewById(R.id.btnSave).performClick();
		assertEquals(2, shadowOf(fd).getResultCode());
		assertEquals("plans/new.td2", shadowOf(fd).getResultIntent().getStringExtra("FILENAME"));

		FileDialog export = start(R.layout.menu_save, 3, "plans/b.td2");
		// Tapping an existing file in the save form picks it as the target, which also asks before
		// overwriting; the positive button accepts.
		row(export, "deck.dxf").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, shadowOf(export).getResultCode());
		assertEquals("plans/deck.dxf", shadowOf(export).getResultIntent().getStringExtra("FILENAME"));
	}

	@Test
	public void imagesRememberTheirOwnFolder() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pics").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pics/site.jpg").createNewFile();
		// Version 4 starts in DCIM/Camera when no image folder is remembered, which is why pics is
		// listed at once.
		FileDialog fd = start(R.layout.menu_open, 4, null);
		row(fd, "pics").performClick();
		row(fd, "site.jpg").performClick();
		assertEquals(4, shadowOf(fd).getResultCode());
		// The image folder goes under its own key, leaving the drawing location at plans/, and the
		// next image dialog reopens there.
		assertEquals("DCIM/Camera/pics/", PreferenceManager.getDefaultSharedPreferences(context).getString("LAST_IMAGE_LOCATION", null));
		assertEquals("plans/", Prefs.getLastFileLocation(context));
		assertEquals("DCIM/Camera/pics/", start(R.layout.menu_open, 4, null).currentDirectory);
	}
}
