/*
 * Runs a list of saved task settings as a chain. Each task's class is found by its type under the
 * tasks package, then started and waited on through the shared threads list. Its newItems feed the
 * next task, and the final list is left in info under newItems. A tracker whose status is
 * cancelled stops the waiting with an exception.
 */
package CrushTask;

import com.crushftp.client.Common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * The task plug-in's start: loads saved jobs and runs their tasks in order, each task's output
 * items being the next one's input.
 */
public class Start {

	public static void checkStatus(Properties tracker, Task task) throws Exception {
		if (tracker != null && "cancelled".equals(tracker.getProperty("status")))
			throw new Exception("Job cancelled.");
	}

	public static Properties loadJob(String name) throws Exception {
		// The path is the crushftp.prefs property joined directly to jobs/<name>.XML, so that
		// property must end with a separator.
		try (InputStream in = new FileInputStream(System.getProperty("crushftp.prefs") + "jobs/" + name + ".XML")) {
			return (Properties) Common.readXMLObject(in);
		}
	}

	public void doTasks(Vector connections, Vector tasks, Properties tracker, Vector items, Properties info, Vector threads, Date d, boolean wait, Vector pending_connections, int sleep, Object pools, boolean run) throws Exception {
		if (run) {
			Vector current = items;
			for (int x = 0; x < tasks.size(); x++) {
				Properties settings = (Properties) tasks.elementAt(x);
				Task task = (Task) Class.forName("tasks." + settings.getProperty("type")).getConstructor(Properties.class, Vector.class, Properties.class, Vector.class).newInstance(settings, current, info, threads);
				task.tracker = tracker;
				task.d = d;
				task.parentObj = this;
				task.pools = pools;
				task.go();
				waitFor(threads, tracker, sleep);
				current = task.newItems;
				// The error is checked after newItems is taken, so on an error info gets both
				// errors and the failing task's newItems, and the later tasks do not run.
				if (task.error != null) {
					info.put("errors", "" + task.error);
					break;
				}
			}
			info.put("newItems", current);
		}
		if (wait)
			waitFor(threads, tracker, sleep);
	}

	private static void waitFor(Vector threads, Properties tracker, int sleep) throws Exception {
		for (int x = 0; x < threads.size(); x++) {
			Thread t = (Thread) threads.elementAt(x);
			while (t.isAlive()) {
				checkStatus(tracker, null);
				// With sleep 0, join waits until the thread ends, so a cancellation is seen only
				// after that.
				t.join(sleep);
			}
		}
	}
}
