package app.common;

import android.os.AsyncTask;

public class AsyncTaskUtils {
	/**
	 * Executes the task on the shared thread pool executor instead of the serial one.
	 */
	public static <Params,Progress,Result> void executeOnThreadPool(AsyncTask<Params,Progress,Result> task, Params... params) {
		// Tasks may overlap, so they must not depend on each other's order.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
