/*
 * Shared base for job tasks. The constructor keeps the job's settings, input items, job info and
 * thread list, and go() runs the subclass's run() on a new thread recorded in that list. The
 * helpers log into the per-task tracker and fill {key} placeholders in setting values.
 * Placeholders are filled in two stages: replace_vars expands tokens built from all input items,
 * then hands the text to replace_vars_line for item, job, user, global and date variables.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class of every job task: holds the task's settings, its input and output items and the
 * job's shared info, and offers logging and variable replacement.
 */
public abstract class Task implements Runnable {
	public Properties prefs;
	public Vector items;
	public Properties info;
	public Vector threads;
	public Vector newItems = new Vector();
	public Properties lastItem;
	public Properties tracker = new Properties();
	public Exception error;
	/**
	 * Creation time of the task; every date placeholder in replace_vars_line is formatted from it,
	 * so all of a task's texts show the same time.
	 */
	public Date d = new Date();
	/**
	 * Lines waiting to be copied into the task log; drainLog empties it from the front.
	 */
	public Vector clientLogIn = new Vector();
	public Object task_bridge;
	public Start parentObj;
	public Object pools;

	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
	}

	/**
	 * The thread is added to the shared threads vector before it starts, so anyone scanning that
	 * vector sees it at once; returns this so calls can be chained.
	 */
	public Task go() {
		Thread t = new Thread(this, getClass().getSimpleName());
		threads.addElement(t);
		t.start();
		return this;
	}

	public void msg(String s) {
		// Each line reads name:HH:mm:ss:text, with the "name" setting falling back to the class's
		// simple name, and is both printed and appended to the tracker's "log" vector, which is
		// created on first use.
		String line = prefs.getProperty("name", getClass().getSimpleName()) + ":" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + ":" + s;
		System.out.println(line);
		Vector log = (Vector) tracker.get("log");
		if (log == null) {
			log = new Vector();
			tracker.put("log", log);
		}
		log.addElement(line);
	}

	public void msg(Exception e) {
		msg("ERROR:" + e);
	}

	public void log(boolean ok, String result, Properties item) {
		msg((ok ? "OK:" : "FAILED:") + result + (item == null ? "" : ":" + VRL.safe(item)));
	}

	/**
	 * Counts are kept as decimal strings in the tracker, so a missing key starts at "0"; e.g. a
	 * third success turns "2" into "3". The item argument is not read.
	 */
	public void addStat(Properties item, boolean ok) {
		String key = ok ? "success_count" : "failure_count";
		tracker.put(key, String.valueOf(Integer.parseInt(tracker.getProperty(key, "0")) + 1));
	}

	public void drainLog() {
		drainLog(false);
	}

	public void drainLog(boolean error) {
		// Removes entries one at a time from the head, so lines are logged in arrival order and
		// the vector ends empty; with error set each line gets an ERROR: prefix.
		while (clientLogIn.size() > 0)
			msg((error ? "ERROR:" : "") + clientLogIn.remove(0));
	}

	public void setClientConfig(Properties p, GenericClient c, VRL vrl) {
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			c.setConfig(key, p.get(key));
		}
	}

	/**
	 * A null text yields "". Sources are searched in the order item, info, info's user_info,
	 * global variables, persistent variables, and missing sources are skipped. Once a source has
	 * replaced {key} the token is gone, so an earlier source wins over a later one with the same
	 * key. Only String values are used.
	 */
	public String replace_vars_line(String text, Properties item, Properties info) {
		if (text == null)
			return "";
		Properties[] sources = { item, info, (Properties) info.get("user_info"), (Properties) Common.System2.get("global_variables"), (Properties) Common.System2.get("persistent_variables") };
		for (int i = 0; i < sources.length; i++) {
			if (sources[i] == null)
				continue;
			Enumeration keys = sources[i].keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object val = sources[i].get(key);
				if (val instanceof String && text.indexOf("{" + key + "}") >= 0)
					text = Common.replace_str(text, "{" + key + "}", (String) val);
			}
		}
		// Date tokens come from the task's creation time d, not the current time; e.g. {MM}
		// becomes the two-digit month of d.
		String[] tokens = { "yyyy", "yy", "MM", "dd", "HH", "mm", "ss" };
		for (int i = 0; i < tokens.length; i++)
			text = Common.replace_str(text, "{" + tokens[i] + "}", new SimpleDateFormat(tokens[i]).format(d));
		// The connection markers are removed rather than filled.
		text = Common.replace_str(text, "{connect_start}", "");
		return Common.replace_str(text, "{connect_end}", "");
	}

	/**
	 * Replaces {share:KEY} and {KEY} by KEY's values of all the items, joined by commas in item
	 * order ({share:} alone only marks the text as shared), then the rest as replace_vars_line does.
	 */
	public String replace_vars(String text, Vector items, Properties info) {
		// Each pass replaces one {share:KEY} and resumes the search just after the inserted text,
		// so a joined value that itself contains "{share:" is not expanded again. E.g. items named
		// a.txt and b.txt turn {share:name} into a.txt,b.txt, and an empty {share:} becomes "".
		int i = text.indexOf("{share:");
		while (i >= 0 && text.indexOf("}", i) > 0) {
			int end = text.indexOf("}", i);
			String joined = end == i + 7 ? "" : joined(items, text.substring(i + 7, end));
			text = text.substring(0, i) + joined + text.substring(end + 1);
			i = text.indexOf("{share:", i + joined.length());
		}
		// Any key present in at least one item is replaced by its values across all items, with ""
		// for items that lack it, e.g. "x,,z".
		for (int x = 0; x < items.size(); x++) {
			Properties item = (Properties) items.elementAt(x);
			Enumeration keys = item.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if (text.indexOf("{" + key + "}") >= 0)
					text = Common.replace_str(text, "{" + key + "}", joined(items, key));
			}
		}
		// An empty item is passed, so the second stage adds no single-item values; only job, user,
		// global and date variables remain.
		return replace_vars_line(text, new Properties(), info);
	}

	/**
	 * Returns "" when there are no items; a single item gives its value with no comma.
	 */
	private static String joined(Vector items, String key) {
		String joined = "";
		for (int y = 0; y < items.size(); y++)
			joined += (y == 0 ? "" : ",") + ((Properties) items.elementAt(y)).getProperty(key, "");
		return joined;
	}

	/**
	 * Copies the URL and its parts into a fresh Properties, with the port stored as a decimal
	 * string.
	 */
	public Properties loadConnectProfile(VRL vrl) {
		Properties p = new Properties();
		p.put("url", vrl.toString());
		p.put("protocol", vrl.getProtocol());
		p.put("username", vrl.getUsername());
		p.put("password", vrl.getPassword());
		p.put("host", vrl.getHost());
		p.put("port", String.valueOf(vrl.getPort()));
		p.put("path", vrl.getPath());
		return p;
	}
}
