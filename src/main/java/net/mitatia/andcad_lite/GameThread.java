package net.mitatia.andcad_lite;

import android.graphics.Canvas;
import android.os.SystemClock;

/* This class is responsible for drawing to the screen in a separate thread. 
 */
class GameThread extends Thread {
	private static final int UPDATES_PER_SECOND = 25;		// logic frames per second
    /**
     * Milliseconds per logic update: 1000 / 25 = 40.
     */
    public static final int MILLIS_PER_UPDATE = 1000 / UPDATES_PER_SECOND;
    private static final int MAX_SKIPS = 5;					// maximum number of frames to skip
    
    private Game game;
    public volatile boolean isRunning;
    public boolean isStarted;
    
	public GameThread(Game game) {
	    this.game = game;
	    this.isRunning = false;
	}
	
	public void startThread() {
		this.isStarted = true;
		this.isRunning = true;
		start();
	}
	
	public void pauseThread() {
		this.isRunning = false;
	}
	
	public void resumeThread() {
		this.isRunning = true;
		// A Thread starts only once, so the loop runs again on a new thread and this call
		// returns at once.
		new Thread(this).start();
	}
	
	public void stopThread() {
		// set flags asking thread to quit
		this.isStarted = false;
		this.isRunning = false;
		interrupt();
	}

	@Override
	public void run() {
		long now;
		long nextTick = SystemClock.uptimeMillis();
		int skips;
		
		while (isRunning) {
			Canvas c = null;
			try {
			    // run surface holder loop
				c = game.surfaceHolder.lockCanvas(null);
				// Updates and drawing happen under the holder lock, so nothing else holding it
				// sees a half-updated frame.
				synchronized (game.surfaceHolder) {
					skips = 0;	// current skipped frames
					now = SystemClock.uptimeMillis();
					// Catches up on missed logic ticks, but draws at least once every MAX_SKIPS
					// updates even when far behind.
					while ((now > nextTick) && (skips < MAX_SKIPS)) {
						game.updateGame();
						nextTick += MILLIS_PER_UPDATE;			// update nextTick
						skips++;
						now = SystemClock.uptimeMillis();	// get a new time
					}
					now = SystemClock.uptimeMillis() + MILLIS_PER_UPDATE;
					// Once the loop has caught up, nextTick is at or just past the current time,
					// so the result is normally at most 1. For example, nextTick 30 ms ahead gives
					// (40 - 30) / 40 = 0.25.
					float interpolation = ((float)(now - nextTick)) / ((float)MILLIS_PER_UPDATE);
					game.onDraw(c, interpolation);
				}
			} finally {
				// kill canvas
				if (c != null) game.surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
}
