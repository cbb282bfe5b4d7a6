package mmae.ui;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Simple fullscreen canvas that calls tick() in a
 * separate background thread.
 */
public class TickCanvas extends FullCanvas implements Runnable {

	/**
	 * Stays null until start() runs; each start() call makes a new thread, and earlier ones keep
	 * running while stopped is false.
	 */
	private Thread thread;
	public int interval = 1000; //milliseconds
	boolean stopped = true;
	
	public void paint(Graphics g) {}
		
	public void tick() {}	
	
	public void run() {
		long start;
		while (!stopped) {
			start = System.currentTimeMillis();			
			tick();
			// Wait for the next tick
			while ((System.currentTimeMillis() - start) < interval)
				Thread.yield();	
			// Checked again after the wait so a stop set during the interval ends the loop without
			// one more tick.
			if (stopped) return;
		}	
	}
	
	/**
	 * Start the canvas thread.
	 * @param interval Milliseconds between ticks
	 */
	public void start(int interval) {
		this.interval = interval;
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

}
