/*
 * Tests the link task, which runs a saved job's tasks on the items that pass its source filter.
 * Setup points the crushftp.prefs property at a temp folder and saves a job named Sub there. Sub
 * makes one folder per item and records the item's name in a variable, so each test can tell from
 * the disk and from info whether the linked job ran and on what. Teardown clears the static DMZ,
 * replicated-host and server maps that some tests fill, so one test's hosts and settings don't
 * reach the next.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.Worker;

import crushftp.handlers.SharedSessionReplicated;
import crushftp.server.ServerStatus;
import crushftp.server.daemon.DMZServerCommon;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTaskTest {
	@TempDir
	Path dir;
	Vector items;

	@BeforeEach
	void saveLinkedJob() throws Exception {
		// The prefs folder is set before the job is written, so the link target job:Sub resolves
		// to the file saved under its jobs subfolder.
		System.setProperty("crushftp.prefs", dir + "/");
		new File(dir.toFile(), "jobs").mkdir();
		Common.writeXMLObject(dir + "/jobs/Sub.XML", linked(), "job");
		// a.txt matches the *.txt filter that link() uses and b.log does not, so every test can
		// tell matched items from skipped ones.
		items = items(Files.writeString(dir.resolve("a.txt"), "a").toFile(), Files.writeString(dir.resolve("b.log"), "b").toFile());
	}

	@AfterEach
	void clearHost() {
		DMZServerCommon.dmzInstanceNames.clear();
		SharedSessionReplicated.remote_host_ports.clear();
		ServerStatus.server_info.clear();
		ServerStatus.server_settings.clear();
	}

	/**
	 * For item a.txt, the first task makes the folder a.txt_linked and the second sets linked_var
	 * to "a.txt".
	 */
	Properties linked() {
		return job(task("MakeDirectoryTask", "destPath", "file:" + dir + "/{name}_linked/"), task("UserVariableTask", "varName", "linked_var", "varValue", "{name}"));
	}

	/**
	 * The extra arguments are key/value pairs that add or replace task settings, for example
	 * link("use_dmz", "dmz1"); an odd count would fail on more[x + 1].
	 */
	Properties link(String... more) throws Exception {
		Properties t = task("LinkTask", "sourceFilter", "*.txt", "link", "job:Sub");
		for (int x = 0; x < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return run(items, t);
	}

	boolean made(String name) {
		return new File(dir.toFile(), name + "_linked").isDirectory();
	}

	@Test
	void localLinkRunsTheSavedJobOnMatchingItems() throws Exception {
		Properties info = link();
		assertNull(info.get("errors"));
		assertTrue(made("a.txt"));
		assertFalse(made("b.log"));
		assertEquals("a.txt", info.get("linked_var"));
		assertEquals("-1", info.get("jumpCount"));
		// Both input items are passed on, including b.log, which the filter kept out of the linked
		// job.
		assertEquals(items, out(info));
		// An unknown job name sets an error rather than silently doing nothing.
		assertTrue(link("link", "job:Missing").getProperty("errors").contains("Unable to find the given link"));
	}

	@Test
	void externalRunsAndSkips() throws Exception {
		// With run_job alone, {name} in the linked job resolves to "fake empty name" rather than
		// to a real item.
		assertEquals("fake empty name", link("run_job", "true").get("linked_var"));
		assertEquals("a.txt", link("run_job", "true", "run_job_items", "true").get("linked_var"));
		// The folder from the last run is removed so the asynchronous run below must make it
		// again.
		assertTrue(new File(dir.toFile(), "a.txt_linked").delete());
		Properties info = link("run_job", "true", "run_job_items", "true", "run_job_async", "true");
		// In async mode the task returns before the linked job has set linked_var; Worker.joinAll
		// waits for that run before the disk is checked.
		assertNull(info.get("linked_var"));
		Worker.joinAll();
		assertTrue(made("a.txt"));
		assertFalse(made("b.log"));
		// No item matches *.pdf, so skip_link_on_empty logs a skip and the linked job never runs.
		info = link("sourceFilter", "*.pdf", "skip_link_on_empty", "true");
		assertTrue(log(info).contains("Skipping link task"));
		assertNull(info.get("linked_var"));
	}

	@Test
	void pluginLinkRunsThePluginTasksWithThisInfo() throws Exception {
		Properties plugin = linked();
		plugin.put("pluginName", "CrushTask");
		plugin.put("subItem", "P1");
		Vector group = new Vector();
		group.add(plugin);
		Vector plugins = new Vector();
		plugins.add(group);
		// Plugins are stored as a list of groups, and each group is a list of plugin entries; the
		// sub item P1 is what "plugin:x:P1" selects.
		ServerStatus.server_settings.put("plugins", plugins);
		assertEquals("a.txt", link("link", "plugin:x:P1").get("linked_var"));
		// A sub item with no entry runs nothing and still sets no error.
		Properties info = link("link", "plugin:x:Other");
		assertNull(info.get("linked_var"));
		assertNull(info.get("errors"));
	}

	@Test
	void dmzAgentAndReplicatedRuns() throws Exception {
		assertEquals(items, out(link("use_dmz", "dmz1"))); // not registered: runs nowhere
		assertFalse(made("a.txt"));
		// Once dmz1 is registered, each of the three DMZ choices logs the linked variable and
		// returns both items.
		DMZServerCommon.dmzInstanceNames.put("dmz1", "127.0.0.1");
		for (String use : new String[] { "dmz1", "Any DMZ", "All DMZ" }) {
			Properties info = link("use_dmz", use);
			assertTrue(log(info).contains("linked_var=a.txt"), use);
			assertEquals(2, out(info).size());
		}
		// With no replicated hosts, All Internal still sets linked_var and logs that no replicated
		// servers were found.
		assertTrue(link("use_dmz", "All Internal").containsKey("linked_var"));
		assertTrue(log(link("use_dmz", "All Internal")).contains("No replicated servers found"));
		SharedSessionReplicated.remote_host_ports.add("127.0.0.1:9090");
		Properties info = link("use_dmz", "All Internal");
		assertTrue(log(info).contains("All Internal:"));
		assertEquals(2, out(info).size());

		// Until an agent named A1 is registered, the task fails with "Agent not found!".
		assertTrue(link("use_dmz", "agent:A1").getProperty("errors").contains("Agent not found!"));
		Vector queue = new Vector();
		Properties agent = new Properties();
		agent.put("name", "A1");
		agent.put("queue", queue);
		agent.put("responses", new Properties());
		Vector agents = new Vector();
		agents.add(agent);
		ServerStatus.siPUT("registeredAgents", agents);
		// This thread plays the agent. It spins until the task queues a job, then writes a log
		// line naming the job's scheduleName and marks the response received. The returned log
		// shows that the job it takes runs under "__test".
		Thread player = new Thread(() -> {
			while (queue.isEmpty())
				Thread.onSpinWait();
			Properties job = (Properties) queue.remove(0);
			job.put("log", "agent ran " + job.get("scheduleName"));
			job.put("response_received", "true");
		});
		player.start();
		info = link("use_dmz", "agent:A1");
		assertNull(info.get("errors"));
		assertTrue(log(info).contains("agent ran __test"));
		// cancelled before any agent picks the job up: it leaves the queue
		Properties tracker = new Properties();
		// This thread sets the tracker to cancelled only once the job is in the queue, so the
		// cancel arrives after the job has been handed over.
		new Thread(() -> {
			while (queue.isEmpty())
				Thread.onSpinWait();
			tracker.put("status", "cancelled");
		}).start();
		info = new Properties();
		Vector tasks = (Vector) job(task("LinkTask", "sourceFilter", "*.txt", "link", "job:Sub", "use_dmz", "agent:A1")).get("tasks");
		// doTasks is called directly so that the job runs under this tracker, the one the thread
		// above cancels.
		new Start().doTasks(new Vector(), tasks, tracker, items, info, new Vector(), new Date(), false, new Vector(), 50, null, true);
		assertTrue(info.getProperty("errors").contains("cancelled"));
		assertTrue(queue.isEmpty());
	}
}
