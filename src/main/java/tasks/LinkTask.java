/*
 * Filters the incoming items by the sourceFilter pattern, then hands the matching items to another
 * job or plugin named by the link pref and collects the items that come back. A "job:" link can
 * run locally, either as an external event (sync or async) or by running the job's tasks in place
 * through parentObj. Depending on use_dmz, the job is also run on DMZ instances, an agent or
 * replicated servers. For those remote paths, task_bridge is reached by reflection when the
 * version system property is 11 or more, and static server classes are used otherwise. The
 * resulting list, plus the items the filter rejected, becomes newItems, and any exception is
 * stored in error and logged rather than thrown.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.Worker;

import crushftp.handlers.SharedSessionReplicated;
import crushftp.server.ServerStatus;
import crushftp.server.daemon.DMZServerCommon;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class LinkTask extends Task {

	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task on the calling thread and returns null; results are left in newItems and
	 * error.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			Vector tempItems = new Vector();
			Vector filtered_out_items = new Vector();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// The sourceFilter is expanded with the item's and the job's variables, and both
				// pattern and url are URL-decoded before matching; matches go on to the link, the
				// rest are kept aside and re-added to the output at the end.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)),
						Common.url_decode(url), false, 0))
					tempItems.addElement(item);
				else
					filtered_out_items.addElement(item);
			}
			msg("Found " + tempItems.size());
			// A "job:" prefix names a saved job and a "plugin:" prefix names a plugin subItem; any
			// other value leaves the matching items untouched.
			String link = prefs.getProperty("link", "").trim();

			Vector pending_connections = new Vector();

			// Any value other than the literal "false" turns the skip on, so with no matching
			// items nothing is linked and only the filtered-out items are passed on.
			if (!prefs.getProperty("skip_link_on_empty", "false").equals("false")
				&& tempItems.size() <= 0) {
				msg("Skipping link task sicne there were no items passed to it.");
			}
			else {
				// A use_dmz of "true" is handled as "Any DMZ", which picks one DMZ instance at
				// random below.
				String use_dmz = prefs.getProperty("use_dmz", "");
				if (use_dmz.equalsIgnoreCase("true"))
					use_dmz = "Any DMZ";

				msg("Type=" + link + "@" + use_dmz);
				if (link.startsWith("job:")) {
					// The job name is the text between the first and second colon, e.g.
					// "job:Nightly Copy" gives "Nightly Copy".
					String name_tmp = Common.dots(link.split(":")[1].trim());
					Properties job_tmp = null;
					// A load failure is only logged here; job_tmp stays null and the later null
					// checks turn that into an "Unable to find" error.
					try {
						job_tmp = Start.loadJob(name_tmp);
					} catch (Exception e) {
						msg(e);
					}
					
					// Local execution happens for an empty, "false", "no", "All" or "All Internal"
					// use_dmz; the two "All" values also reach the replication step further down.
					if (use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("no")
							|| use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal")) {

						// use_dmz needs handled later potentially, so we can't
						// blindly assume it's local here.

						if (prefs.getProperty("run_job", "false").equals("true")) {
							// external run job
							msg("Running external Job: " + link);
							// event and jobInfo are final so the Runnable can use them; the event
							// run fills jobInfo.
							final Properties event = new Properties();
							final Properties jobInfo = new Properties();
							String job_id = com.crushftp.client.Common.makeBoundary(10);
							event.put("id", job_id);
							event.put("pluginName", "CrushTask");
							event.put("event_action_list", "(run_plugin)");
							event.put("subItem", "");
							event.put("async", "true");
							event.put("event_plugin_list", "Job:" + name_tmp);
							// With run_job_items left at "false", the external job receives an
							// empty item list; an async run gets its own copy of the items.
							final Vector runItems = prefs.getProperty("run_job_items", "false").equals("false") ? new Vector() : prefs.getProperty("run_job_async", "false").equals("true") ? (Vector) tempItems.clone() : tempItems;
							Runnable r = new Runnable() {
								public void run() {
									// On version 11 or later the event runs through
									// task_bridge.doEventPlugin, looked up by reflection on each
									// run; older versions call the events6 handler directly. A
									// missing property counts as 10, and a non-numeric one makes
									// parseInt throw.
									if (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11) {
										try {
											task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[] { Properties.class, Properties.class, Vector.class, String.class, String.class }).invoke(task_bridge, new Object[] { jobInfo, event, runItems, "false", "true" });
										} catch (Exception e) {
											// Errors from the bridged run are only logged, so they
											// do not fail the link task.
											msg(e);
										}
									} else {
										ServerStatus.thisObj.events6.doEventPlugin(jobInfo, event, null, runItems);
									}
								}
							};
							// After a synchronous run, keys the job added to jobInfo are copied
							// into info without overwriting existing ones; an async run is handed
							// to a worker thread and nothing is merged.
							if (!prefs.getProperty("run_job_async", "false").equals("true")) {
								r.run();

								Enumeration keys = jobInfo.keys();
								while (keys.hasMoreElements()) {
									String key = keys.nextElement().toString();
									if (!info.containsKey(key))
										info.put(key, jobInfo.get(key));
								}
							} else {
								Worker.startWorker(r);
							}
						} else {
							// internal run job
							if (job_tmp == null)
								throw new Exception("Unable to find the given link : " + link);
							Vector connections_tmp = ((Vector) job_tmp.get("connections"));
							Vector tasks_tmp = ((Vector) job_tmp.get("tasks"));
							msg("Jumping to: " + link);
							Vector jobThreads = new Vector();
							// The linked job works on a clone of info, so its changes reach info
							// only through the merge below, which adds new keys and leaves
							// existing ones.
							Properties jobInfo = (Properties) info.clone();
							// The two doTasks calls differ only in their two boolean flags, false
							// then true in the first and true then false in the second; they share
							// jobThreads and pending_connections.
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, jobInfo, jobThreads, d, false, pending_connections, 500, pools, true);
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, jobInfo, jobThreads, d, true, pending_connections, 500, pools, false);
							tempItems = (Vector) jobInfo.get("newItems");
							// jumpCount is lowered by one once the jump returns, counting from 0
							// when it is absent, so a missing value becomes "-1".
							info.put("jumpCount", String.valueOf(Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
	
							// copy over any keys the linked job added
							Enumeration keys = jobInfo.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement().toString();
								if (!info.containsKey(key))
									info.put(key, jobInfo.get(key));
							}
						}
					}
					
					// Reached for every "job:" link, including after a local run, so a null job
					// always ends the task with this error.
					if (job_tmp == null)
						throw new Exception("Unable to find the given link : " + link);
					// prefix the schedule name of the linked job
					job_tmp.put("scheduleName", "__" + job_tmp.getProperty("scheduleName"));
					Vector tasks_tmp = ((Vector) job_tmp.get("tasks"));
					for (int xx = 0; xx < tasks_tmp.size(); xx++) {
						Properties task_tmp = (Properties) tasks_tmp.elementAt(xx);
						task_tmp.put("use_dmz", "(current_server)");
					}
					
					Start.checkStatus(tracker, this);
					// Runs on one DMZ when use_dmz is a known instance name, or on a random one
					// for "Any DMZ" if any instance exists; && binds tighter than ||, so the size
					// check applies only to "Any DMZ".
					if (DMZServerCommon.dmzInstanceNames.containsKey(use_dmz) || use_dmz.equalsIgnoreCase("Any DMZ") && DMZServerCommon.dmzInstanceNames.size() > 0) {
						String dmzName = use_dmz;
						if (dmzName.equalsIgnoreCase("Any DMZ")) {
							Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
							Vector dmz_names = new Vector();
							while (keys.hasMoreElements()) {
								dmz_names.addElement(keys.nextElement().toString());
							}
							Random random = new Random();
							// nextInt(size) + 1 draws 1..size, and random_id - 1 is the index, so
							// each name is equally likely.
							int random_id = random.nextInt(dmz_names.size()) + 1;
							if (random_id > dmz_names.size())
								random_id = dmz_names.size();
							if (random_id == 0)
								random_id = 1;
							dmzName = dmz_names.elementAt(random_id - 1).toString();
						}
						Vector log = new Vector();
						// The items the DMZ run returns replace tempItems, and its log lines are
						// echoed oldest first.
						tempItems = runOnDmz(job_tmp, dmzName, tempItems, log);
	
						while (log.size() > 0) {
							msg("" + log.remove(0));
						}
					}
	
					Start.checkStatus(tracker, this);
					if (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All DMZ")
							|| use_dmz.equalsIgnoreCase("All DMZ Recursive")) {
						// Every DMZ instance runs the job in turn, each fed the items returned by
						// the previous one.
						Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
						while (keys.hasMoreElements()) {
							Vector log = new Vector();
							tempItems = runOnDmz(job_tmp, keys.nextElement().toString(), tempItems, log);
							while (log.size() > 0) {
								msg("" + log.remove(0));
							}
							Start.checkStatus(tracker, this);
						}
					}

					// The agent name is the trimmed text after the first colon, e.g. "agent: box1"
					// gives "box1".
					if (use_dmz.startsWith("agent:")) {
						if (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11) {
							// On version 11 or later, runAgent queues the job and a non-empty
							// answer is an error message. The task then polls once a second until
							// the agent has started and every 100 ms until its log arrives.
							String response_id = com.crushftp.client.Common.makeBoundary(10);
							String agent_name = use_dmz.substring(use_dmz.indexOf(":") + 1).trim();
							if (task_bridge != null) {
								String result = (String) task_bridge.getClass().getDeclaredMethod("runAgent", new Class[] { String.class, String.class, Properties.class }).invoke(task_bridge, new Object[] { agent_name, response_id, job_tmp });
								if (!result.equals("")) {
									throw new Exception(result);
								}
								msg("Waiting for agent to pickup the job. id=" + response_id);
								try {
									String started_result = (String) task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { agent_name, response_id });
									// Any bridge answer starting with "Agent Error:" becomes the
									// exception text.
									if (started_result.startsWith("Agent Error:")) {
										throw new Exception(started_result);
									} else {
										// an empty result means the agent has started on the job
										while (!started_result.equals("")) {
											Start.checkStatus(tracker, this);
											Thread.sleep(1000);
											started_result = (String) task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { agent_name, response_id });
											if (started_result.startsWith("Agent Error:")) {
												throw new Exception(started_result);
											}
										}
	
										msg("Agent working on the job...id=" + response_id);
										String log = (String) task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { agent_name, response_id });
										if (log.startsWith("Agent Error:")) {
											throw new Exception(log);
										} else {
											// An empty log means the agent is still working;
											// polling continues until text or an error arrives,
											// with checkStatus called each round.
											while (log.equals("")) {
												Start.checkStatus(tracker, this);
												Thread.sleep(100);
												log = (String) task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { agent_name, response_id });
												if (log.startsWith("Agent Error:")) {
													throw new Exception(log);
												}
											}
											msg("Agent finished working on the job...id=" + response_id);
											msg("---------------------------------------AGENT START-------------------------------------------");
											msg(log);
											msg("---------------------------------------AGENT END---------------------------------------------");
										}
									}
								} catch (Exception e) {
									// On any failure, including an aborted wait, the pending
									// response is removed from the agent before rethrowing.
									task_bridge.getClass().getDeclaredMethod("removeResponseFromAgent", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { agent_name, response_id });
									throw e;
								}
							} else {
								throw new Exception("Misssing TaskBridge!");
							}
						} else {
							// Older versions use the agent registry in server state directly; each
							// registered agent entry holds a job queue and a responses map keyed
							// by response id.
							String agent_name = use_dmz.substring(use_dmz.indexOf(":") + 1).trim();
							Vector agents = (Vector) ServerStatus.siVG("registeredAgents");
							if (agents == null) {
								agents = new Vector();
							}
							// The list is stored back, so an empty list created here becomes the
							// shared registry.
							ServerStatus.siPUT("registeredAgents", agents);
							Vector queue = null;
							Properties responses = null;
							// The lookup holds the list's lock; if several agents share the name,
							// the last match wins.
							synchronized (agents) {
								for (int i = 0; i < agents.size(); i++) {
									Properties agent = (Properties) agents.elementAt(i);
									if (agent.getProperty("name").equals(agent_name)) {
										queue = (Vector) agent.get("queue");
										responses = (Properties) agent.get("responses");
									}
								}
							}
							if (queue == null) {
								throw new Exception("Agent not found!");
							}
							String response_id = com.crushftp.client.Common.makeBoundary(10);
							try {
								// The job object itself carries the response id and the log date
								// format to the agent; the default format applies when the system
								// property is unset.
								job_tmp.put("response_id",response_id);
								job_tmp.put("job_log_date_format", System.getProperty("crushftp.log_date_format", "MM/dd/yyyy hh:mm:ss aa"));
								responses.put(response_id, job_tmp);
								queue.addElement(job_tmp);
								msg("Waiting for agent to pickup the job. id=" + response_id);
								// The job leaving the queue shows that an agent took it; a
								// response_received key on the same job object then marks
								// completion, and its log property holds the output.
								while(queue.contains(job_tmp)) {
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent working on the job...id=" + response_id);
								while(!job_tmp.containsKey("response_received")) {
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent finished working on the job...id=" + response_id);
								msg("---------------------------------------AGENT START-------------------------------------------");
								msg(job_tmp.getProperty("log"));
								msg("---------------------------------------AGENT END---------------------------------------------");
							} finally {
								// The response entry, and the job if no agent picked it up, are
								// always removed, even when the wait is aborted.
								responses.remove(response_id);
								queue.remove(job_tmp);
							}
						}
					}
	
					// pp carries the job, the current items and need_response to the other
					// servers, and the answer's entries are split by key prefix.
					if (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal")
							|| use_dmz.equalsIgnoreCase("Opposite Internal") || use_dmz.equalsIgnoreCase("All DMZ Recursive")) {
						Properties pp = new Properties();
						pp.put("data", job_tmp);
						pp.put("items", tempItems);
						pp.put("need_response", "true");
						pp.put("use_dmz", use_dmz);
						msg("Sending requests to replicated servers to run job:" + tempItems.size() + ":" + use_dmz + ":" + name_tmp);
						if (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11) {
							try {
								// A null answer means no other server replied, and the items stay
								// as they were.
								Properties val = (Properties) task_bridge.getClass().getDeclaredMethod("runLinkedJob", new Class[] { Properties.class }).invoke(task_bridge, pp);
								if (val == null) {
									msg("No other clustered servers responded to the request to run this Linked job.");
								} else {
									msg("Got a response from other clustered servers for running this linked job.");
									Enumeration keys = val.keys();
									while (keys.hasMoreElements()) {
										String key = keys.nextElement().toString();
										// log_ entries are removed and echoed line by line with
										// use_dmz in front; data_ entries supply the new items,
										// and if several exist the last one read wins.
										if (key.startsWith("log_")) {
											String log = "" + val.remove(key);
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while ((data = br.readLine()) != null) {
												msg(use_dmz + ":" + data);
											}
										} else if (key.startsWith("data_")) {
											Properties result_info = (Properties) val.get(key);
											// The data_ entry's newItems replace tempItems. An
											// "errors" entry fails the task.
											tempItems = (Vector) result_info.remove("newItems");
											if (result_info.containsKey("errors")) {
												throw new Exception("" + result_info.get("errors"));
											}
										}
									}
								}
							} catch (Exception e) {
								msg(e);
								throw e;
							}
						} else if (SharedSessionReplicated.remote_host_ports.size() > 0) {
							// The request is broadcast with send, and the task polls once a second
							// until pp gets a response_num other than "0" or 3600000 ms (one hour)
							// pass; after a timeout val is null and the items are unchanged.
							SharedSessionReplicated.send(com.crushftp.client.Common.makeBoundary(7), "crushftp.JobScheduler.runJob", "info", pp);
							long start = System.currentTimeMillis();
							while (pp.getProperty("response_num", "0").equals("0") && System.currentTimeMillis() - start < 3600000) {
								// wait for response
								Thread.sleep(1000);
								Start.checkStatus(tracker, this);
							}
							Properties val = (Properties) pp.get("val");
							if (val != null) {
								Enumeration keys = val.keys();
								while (keys.hasMoreElements()) {
									String key = keys.nextElement().toString();
									if (key.startsWith("log_")) {
										String log = "" + val.remove(key);
										BufferedReader br = new BufferedReader(new StringReader(log));
										String data = "";
										while ((data = br.readLine()) != null) {
											msg(use_dmz + ":" + data);
										}
									} else if (key.startsWith("data_")) {
										Properties result_info = (Properties) val.get(key);
										tempItems = (Vector) result_info.remove("newItems");
										if (result_info.containsKey("errors")) {
											throw new Exception("" + result_info.get("errors"));
										}
									}
								}
							}
						} else {
							msg("No replicated servers found, so ignoring Link request.");
						}
					}
				} else
				// if link is a plugin
				if (link.startsWith("plugin:")) {
					// Plugin links use the third colon-separated part as the subItem, e.g.
					// "plugin:x:Upload" gives "Upload".
					String name_tmp = Common.dots(link.split(":")[2].trim());

					// find the plugin
					Vector plugins = ServerStatus.VG("plugins");
					boolean found = false;
					// The nested loop stops at the first CrushTask entry whose subItem matches; if
					// none matches, nothing runs and no error is raised.
					for (int i = 0; !found && i < plugins.size(); i++) {
						Vector v = (Vector) plugins.elementAt(i);
						for (int j = 0; !found && j < v.size(); j++) {
							Properties plugin = (Properties) v.elementAt(j);
							if (plugin.getProperty("pluginName").equalsIgnoreCase("CrushTask")
									&& plugin.getProperty("subItem", "").equals(name_tmp)) {
								found = true;

								// extract the job data from it
								Vector connections_tmp = ((Vector) plugin.get("connections"));
								Vector tasks_tmp = ((Vector) plugin.get("tasks"));

								// start the job at the beginning of Tasks, so
								// it's basically blind.
								msg("Jumping to: " + link);
								Vector jobThreads = new Vector();
								// Unlike the job path, the plugin's tasks run on info itself
								// rather than a clone, and tempItems is not replaced by the run's
								// output.
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, jobThreads, d, false, pending_connections, 500, pools, true);
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, jobThreads, d, true, pending_connections, 500, pools, false);
								info.put("jumpCount", String.valueOf(Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
							}
						}
					}
				}
			}
			
			// newItems is the same list as tempItems, so the filtered-out items are appended to
			// it, skipping any already present by equals.
			newItems = tempItems;
			// add the filtered out items to the output list
			for (int i = 0; i < filtered_out_items.size(); i++) {
				if (newItems.indexOf(filtered_out_items.elementAt(i)) < 0)
					newItems.addElement(filtered_out_items.elementAt(i));
			}
			
			// Only the first output item is recorded in the stats.
			if (newItems.size() > 0)
				addStat((Properties) newItems.elementAt(0), true);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * From version 11 on, the caller's tempItems is emptied and the bridge's list is returned. Any
	 * failure is logged and rethrown.
	 */
	public Vector runOnDmz(Properties job_tmp, String dmzName, Vector tempItems, Vector log) throws Exception {
		// The bridge answer's "log" lines are appended to the caller's log and its "tempItems"
		// entry holds the DMZ's output.
		if (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11) {
			try {
				Properties result = (Properties) task_bridge.getClass().getDeclaredMethod("runOnDmz", new Class[] { Properties.class, String.class, Vector.class, Vector.class }).invoke(task_bridge, new Object[] { job_tmp, dmzName, tempItems, log });
				log.addAll((Vector) result.get("log"));
				tempItems.removeAllElements();
				return (Vector) result.get("tempItems");
			} catch(Exception e) {
				msg(e);
				throw e;
			}
		} else {
			// Older versions hand the call to the static replicated-session runner and return its
			// list unchanged.
			return SharedSessionReplicated.runOnDmz(job_tmp, dmzName, tempItems, log);
		}
	}

}
