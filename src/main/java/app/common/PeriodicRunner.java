/*
 * Runs every registered task on the handler's thread, then reposts itself after intervalMs, and
 * keeps doing so until stop() is called.
 */
package app.common;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class PeriodicRunner implements Runnable {
	private final int intervalMs;
	private boolean running = false;
	private boolean active = false;
	List<Runnable> tasks = new LinkedList<>();
	Handler handler;
	
	public PeriodicRunner(int intervalMs) {
		this.intervalMs = intervalMs;
		// The Handler binds to the looper of the thread that builds this runner, so the tasks run
		// on that thread.
		this.handler = new Handler();
	}
	
	public void addTask(Runnable task) {
		synchronized ( this.tasks ) {
			this.tasks.add(task);
		}
	}
	
	public void start() {
		active = true;
		// Clearing pending posts first keeps repeated start() calls from scheduling two chains.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	public void stop() {
		active = false;
		handler.removeCallbacks(this);
		running = false;
	}
	
	@Override
	public void run() {
		if (active) {
			running = true;
			synchronized (this.tasks) {
				for (Runnable task : this.tasks) {
					task.run();
				}
			}
			handler.postDelayed(this,  intervalMs);
		} else {
			running = false;
		}
	}
}
