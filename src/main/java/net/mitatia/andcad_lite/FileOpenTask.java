package net.mitatia.andcad_lite;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Runnable used to pass to the ProgressDialog's handler in order to execute
 * the file open operation in a different thread
 *
 */
final class FileOpenTask implements Runnable {
	
	private final String fileName;
	final Game game;
	
	FileOpenTask(Game gameRef, final String fileName){
		game = gameRef;
		this.fileName = fileName;
	}

	public final void run() {
		long startTime, waitUntil;
		startTime = System.currentTimeMillis();
		
		if(fileName.endsWith(".acd")){
			//.acd files are read from the root of external storage.
			FileReader fr = null;
			try{
				File storage = Environment.getExternalStorageDirectory();
				if(storage.canRead()){
					File file = new File(storage, fileName);
					fr = new FileReader(file);
					char[] buffer = new char[(int)file.length()];
					int n = 0, r;
					while(n < buffer.length && (r = fr.read(buffer, n, buffer.length - n)) > 0) n += r;
					String str = new String(buffer, 0, n);
					int start = str.indexOf("[START HEADER]");
					int end = str.indexOf("[END HEADER]");
					if(start >= 0 && end >= 0) {
						Game.loadViewHeader(game, str.substring(start, end));
					}
					start = str.indexOf("[START LAYERS]");
					end = str.indexOf("[END LAYERS]");
					if(start >= 0 && end >= 0) {
						game.layers = new LayerTable(str.substring(start, end));
					}
					start = str.indexOf("[START ELEMENTS]");
					end = str.indexOf("[END ELEMENTS]");
					if(start >= 0 && end >= 0) {
						game.drawing = new ShapeDocument(str.substring(start, end));
					}
					fr.close();
					game.currentFile = fileName;
					game.history.saved = true;
					
					waitUntil = startTime + 1000;
					while(System.currentTimeMillis() < waitUntil){
						//busy-wait until a second has passed since the start
					}
					//reset status bar (anything that doesn't result in an error)
					game.showMessage(game.context.getString(R.string.SB_OPEN_SUCCESS));
				}
				else{
					game.showMessage(game.context.getString(R.string.SB_OPEN_ERROR));
				}
			}
			catch (IOException e){
				game.showMessage(game.context.getString(R.string.SB_OPEN_ERROR));
			}
			catch (Exception e){
				game.showMessage(game.context.getString(R.string.SB_OPEN_ERROR));
			}
			finally{
				if(fr != null){
					try{
						fr.close();
					}
					catch (IOException e){
					}
				}
			}
		}
		else if(fileName.endsWith(".td2")){
			game.layers = new LayerTable(false);
			game.drawing = new ShapeDocument();
			float[] viewCoordinates = new float[4];
			viewCoordinates[3] = 1;	//must be initialized if we want to
									//preserve the scaling
			String[] imageFile = {"--NONE--"};
			boolean result = DxfFile.loadDrawing(fileName, game.layers, game.drawing, 
												 viewCoordinates, imageFile);
			if(result){
				game.origin.x = (int)viewCoordinates[0];
				game.origin.y = (int)viewCoordinates[1];
				game.scale = viewCoordinates[2];
				game.viewport = new Rect(game.origin.x, game.origin.y, 
						(int)((game.viewWidth + game.origin.x)/game.scale), 
						(int)((game.viewHeight + game.origin.y)/game.scale));
				//used again when exporting
				game.unitScale = viewCoordinates[3];
				
				if(imageFile[0].compareToIgnoreCase("--NONE--") != 0){
					game.imagePath = imageFile[0];
					game.image = DxfFile.loadBitmap(game.imagePath);
					if(game.image == null){
						game.imagePath = null;
					}
				}
				
				game.history.saved = true;
				
				waitUntil = startTime + 1000;
				while(System.currentTimeMillis() < waitUntil){
					//busy-wait until a second has passed since the start
				}
				//reset status bar (anything that doesn't result in an error)
				game.showMessage(game.context.getString(R.string.SB_OPEN_SUCCESS));
			}
			else{
				game.layers = new LayerTable();
				game.drawing = new ShapeDocument();
				game.showMessage(game.context.getString(R.string.SB_OPEN_ERROR));
			}
		}
				
		//keep the current color on file opening
		game.prefsEditor.putInt("CURRENT_COLOR", game.layers.current);
		game.prefsEditor.commit();
		//update the UI
		((Activity) game.context).runOnUiThread(new ViewRefreshTask(this));
		game.progressDialog.dismiss();
		game.mode = 1;
		game.ready = true;
	}
}
