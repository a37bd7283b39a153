/*
 * Handles the answer to a layer hide dialog. On the positive button it stores 99 under the
 * selected layer's LAYER_ACTION key in the manager's editor, commits it, then hides that layer's
 * table row.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableRow;

final class LayerHideListener implements DialogInterface.OnClickListener {
	private LayerManager managerActivity;
	
	LayerHideListener(LayerManager layerActivity) {
		managerActivity = layerActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int choice) {
		// Any other button leaves both the stored value and the row untouched.
		if (choice == DialogInterface.BUTTON_POSITIVE) {
			managerActivity.editor.putInt("LAYER_ACTION" + managerActivity.selectedLayer, 99);
			managerActivity.editor.commit();
			((TableRow) managerActivity.layerRows.get(managerActivity.selectedLayer)).setVisibility(View.GONE);
		}
	}
}
