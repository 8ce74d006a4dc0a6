// Stand-in for the host program's replication between servers: there are no other servers here,
// so what it is handed runs on this machine through the plug-in's Start.
package crushftp.handlers;

import CrushTask.Start;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class SharedSessionReplicated {
	public static Vector remote_host_ports = new Vector();

	/** Runs a job's tasks on the given items and gives back the tracker, whose "log" holds its lines. */
	public static Properties runLocally(Properties job, Vector items, Properties info) throws Exception {
		Properties tracker = new Properties();
		tracker.put("log", new Vector());
		Vector threads = new Vector();
		Start start = new Start();
		start.doTasks((Vector) job.get("connections"), (Vector) job.get("tasks"), tracker, items, info, threads, new Date(), false, new Vector(), 100, null, true);
		start.doTasks((Vector) job.get("connections"), (Vector) job.get("tasks"), tracker, items, info, threads, new Date(), true, new Vector(), 100, null, false);
		return tracker;
	}

	public static void send(String id, String method, String key, Properties data) throws Exception {
		Properties info = new Properties();
		Properties tracker = runLocally((Properties) data.get("data"), (Vector) data.get("items"), info);
		Properties val = new Properties();
		val.put("log_" + id, String.join("\n", (Vector<String>) tracker.get("log")));
		val.put("data_" + id, info);
		data.put("val", val);
		data.put("response_num", "1");
	}

	public static Vector runOnDmz(Properties job, String dmzName, Vector items, Vector log) throws Exception {
		Properties info = new Properties();
		log.addAll((Vector) runLocally(job, items, info).get("log"));
		return (Vector) info.get("newItems");
	}
}
