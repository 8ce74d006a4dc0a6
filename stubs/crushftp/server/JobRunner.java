// Stand-in for the host program's job scheduler: runs one saved job on the files named, as the
// host would, and prints its output items and any error (the tasks print the log as they go).
// Usage: JobRunner <job name> <file>... ; the job is read from ${crushftp.prefs}jobs/<name>.XML
// (crushftp.prefs defaults to example/).
package crushftp.server;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.FileClient;
import com.crushftp.client.Worker;

import crushftp.handlers.SharedSessionReplicated;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class JobRunner {
	public static void main(String[] args) throws Exception {
		if (System.getProperty("crushftp.prefs") == null)
			System.setProperty("crushftp.prefs", "example/");
		File persistent = new File(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML");
		Common.System2.put("persistent_variables", new Properties());
		if (persistent.exists())
			try (InputStream in = new FileInputStream(persistent)) {
				Common.System2.put("persistent_variables", Common.readXMLObject(in));
			}
		Properties job = Start.loadJob(args[0]);
		Vector items = new Vector();
		for (int x = 1; x < args.length; x++) {
			Properties item = new FileClient("file:/", null).stat(new File(args[x]).getAbsolutePath());
			if (item == null)
				throw new Exception("No such file: " + args[x]);
			items.addElement(item);
		}
		Properties info = new Properties();
		SharedSessionReplicated.runLocally(job, items, info);
		Worker.joinAll();
		for (Object item : (Vector) info.get("newItems"))
			System.out.println("ITEM: " + item);
		if (info.containsKey("errors")) {
			System.out.println("ERROR: " + info.get("errors"));
			System.exit(1);
		}
	}
}
