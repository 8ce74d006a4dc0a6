/*
 * Sets variables from numbered pairs of prefs (varName/varValue, varName1/varValue1, ...) for each
 * item matching the source filter, and routes each value by its name prefix into global,
 * persistent, user_info, item, info or tracker storage. Markers inside a value can also parse
 * properties, JSON or XML into the item, save, load or extend item lists kept in info, or compute
 * an HMAC-SHA256 signature. Matching items are first counted into user_info's filtered_count, and
 * then the pairs are handled in index order until the first index that is missing. Items made from
 * JSON arrays or a loaded list collect in extra_items and are added to newItems after every pair
 * is done.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserVariableTask extends Task {
	public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Properties fake_item = null;
		try {
			newItems = (Vector) items.clone();
			// The placeholder goes into newItems only, so pairs still run once with no input; it
			// is removed at the end.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				newItems.addElement(fake_item);
			}
			lastItem = null;
			boolean found_item = false;
			Properties connectProfile = new Properties();
			// When the task name has {connect_start}, the resolved name selects a profile whose
			// entries are copied into each matching item with a "connect_" prefix.
			if (prefs.getProperty("name").indexOf("{connect_start}") >= 0) {
				String current_name = prefs.getProperty("name");
				Properties fake_item2 = new Properties();
				fake_item2.put("url", "virtual://nothing");
				current_name = replace_vars_line(current_name, fake_item2, info);
				connectProfile = loadConnectProfile(new VRL(current_name));
			}
			
			// Counted before any variable is set, so filtered_count reflects the incoming list.
			int filtered_count = 0;
			for (int x = 0; x < newItems.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) newItems.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					filtered_count++;
				}
			}
			Properties user_info = (Properties) info.get("user_info");
			if (user_info == null)
				user_info = new Properties();
			info.put("user_info", user_info);
			user_info.put("filtered_count", filtered_count + "");
			Vector extra_items = new Vector();
			// Index 0 uses the bare keys, then suffixes 1 to 999; the first missing varName ends
			// the loop, so with varName, varName1 and varName3 the third pair is never read.
			for (int xx = 0; xx < 1000; xx++) {
				String addon = xx + "";
				if (xx == 0)
					addon = "";
				if (prefs.containsKey("varName" + addon)) {
					String val2 = null;
					// A {share:} value is resolved once against the whole list, and that single
					// result replaces every per-item value below.
					if (prefs.getProperty("varValue" + addon, "").indexOf("{share:") >= 0)
						val2 = replace_vars(prefs.getProperty("varValue" + addon, ""), newItems, info);
					for (int x = 0; x < newItems.size(); x++) {
						Start.checkStatus(tracker, this);
						Properties item = (Properties) newItems.elementAt(x);
						lastItem = item;
						String url = item.getProperty("url");
						if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
							found_item = true;
							lastItem = item;
							Start.checkStatus(tracker, this);
							Enumeration keys = connectProfile.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement().toString();
								item.put("connect_" + key, connectProfile.getProperty(key));
							}
							String key = replace_vars_line(prefs.getProperty("varName" + addon, ""), item, info);
							String val = replace_vars_line(prefs.getProperty("varValue" + addon, ""), item, info);
							if (val2 != null)
								val = val2;
							// Prefixes are matched without regard to case, and ITEM_EXECUTE_LOG is
							// tested before the broader ITEM_. GLOBAL_ values are also passed to
							// task_bridge through its setGlobalVariable method.
							if (key.toUpperCase().startsWith("GLOBAL_")) {
								if (Common.System2.get("global_variables") == null) {
									Common.System2.put("global_variables", new Properties());
								}
								Properties global_variables = (Properties) Common.System2.get("global_variables");
								global_variables.put(key, val);
								if (task_bridge != null)
									task_bridge.getClass().getDeclaredMethod("setGlobalVariable", Object.class, Object.class).invoke(task_bridge, key, val);
							} else if (key.toUpperCase().startsWith("PERSIST_")) {
								Properties persistent_variables = (Properties) Common.System2.get("persistent_variables");
								if (persistent_variables == null)
									persistent_variables = new Properties();
								// An empty value deletes the key. Every write stamps "time",
								// rewrites the XML file under the crushftp.prefs path, and sets
								// the file's modification time to the same millisecond value.
								persistent_variables.put(key, val);
								if (val.equals(""))
									persistent_variables.remove(key);
								long time = System.currentTimeMillis();
								persistent_variables.put("time", time + "");
								Common.writeXMLObject(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML", persistent_variables, "variables");
								new File(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML").setLastModified(time);
							} else if (key.toUpperCase().startsWith("USER_INFO_")) {
								user_info.put(key, val);
							} else if (key.toUpperCase().startsWith("ITEM_EXECUTE_LOG")) {
								item.put("execute_log", val);
							} else if (key.toUpperCase().startsWith("ITEM_")) {
								// {index} becomes the item's position in newItems, for example 2
								// for the third item.
								if (val.trim().indexOf("{index}") >= 0) {
									val = Common.replace_str(val, "{index}", x + "");
								}
								item.put(key, val);
							} else if (key.toUpperCase().startsWith("INFO_")) {
								info.put(key, val);
							} else {
								tracker.put(key, val);
								info.put(key, val);
							}
							// Each marker block narrows val to the text between its start and end
							// markers, so markers tested later look only inside that text; a
							// missing end marker makes substring throw, which ends the task
							// through the catch.
							if (val.indexOf("{properties_parse_start}") >= 0) {
								val = val.substring(val.indexOf("{properties_parse_start}") + "{properties_parse_start}".length(), val.indexOf("{properties_parse_end}"));
								Properties tmp = new Properties();
								tmp.load(new ByteArrayInputStream(val.getBytes("UTF8")));
								item.putAll(tmp);
							}
							if (val.indexOf("{load_list_start}") >= 0) {
								val = val.substring(val.indexOf("{load_list_start}") + "{load_list_start}".length(), val.indexOf("{load_list_end}"));
								// Clearing newItems also ends the current item loop. The named
								// list from info is appended after all pairs have run.
								newItems.clear();
								extra_items = info.get(val) == null ? new Vector() : (Vector) info.get(val);
							}
							if (val.indexOf("{save_list_start}") >= 0) {
								// Copies the matching items of newItems into info under the name
								// between the markers.
								Vector list_copy = new Vector();
								for (int xxx = 0; xxx < newItems.size(); xxx++) {
									Start.checkStatus(tracker, this);
									Properties item2 = (Properties) newItems.elementAt(xxx);
									String url2 = item2.getProperty("url");
									if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item2, info)), Common.url_decode(url2), false, 0)) {
										list_copy.addElement(item2);
									}
								}
								val = val.substring(val.indexOf("{save_list_start}") + "{save_list_start}".length(), val.indexOf("{save_list_end}"));
								info.put(val, list_copy);
							}
							if (val.indexOf("{add_list_start}") >= 0) {
								val = val.substring(val.indexOf("{add_list_start}") + "{add_list_start}".length(), val.indexOf("{add_list_end}"));
								// Appends the current item to the named list, creating the list
								// when it is absent.
								Vector v = (Vector) info.get(val);
								if(v==null){
									v = new Vector();
								}
								v.addElement(item);
								info.put(val, v);
							}
							if (val.indexOf("{json_parse_start}") >= 0) {
								val = val.substring(val.indexOf("{json_parse_start}") + "{json_parse_start}".length(), val.indexOf("{json_parse_end}"));
								Object obj = JSONValue.parse(val);
								if(obj instanceof JSONArray){
									JSONArray ja = (JSONArray)obj;
									for(int xxx=0; xxx<ja.size(); xxx++){
										Properties item2 = (Properties)item.clone();
										item2.put("url", "json://"+xxx+"/");
										Object obj2 = ja.get(xxx);
										if(obj2 instanceof JSONObject){
											JSONObject jo = (JSONObject)obj2;
											Object entries[] = jo.entrySet().toArray();
											for(int i=0; i<entries.length; i++){
												String key2 = entries[i].toString().split("=")[0];
												item2.put(key2, jo.get(key2)+"");
											}
										}
										extra_items.addElement(item2);
									}
								}else if(obj instanceof JSONObject){
									JSONObject jo = (JSONObject)obj;
									Object entries[] = jo.entrySet().toArray();
									for(int i=0; i<entries.length; i++){
										String key2 = entries[i].toString().split("=")[0];
										item.put(key2, jo.get(key2)+"");
									}
								}
							}
							if (val.indexOf("{xml_parse_start}") >= 0) {
								val = val.substring(val.indexOf("{xml_parse_start}") + "{xml_parse_start}".length(), val.indexOf("{xml_parse_end}"));
								ByteArrayInputStream is = new ByteArrayInputStream(val.getBytes("UTF-8"));
								Object o2 = Common.readXMLObject(is);
								// A Properties result writes its keys onto the item; a Vector
								// writes each Properties element's keys as v_<index>_<key>.
								if (o2 instanceof Properties) {
									Properties p = (Properties) o2;
									Enumeration pkeys = p.keys();
									while (pkeys.hasMoreElements()) {
										String pkey = pkeys.nextElement().toString();
										item.put(pkey, p.getProperty(pkey, ""));
									}
								}
								if (o2 instanceof Vector) {
									Vector v = (Vector) o2;
									for (int xxx = 0; xxx < v.size(); xxx++) {
										Object vo = v.get(xxx);
										if (vo instanceof Properties) {
											Properties p = (Properties) vo;
											Enumeration pkeys = p.keys();
											while (pkeys.hasMoreElements()) {
												String pkey = pkeys.nextElement().toString();
												item.put("v_" + xxx + "_" + pkey, p.getProperty(pkey, ""));
											}
										}
									}
								}
							}
							
							// After variable replacement, the text between
							// "{sign_hmacsha256_start:" and the next "}" is Base64-decoded into
							// the key, and the rest up to the end marker is signed as UTF-8. For
							// example {sign_hmacsha256_start:KEY}abc{sign_hmacsha256_end} signs
							// "abc", and the result is stored Base64-encoded.
							if (val.indexOf("{sign_hmacsha256_start:") >= 0 && val.indexOf("{sign_hmacsha256_end}") >= 0) {
								String val_sign = replace_vars_line(val, item, info);
					    		int index = val_sign.indexOf("{sign_hmacsha256_start:")+"{sign_hmacsha256_start:".length();
					    		String pass = val_sign.substring(index, val_sign.indexOf("}", index));
					    		String value = val_sign.substring(index+pass.length()+1, val_sign.indexOf("{sign_hmacsha256_end}"));
					    		Mac mac = Mac.getInstance("HmacSHA256");
					            mac.init(new SecretKeySpec(Base64.decode(pass), "HmacSHA256"));
					            String signed_signature = new String(Base64.encodeBytes(mac.doFinal(value.getBytes("UTF-8"))));
					            item.put("sign_hmacsha256_value", signed_signature);
							}
						
							log(true, "true", item);
							// Masking applies only to the log line; the real value is already
							// stored.
							if (key.toLowerCase().indexOf("password") >= 0)
								val = "**********";
							msg(key + "=" + val);
							addStat(item, true);
							// Stops after the first matching item for this pair only; later pairs
							// still run.
							if (prefs.getProperty("use_first", "false").equals("true") || prefs.getProperty("process_first", "false").equals("true")) {
								break;
							}
						}
					}
				} else break;
			}
			newItems.addAll(extra_items);
			// lastItem is the item the loop visited most recently, which need not be one that
			// matched.
			if (found_item && prefs.getProperty("remove_item", "false").equals("true")) {
				newItems.remove(lastItem);
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// On error the item being processed is kept in the output so it is not dropped.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}
}
