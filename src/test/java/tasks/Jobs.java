/*
 * Test helpers that build task settings and jobs, turn files into stat items, run a job through
 * Start.doTasks, and read back its new items and log lines from the job info.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.FileClient;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/** Builds task settings and runs them as a job through Start, the way LinkTask and the runner do. */
public class Jobs {

	/**
	 * type and name are both set to the type first, so a later "name" pair overrides the name.
	 */
	public static Properties task(String type, String... keysAndValues) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("name", type);
		for (int x = 0; x < keysAndValues.length; x += 2)
			p.put(keysAndValues[x], keysAndValues[x + 1]);
		return p;
	}

	public static Properties job(Properties... tasks) {
		Properties job = new Properties();
		job.put("scheduleName", "test");
		// An empty connections vector is stored so run can pass it to doTasks.
		job.put("connections", new Vector());
		Vector v = new Vector();
		for (Properties t : tasks)
			v.addElement(t);
		job.put("tasks", v);
		return job;
	}

	/** Runs the job on the items; the job's info comes back with its "tracker" added. */
	public static Properties run(Properties job, Vector items, Properties info) throws Exception {
		Properties tracker = new Properties();
		Vector threads = new Vector();
		Start start = new Start();
		// doTasks is called twice with the same tracker, items, info and threads; the eighth and
		// twelfth arguments swap their values between the calls.
		start.doTasks((Vector) job.get("connections"), (Vector) job.get("tasks"), tracker, items, info, threads, new Date(), false, new Vector(), 50, null, true);
		start.doTasks((Vector) job.get("connections"), (Vector) job.get("tasks"), tracker, items, info, threads, new Date(), true, new Vector(), 50, null, false);
		info.put("tracker", tracker);
		return info;
	}

	public static Properties run(Vector items, Properties... tasks) throws Exception {
		return run(job(tasks), items, new Properties());
	}

	public static Vector items(File... files) {
		Vector v = new Vector();
		// Each file is statted through a FileClient rooted at file:/, giving the item properties
		// that the tasks read.
		for (File f : files)
			v.addElement(new FileClient("file:/", null).stat(f.getAbsolutePath()));
		return v;
	}

	public static Vector out(Properties info) {
		return (Vector) info.get("newItems");
	}

	public static String log(Properties info) {
		// Needs the "tracker" that run puts into info.
		return String.join("\n", (Vector<String>) ((Properties) info.get("tracker")).get("log"));
	}
}
