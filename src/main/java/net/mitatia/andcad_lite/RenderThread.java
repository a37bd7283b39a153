package net.mitatia.andcad_lite;

import android.graphics.Canvas;
import android.os.SystemClock;

/**
 * Draws frames in a loop until running is cleared. A Thread can be started only once, so
 * startRendering cannot be repeated on the same instance.
 */
final class RenderThread extends Thread {
	private Game game;

	public boolean started;
	public volatile boolean running;

	/**
	 * Constructor
	 *
	 * @param game
	 *            Game engine instance
	 */
	public RenderThread(final Game game) {
		this.game = game;
		this.running = false;
	}

	/**
	 * Starts the thread
	 */
	public final void startRendering() {
		started = true;
		running = true;
		start();
	}

	/**
	 * Tells the thread to stop
	 */
	public final void stopRendering() {
		started = false;
		running = false;
		// The loop ends the next time it checks running.
		interrupt();
	}

	/**
	 * Endless method. Once started this method will render the game until the thread is interrupted.
	 */
	@Override
	public final void run() {
		Canvas canvas;
		long nextTick = SystemClock.uptimeMillis();

		while (running) {

			canvas = null;
			try {
				canvas = game.surfaceHolder.lockCanvas(null);
				synchronized (game.surfaceHolder) {
					int framesToSkip = 0;
					// Moves the 40 ms tick nextTick past the current time, at most five ticks per frame;
					// 130 ms behind takes four steps.
					while (SystemClock.uptimeMillis() > nextTick && framesToSkip < 5) {
						framesToSkip++;
						nextTick += 40L;
					}
					game.drawScene(canvas);
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null) {
					// Posting releases the canvas lock; it is skipped only when lockCanvas
					// returned null.
					game.surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
