/*
 * Pulls mail from one mailbox through the Microsoft Graph REST API as a task step, writes selected
 * attachments and optionally each message body to a configured destination, then can mark, copy or
 * delete the source message. run resolves the user id and folder path, fetches and flattens
 * message metadata, and for each message hands content streams to store_attachment, whose returned
 * file items are added to newItems. Every Graph call authenticates through getBearer, which caches
 * client-credential tokens in prefs. Folder lookups yield a path fragment such as
 * "/mailFolders/ID1/" that the other methods splice between "users/{id}" and "messages".
 */
package tasks;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Settings come from prefs, and nearly every configurable string is expanded with
 * replace_vars_line against the current message, info and the first input item before use.
 */
public class MicrosoftMails extends Task {

	public MicrosoftMails(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously and always returns null; results are left in newItems, and a failure is
	 * left in error.
	 */
	public Task go() {
		run();
		return null;
	}
	
	public void run() {
		try {
			// A placeholder item is added when the task receives no input, because the variable
			// expansions below all read items.get(0) and would fail on an empty vector.
			if (items.size() == 0) {
				Properties fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			
			msg("Starting Microsoft mailbox processing...");
			String ms_user_id = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties)items.get(0), info);
			// Characters that would break a URL path segment are percent-escaped, e.g. "a@b"
			// becomes "a%40b", since this value is spliced directly into Graph request paths.
			ms_user_id = Common.replace_str(ms_user_id, "@", "%40");
			ms_user_id = Common.replace_str(ms_user_id, "#", "%23");
			ms_user_id = Common.replace_str(ms_user_id, "&", "%26");
			ms_user_id = Common.replace_str(ms_user_id, "!", "%21");
			
			msg("Microsoft mailbox account user: " + ms_user_id);
			
			// With ms_mails_get_user_id set, the escaped address is replaced by the object id from
			// get_user_id, which re-reads and expands the raw setting itself.
			if (prefs.getProperty("ms_mails_get_user_id", "").equals("true")) {
				ms_user_id = get_user_id();
			}
			// The folder setting is a slash-separated path of display names, resolved to an id
			// path such as "/mailFolders/ID1/childFolders/ID2/" that is reused for listing,
			// attachment, mark, copy and delete calls.
			String ms_mails_folder = get_mails_folder(ms_user_id, replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties)items.get(0), info));
			msg("Mailbox folder: " + replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties)items.get(0), info));
			
			Vector messages = get_messages(ms_user_id, ms_mails_folder);
			msg("Connected.");
			
			msg("Number of messages: " + messages.size());
			for(int x=0; x<messages.size(); x++) {
                // A status check runs before each message, and again before each attachment and
                // each buffer read further down.
                CrushTask.Start.checkStatus(tracker, this);

				Properties message = (Properties)messages.get(x);
				// mail_index is the zero-based position in this run; store_attachment copies it
				// onto each item it produces.
				message.put("mail_index", "" + x);
				// Per-message log lines are written for every message unless log_first_skipped is
				// true, in which case only messages 0 to 9 log; the same test recurs throughout
				// the file.
				if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
					msg("Messaage id : " + message.getProperty("mail_id", ""));
				}
				
				// found becomes true only after at least one file is written for this message, and
				// it gates marking, copying and deleting below.
				boolean found = false;
				// The copy-folder name is expanded against the message fields first, then against
				// the first item, so per-message variables take effect.
				String ms_mails_copy_folder_name = replace_vars_line(replace_vars_line(prefs.getProperty("ms_mails_copy_folder_name", "").trim(), message, info), (Properties)items.get(0), info);
				// save attachments
				if (prefs.getProperty("ms_mails_save_attachments", "false").equals("true")) {
					// Only attachment metadata is listed here; each attachment's content is
					// fetched separately from its /$value endpoint below.
					Vector attachments = get_attachments(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
					if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Attachments : " + attachments.size());
					}

					for(int xx=0; xx<attachments.size(); xx++) {
						CrushTask.Start.checkStatus(tracker, this);
						Properties attachment = (Properties)attachments.get(xx);
						attachment.put("mail_type", attachment.getProperty("name", ""));
						Properties ms_info = new Properties();
						// Message fields are copied first and attachment fields second, so an
						// attachment key such as id, name or size replaces a same-named message
						// key.
						ms_info.putAll(message);
						ms_info.putAll(attachment);
				        // An attachment is skipped when its name fails the ms_mails_file_filter
				        // pattern or its reported size is below ms_mails_file_min_bytes; with a
				        // minimum of 1024 a 900-byte attachment is skipped. The minimum must
				        // resolve to a whole number, or parseLong throws and the run ends in the
				        // outer catch.
				        if(Common.do_search(replace_vars_line(replace_vars_line(prefs.getProperty("ms_mails_file_filter"), ms_info, info), (Properties)items.get(0), info), attachment.getProperty("name", ""), false, -1)==false || Long.parseLong(replace_vars_line(replace_vars_line(prefs.getProperty("ms_mails_file_min_bytes"), ms_info, info), (Properties)items.get(0), info)) > Long.parseLong(attachment.getProperty("size", ""))) {
							continue;
						}
						
						Properties item = null;
						String error_message = "";
						// Up to five attempts are made; error_message keeps the text of the latest
						// failure, and a stored item ends the loop early.
						for (int xxx = 0; xxx < 5; xxx++) {
							try {
								if (xxx > 0 && (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)) {
									msg("Retry on save attachment : " + xxx + " " + "attachment id : " + attachment.getProperty("id", ""));
								}
								// The raw attachment bytes are requested with a fresh bearer token
								// per attempt and streamed by store_attachment in 32 KB chunks.
								URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/users/" + ms_user_id + ms_mails_folder + "messages/" + message.getProperty("mail_id", "") + "/attachments/" + attachment.getProperty("id", "") + "/$value"), new Properties());
								urlc.setRequestMethod("GET");
								urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
								urlc.setRequestProperty("Accept", "*/*");
								int code = urlc.getResponseCode();
								// Any status outside 200 to 299 counts as a failed attempt and
								// moves on to the next try.
								if (code < 200 || code > 299) {
									String result = Common.consumeResponse(urlc.getInputStream());
									error_message = result;
									msg(result);
									continue;
								}
								item = store_attachment(urlc.getInputStream(), ms_info, x);
							} catch(Exception e) {
								msg(e);
								error_message = "Error : " + e;
								continue;
							}
							if (item != null) {
								error_message = "";
								break;
							}
						}
						// After five failed attempts the last error is thrown, which stops all
						// remaining messages through the outer catch.
						if (item == null) {
				        	throw new Exception(error_message);
				        }
						newItems.addElement(item);
						addStat(item, true);
						found = true;
					}
				}
				
				// save mail body as file
				if (prefs.getProperty("ms_mails_body_as_file", "false").equals("true")) {
					if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Store the email body as a file.");
					}
					// The body is held in memory as UTF-8 bytes so each retry can start reading
					// again from the beginning.
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(message.getProperty("mail_body_content", "").getBytes("UTF8"));
					String body_type = message.getProperty("mail_body_type", "txt").trim();
					// Graph content types map to file suffixes: text becomes txt, html stays html,
					// and a missing type defaults to txt, giving mail_type values such as body.txt
					// or body.html.
					if (body_type.equals("text")) {
						body_type = "txt";
					}
					message.put("mail_type", "body." + body_type);
					
					Properties item = null;
					String error_message = "";
					for (int xx = 0; xx < 5; xx++) {
						try {
							if (xx > 0) {
								msg("Retry on save body of email as file : " + xx);
							}
							// reset returns the stream to position 0 before each attempt; closing
							// a ByteArrayInputStream inside store_attachment has no effect, so the
							// same stream can be read again.
							byteArrayInputStream.reset();
							item = store_attachment(byteArrayInputStream, message, x);
						} catch(Exception ee) {
							error_message = "Error : " + ee;
							msg(ee);
							continue;
						}
						if (item != null) {
							error_message = "";
							break;
						}
					}
					if (item == null) {
			        	throw new Exception(error_message);
			        }
					newItems.addElement(item);
					addStat(item, true);
					
					// mark the message as seen
					if (prefs.getProperty("ms_mails_mark_as_read", "false").equals("true")) {
						if (message.getProperty("isRead", "true").toLowerCase().equals("false")) {
							mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
						}
					}
					
					found = true;
				}
                
				// This covers messages that produced at least one file, including those with only
				// attachments saved.
				if (found && prefs.getProperty("ms_mails_mark_as_read", "false").equals("true")) {
					if (message.getProperty("isRead", "true").toLowerCase().equals("false")) {
						if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
							msg("Attempting to mark message as read. Message id : " + message.getProperty("mail_id", ""));
						}
						
						mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
						
						if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
							msg("Marked as read. Message id : " + message.getProperty("mail_id", ""));
						}
					}
				}
				
                // copy mail to folder
                if (found && !ms_mails_copy_folder_name.equals("")) {
                	// The copy target is resolved for each message because its name may contain
                	// message variables; the trailing slash is removed before Common.last, whose
                	// result is sent as the destination folder id.
                	String result = get_mails_folder(ms_user_id, ms_mails_copy_folder_name);
					if (result.endsWith("/")) {
						result = result.substring(0, result.length() -1);
					}
					String dest_folder_id = Common.last(result);
                	
					if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Attempting to copy the message to the mailbox folder: " + ms_mails_copy_folder_name + " Message id : " + message.getProperty("mail_id", ""));
					}

                    // Copying runs before any delete, because it addresses the message by its id
                    // in the source folder, which must still exist.
                    copy_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""), dest_folder_id);
                    
                    if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Copied to folder: " + prefs.getProperty("ms_mails_copy_folder_name", "").trim());
                    }
                }
                
                // delete mail
                if (found && prefs.getProperty("ms_mails_delete_after_process", "false").equals("true")) {
                	if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Attempting to delete message. Message id : " + message.getProperty("mail_id", ""));
                	}
                    // Deleting comes last, after marking and copying have used the message id.
                    delete_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
					if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10) {
						msg("Deleted. Message id : " + message.getProperty("mail_id", ""));
                    }
                }
            }
		} catch(Exception e) {
			// Any exception ends processing of all remaining messages; it is kept in error and
			// logged, and lastItem is added to newItems if not already present.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);

			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
	
	/**
	 * Returns a bearer token for the configured client credentials, caching the token Properties
	 * in prefs under a key made of client id, decrypted secret and tenant, so different credential
	 * sets never share a token.
	 */
	private String getBearer()throws Exception {
		Properties access_token = null;
		if (!prefs.containsKey("ms_mails_access_tokens~"+prefs.getProperty("ms_mails_client_id", "")+"~"+Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", ""))) {
			// The default scope value is already URL-encoded and is passed through unchanged.
			access_token = Common.ms_client_credential_grant_token(prefs.getProperty("ms_mails_client_id", ""), Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false), prefs.getProperty("ms_mails_tenant", ""), prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			prefs.put("ms_mails_access_tokens~"+prefs.getProperty("ms_mails_client_id", "")+"~"+Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", ""), access_token);
		}
		else {
			access_token = (Properties)prefs.get("ms_mails_access_tokens~"+prefs.getProperty("ms_mails_client_id", "")+"~"+Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false) + "~" + prefs.getProperty("ms_mails_tenant", ""));
			// A cached token is renewed once elapsed time exceeds its lifetime minus 600 seconds;
			// with expires_in 3600 a new one is requested after 3000 seconds, i.e. 3,000,000 ms
			// since token_start. A missing field parses as 0, which makes the token count as
			// expired.
			if (System.currentTimeMillis() - Long.parseLong(access_token.getProperty("token_start", "0")) > (Long.parseLong(access_token.getProperty("expires_in","0")) - 600) * 1000) {
				access_token = Common.ms_client_credential_grant_token(prefs.getProperty("ms_mails_client_id", ""), Common.encryptDecrypt(prefs.getProperty("ms_mails_client_secret", ""), false), prefs.getProperty("ms_mails_tenant", ""), prefs.getProperty("ms_mails_scope", "https%3A%2F%2Fgraph.microsoft.com%2F.default"));
			}
		}
		return access_token.getProperty("access_token");
	}
	
	/**
	 * Prefixes the Graph v1.0 base address, so callers pass only the resource path, e.g.
	 * "users/ID/mailFolders".
	 */
	private String ms_graph_http_get_call(String command) throws Exception {
		return ms_graph_http_get_call_with_url("https://graph.microsoft.com/v1.0/" + command);
	}
	
	/**
	 * Sends a GET with a fresh bearer token per attempt, up to five attempts; the body is read for
	 * every status, logged when ms_log_graph_response is true, and returned only for a 2xx reply,
	 * otherwise the last error text is thrown.
	 */
	private String ms_graph_http_get_call_with_url(String url) throws Exception {
		String result = "";
		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL(url), new Properties());
				urlc.setRequestMethod("GET");
				
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json");
				urlc.setRequestProperty("Accept", "*/*");

				int code = urlc.getResponseCode();
				result = Common.consumeResponse(urlc.getInputStream());
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + url + " Response" + result);
				}
				
				if (code < 200 || code > 299) {
					error_message = result;
					msg(result);
					continue;
				}
			} catch(Exception e) {
				msg(e);
				error_message = "Error : " + e;
				continue;
			}
			// Reaching this line means a 2xx reply, so the error text is cleared before leaving
			// the loop.
			error_message = "";
			break;
		}
		if (!error_message.equals("")) {
	    	throw new Exception(error_message);
	    }
		
		return result;
	}
	
	/**
	 * Looks the user up directly by the configured value; if that fails or yields an empty id,
	 * scans the user list response for a userPrincipalName equal to that value.
	 */
	private String get_user_id() throws Exception {
		String ms_mails_user = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties)items.get(0), info);
    	
		String ms_user_id = "";
		try {
			// Errors from the direct lookup are only logged, so the list fallback still runs.
			ms_user_id = (String) ((JSONObject)JSONValue.parse(ms_graph_http_get_call("users/" + ms_mails_user))).get("id");
    	} catch(Exception e) {
    		msg(e);
    	}
		
    	if (ms_user_id.equals("")) {
			String result = ms_graph_http_get_call("users/");
			
			Object obj = ((JSONObject)JSONValue.parse(result)).get("value");
			if (obj instanceof JSONArray) {
				JSONArray ja = (JSONArray)obj;
				for(int x=0; x<ja.size(); x++) {
					Object obj2 = ja.get(x);
					if (obj2 instanceof JSONObject) {
						JSONObject jo = (JSONObject)obj2;
						if (jo.containsKey("userPrincipalName")) {
							// The match is an exact, case-sensitive comparison, and the first
							// match is returned at once.
							if (((String) jo.get("userPrincipalName")).equals(ms_mails_user)) {
								return (String) jo.get("id");
							}
						}						
					}
				}
			}
    	}
    	
    	// Neither lookup produced an id, so the run cannot address the mailbox and stops here.
    	if (ms_user_id.equals("")) {
    		throw new Exception("Error : Could not find the user! " + ms_mails_user);
    	}
    	
    	return ms_user_id;
	}
	
	/**
	 * Walks the path one display name at a time, listing the children of the folder found so far:
	 * for "Inbox/Reports" it lists /mailFolders, appends "/ID1/", then lists
	 * /mailFolders/ID1/childFolders and appends "/ID2/". Empty segments from leading, trailing or
	 * doubled slashes are skipped, and a name with no match throws.
	 */
	private String get_mails_folder(String ms_user_id, String path) throws Exception {
		String command = "/mailFolders";
		String[] folders = path.split("/");
		for(int x=0; x<folders.length; x++) {
			String folder = folders[x];
			if (folder.equals("")) {
				continue;
			}
			
			// After the first match the command ends in a slash, so appending childFolders turns
			// it into the subfolder listing of the folder just found.
			if (!command.equals("/mailFolders")) {
				command += "childFolders";
			}
			
			String result = "";

			try {
				// Hidden folders are included in the listing so they can be matched by name too.
				result = ms_graph_http_get_call("users/" + ms_user_id + command + "?includeHiddenFolders=true");
			} catch(Exception e) {
				// On a listing failure the user list is logged to help diagnose a wrong user id,
				// then the original exception is rethrown.
				msg("Error: Error on listing mail folders! Username(Id): " + ms_user_id);
				msg("List users:");
				String users = "";
				try {
					users = ms_graph_http_get_call("users/");
					msg(users);
				} catch(Exception ee) {
					msg("List users: " + ee);
				}
				throw e;
			}
			
			Object obj = ((JSONObject)JSONValue.parse(result)).get("value");
			if (obj instanceof JSONArray) {
				JSONArray ja = (JSONArray)obj;
				boolean found = false;
				for(int xx=0; xx<ja.size(); xx++) {
					Object obj2 = ja.get(xx);
					if (obj2 instanceof JSONObject) {
						JSONObject jo = (JSONObject)obj2;
						if (jo.containsKey("displayName")) {
							// The first folder whose display name equals the segment exactly is
							// taken.
							if (((String) jo.get("displayName")).equals(folder)) {
								command += "/" + jo.get("id") + "/";
								found = true;
								break;
							}
						}						
					}
				}
				if (!found) {
					throw new Exception("Error : Could not find folder: " + folder + "in path " + path);
				}
			}
		}
		return command;
	}
	
	private Vector get_messages(String ms_user_id, String ms_mails_folder) throws Exception {
		Vector messages = new Vector();

		int top = 200;
		String ms_mails_max_messages = replace_vars_line(prefs.getProperty("ms_mails_max_messages", "").trim(), (Properties)items.get(0), info);
		msg("Max message number: " + ms_mails_max_messages);
		
		// ms_mails_max_messages must resolve to an integer; the page size is the smaller of it and
		// 200, so 50 gives $top=50.
		int max_message = Integer.parseInt(ms_mails_max_messages);
		if (max_message < 200) {
			top = max_message;
		}
		
		String search = "?$top=" + top;

		String ms_mails_search = replace_vars_line(prefs.getProperty("ms_mails_search", "").trim(), (Properties)items.get(0), info);
		msg("Message search: " + ms_mails_search);
		// The search text is URL-encoded and wrapped in double quotes inside the $search
		// parameter.
		if (!ms_mails_search.equals("")) {
			search = "?$top=" + top + "&$search=\"" + Common.url_encode(ms_mails_search, ":") + "\"";
		}
		
		String filter = "";
		String ms_mails_filter = replace_vars_line(prefs.getProperty("ms_mails_filter", "").trim(), (Properties)items.get(0), info);
		msg("Message filter: " + ms_mails_filter);
		if (!ms_mails_filter.equals("")) {
			// The filter is appended as a separate $filter parameter after the page size and any
			// search.
			filter = "&$filter=" + Common.url_encode(ms_mails_filter, ":(')");
		}
		
        // The trailing slash is stripped so Common.last gets a path ending in the folder id that
        // parse_message_result compares with each message's parentFolderId.
        String folder_id = ms_mails_folder;
        if (folder_id.endsWith("/")) {
        	folder_id = folder_id.substring(0, folder_id.length() - 1);
        }
        folder_id = Common.last(folder_id);
        
        String result = "";
        try {
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages" + search + filter);
		} catch(Exception e) {
			msg("Error on reading messages. Folder: " + ms_mails_folder + " Search: " + search + " Filter: " + filter); 
        	throw e;
		}
        
        messages.addAll(parse_message_result(result, folder_id));
        // Further pages are followed through @odata.nextLink only when more than 200 messages are
        // allowed. With a maximum of 1000, loop is 1000/200 = 5, reduced to 4, so at most five
        // pages of 200 are read in total; paging stops early when a page has no nextLink.
        if (JSONValue.parse(result) != null && ((JSONObject)JSONValue.parse(result)).get("@odata.nextLink") != null && max_message > 200) {
        	int loop = max_message / top;
        	if (loop > 1) {
        		loop = loop - 1;
        	}
            for(int x=0; x<loop; x++) { 
            	// Each pass takes the next-page address from the page fetched just before it.
            	String url = (String)((JSONObject)JSONValue.parse(result)).get("@odata.nextLink");
            	result = ms_graph_http_get_call_with_url(url);
                messages.addAll(parse_message_result(result, folder_id));
                
                if (((JSONObject)JSONValue.parse(result)).get("@odata.nextLink") == null) {
                	break;
                }
            }
        }
        return messages;
	}
	
	/**
	 * Flattens each message object of a listing into a Properties of string fields, keeping the
	 * response order.
	 */
	private Vector parse_message_result(String result, String folder_id) throws Exception {
		Vector messages = new Vector();
		Object obj = ((JSONObject)JSONValue.parse(result)).get("value");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray)obj;
			for(int x=0; x<ja.size(); x++) {
				Object obj2 = ja.get(x);
				if (obj2 instanceof JSONObject) {
					Properties item = new Properties();
					JSONObject jo = (JSONObject)obj2;
					// Messages whose parentFolderId differs from the requested folder id are
					// dropped; a message without the field, or with a null value, is kept.
					if (jo.containsKey("parentFolderId") && jo.get("parentFolderId") != null) {
						if (((String)jo.get("parentFolderId")).equals(folder_id) == false) {
							continue;
						}
					}
					
					Object[] entries = jo.entrySet().toArray();
					for(int i=0; i<entries.length; i++) {
	
						// The key is taken from the entry's "key=value" text, up to the first '='.
						String key2 = entries[i].toString().substring(0, entries[i].toString().indexOf("="));
						// The nested body object becomes mail_body_type and mail_body_content,
						// which the body-as-file step in run reads.
						if (key2.trim().equals("body")) {
		        			JSONObject body = (JSONObject)jo.get(key2);
		        			if (body.containsKey("contentType")) {
			        			item.put("mail_body_type", String.valueOf(body.get("contentType")).trim());
		        			}
		        			if (body.containsKey("content")) {
			        			item.put("mail_body_content", String.valueOf(body.get("content")));
		        			}
	                    	continue;
	                    }
	                    // Sender and from addresses are split into address and display-name
	                    // fields, trimmed.
	                    if (key2.trim().equals("from") && ((JSONObject)jo.get(key2)).get("emailAddress") != null) {
	        				JSONObject from = (JSONObject)((JSONObject)jo.get(key2)).get("emailAddress");
	        				if (from.containsKey("name")) {
	        					item.put("mail_from_name", String.valueOf(from.get("name")).trim());
	        				}
	        				if (from.containsKey("address")) {
	        					item.put("mail_from", String.valueOf(from.get("address")).trim());
	        				}
	                    	continue;
	                    }
	                    if (key2.trim().equals("sender") && ((JSONObject)jo.get(key2.trim())).get("emailAddress") != null) {
	        				JSONObject from = (JSONObject)((JSONObject)jo.get(key2.trim())).get("emailAddress");
	        				if (from.containsKey("name")) {
	        					item.put("mail_sender_name", String.valueOf(from.get("name")).trim());
	        				}
	        				if (from.containsKey("address")) {
	        					item.put("mail_sender", String.valueOf(from.get("address")).trim());
	        				}
	                    	continue;
	                    }
	                    // Recipient lists are joined with commas, so two recipients give mail_to
	                    // "addr1,addr2" and mail_to_names "name1,name2"; entries without
	                    // emailAddress are skipped.
	                    if (key2.trim().equals("toRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
	        				JSONArray toa = (JSONArray)jo.get(key2.trim());
	        				String to = "";
	        				String to_names = "";
	        				for(int xx=0; xx<toa.size(); xx++) {
	        					if (((JSONObject)toa.get(xx)).get("emailAddress") != null) {
	            					JSONObject to_obj = (JSONObject)((JSONObject)toa.get(xx)).get("emailAddress");
	            					if (to_obj.get("address") != null) {
	            						to += ((to.equals("") == true ? "" : ",") + to_obj.get("address").toString().trim()); 
	            					}
	            					if (to_obj.get("name") != null) {
	            						to_names += ((to_names.equals("") == true ? "" : ",") + to_obj.get("name").toString().trim()); 
	            					}
	        					}
	        				}
	        				item.put("mail_to", to); 
	        				item.put("mail_to_names", to_names); 
	                    	continue;
	                    }
	                    if (key2.trim().equals("ccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
	        				JSONArray cca = (JSONArray)jo.get(key2.trim());
	        				String cc = "";
	        				String cc_names = "";
	        				for(int xx=0; xx<cca.size(); xx++) {
	        					if (((JSONObject)cca.get(xx)).get("emailAddress") != null) {
		        					JSONObject cc_obj = (JSONObject)((JSONObject)cca.get(xx)).get("emailAddress");
		        					if (cc_obj.get("address") != null) {
		        						cc += ((cc.equals("") == true ? "" : ",") + cc_obj.get("address").toString().trim()); 
		        					}
		        					if (cc_obj.get("name") != null) {
		        						cc_names += ((cc_names.equals("") == true ? "" : ",") + cc_obj.get("name").toString().trim()); 
		        					}
	        					}
	        				}
	        				item.put("mail_cc", cc); 
	        				item.put("mail_cc_names", cc_names); 
	                    	continue;
	                    }
	                    if (key2.trim().equals("bccRecipients") && jo.get(key2.trim()) instanceof JSONArray) {
	        				JSONArray bcca = (JSONArray)jo.get(key2.trim());
	        				String bcc = "";
	        				String bcc_names = "";
	        				for(int xx=0; xx<bcca.size(); xx++) {
	        					if (((JSONObject)bcca.get(xx)).get("emailAddress") != null) {
		        					JSONObject bcc_obj = (JSONObject)((JSONObject)bcca.get(xx)).get("emailAddress");
		        					if (bcc_obj.get("address") != null) {
		        						bcc += ((bcc.equals("") == true ? "" : ",") + bcc_obj.get("address").toString().trim()); 
		        					}
		        					if (bcc_obj.get("name") != null) {
		        						bcc_names += ((bcc_names.equals("") == true ? "" : ",") + bcc_obj.get("name").toString().trim()); 
		        					}
	        					}
	        				}
	        				item.put("mail_bcc", bcc); 
	        				item.put("mail_bcc_names", bcc_names); 
	                    	continue;
	                    }
	                    if (key2.trim().equals("replyTo") && jo.get(key2.trim()) instanceof JSONArray) {
	        				JSONArray r_toa = (JSONArray)jo.get(key2.trim());
	        				String reply_to = "";
	        				String reply_to_names = "";
	        				for(int xx=0; xx<r_toa.size(); xx++) {
	        					if (((JSONObject)r_toa.get(xx)).get("emailAddress") != null) {
		        					JSONObject reply_to_obj = (JSONObject)((JSONObject)r_toa.get(xx)).get("emailAddress");
		        					if (reply_to_obj.get("address") != null) {
		        						reply_to += ((reply_to.equals("") == true ? "" : ",") + reply_to_obj.get("address").toString().trim()); 
		        					}
		        					if (reply_to_obj.get("name") != null) {
		        						reply_to_names += ((reply_to_names.equals("") == true ? "" : ",") + reply_to_obj.get("name").toString().trim()); 
		        					}
	        					}
	        				}
	        				item.put("mail_reply_to", reply_to); 
	        				item.put("mail_reply_to_names", reply_to_names); 
	                    	continue;
	                    }
	                    // Every other field is stored as "mail_" plus its key, so id becomes
	                    // mail_id, the identifier all later calls use; nested objects are stored
	                    // as their JSON text and nulls as "null".
	                    item.put("mail_" + key2.trim(), String.valueOf(jo.get(key2)).trim());
					}
					// isRead and isDraft are also stored without the prefix, because run tests
					// isRead by that name.
					if (jo.containsKey("isRead")) {
						if (jo.get("isRead") != null) {
							item.put("isRead", jo.get("isRead").toString());
						}
					}
					if (jo.containsKey("isDraft")) {
						if (jo.get("isDraft") != null) {
							item.put("isDraft", jo.get("isDraft").toString());
						}
					}

					messages.add(item);
				}
			}
		}

		return messages;
	}
	
	/**
	 * Returns the id of each message object from a single, unpaged listing of the folder, as
	 * strings in response order; a missing id becomes the text "null".
	 */
	private Vector get_message_indexes(String ms_user_id, String ms_mails_folder) throws Exception {
        String result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages");
        
        Vector message_indexes = new Vector();
		Object obj = ((JSONObject)JSONValue.parse(result)).get("value");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray)obj;
			for(int x=0; x<ja.size(); x++) {
				Object obj2 = ja.get(x);
				if (obj2 instanceof JSONObject) {
					JSONObject jo = (JSONObject)obj2;
					message_indexes.add(String.valueOf(jo.get("id")));
				}
			}
		}
		return message_indexes;
	}
	
	/**
	 * Lists one message's attachments, requesting only the $select fields; each entry becomes a
	 * Properties of those string values keyed without a prefix.
	 */
	private Vector get_attachments(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String result = "";
		try {
			result = ms_graph_http_get_call("users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/attachments?$select=id,name,size,contentType,lastModifiedDateTime");
		} catch(Exception e) {
			msg("Error on reading attachments of message. Folder: " + ms_mails_folder + " Message id: " + message_id);
        	throw e;
		}
		Vector attachments = new Vector();
		Object obj = ((JSONObject)JSONValue.parse(result)).get("value");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray)obj;
			for(int x=0; x<ja.size(); x++) {
				Object obj2 = ja.get(x);
				if (obj2 instanceof JSONObject) {
					Properties item = new Properties();
					JSONObject jo = (JSONObject)obj2;
					Object[] entries = jo.entrySet().toArray();
					for(int i=0; i<entries.length; i++) {

						// The key is the part of the entry's "key=value" text before the first
						// '='.
						String key2 = entries[i].toString().split("=")[0];
						item.put(key2.trim(), String.valueOf(jo.get(key2)).trim());
					}
					attachments.add(item);
				}
			}
		}
		return attachments;
	}

	/**
	 * Writes one stream to the configured destination and returns a file item describing it; the
	 * stream is closed here on every path, so callers must not reuse it except for in-memory
	 * streams.
	 */
	private Properties store_attachment(InputStream in, Properties ms_info, int message_number) throws Exception {
		Properties item = new Properties();
		item.put("the_file_path2", "");

		String url = replace_vars_line(replace_vars_line(prefs.getProperty("ms_mails_download_url", ""), ms_info, info), (Properties)items.get(0), info);
		// A trailing slash is added so the file name can be appended directly to the folder
		// address.
		if (!url.endsWith("/")) {
			url = url + "/";
		}
        VRL vrl = new VRL(url);
        item.put("url", vrl.toString());
        // A value whose first colon is missing or before position 3 is treated as a local path and
        // given a file: prefix; only the item's url field is changed, and the upload below still
        // uses vrl.
        if (item.getProperty("url").indexOf(":") < 3) {
            if (item.getProperty("url").startsWith("/")) {
                item.put("url", "file:/" + item.getProperty("url"));
            }
            else {
                item.put("url", "file://" + item.getProperty("url"));
            }
        }
        item.put("modified", "" + d.getTime());

        String file_name = replace_vars_line(replace_vars_line(prefs.getProperty("ms_mails_filename_pattern", ""), ms_info, info), (Properties)items.get(0), info);
        // Characters unsafe in file names are replaced with underscores after trimming, e.g. "Re:
        // Q1/Q2?.pdf" becomes "Re_ Q1_Q2_.pdf".
        file_name = file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_');
		item.put("the_file_name", file_name);
		item.put("name", file_name);
		item.put("url", item.getProperty("url") + file_name); 

		if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10) {
			msg("VRL results in:"+vrl.safe());
		}
		
		// Mail and attachment fields can replace same-named entries set above; for an attachment,
		// name becomes the attachment's own name. Keys set after this call, and the size fields
		// set at the end, keep the values written here.
		item.putAll(ms_info);
		item.put("the_file_path", vrl.getPath() + file_name);
		item.put("type", "FILE");
		item.put("path", "/" + file_name);
		item.put("mail_index", ms_info.getProperty("mail_index", "0"));
		
        // write the content to the destination
        GenericClient client = null;
        OutputStream out = null;
        int bytesRead = 0;
        byte[] buffer = new byte[32768];
        String bodyText = "";
        long totalBytes = 0; 
        
        if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10) {
        	msg("Connecting to:"+vrl.safe());
        }
        client = Common.getClientReplication(vrl.toString(), "CrushTask7", clientLogIn, prefs.getProperty("name", ""));
	
        try{
            setClientConfig(prefs, client, vrl);
            client.setConfig("simple", prefs.getProperty("simple", "false"));
            client.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
            
            if(vrl.getConfig().size()>0)
    			setClientConfig(vrl.getConfig(), client, vrl);
            
            // An S3 client logs in with the destination's parent path as its third argument; any
            // other client gets "PopImapTask".
            if(client instanceof S3CrushClient)
    			client.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
    		else
    			client.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
            
			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10) {
	            msg("Making folders for:"+new VRL( Common.all_but_last(vrl.toString())).safe());
			}
			// The destination folders are created before the upload so a missing path does not
			// fail the write.
			client.makedirs(vrl.getPath());
			
			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10) {
                msg("Writing file: " + " " + file_name + " to:" + vrl.safe() + " Mail id : " + ms_info.getProperty("mail_id", ""));
            }
            // The upload starts at offset 0 and targets the folder path plus the sanitized file
            // name.
            out = client.upload(vrl.getPath() + file_name, 0, true, true);
            
            // read returns -1 at end of stream, which ends the loop; a zero-length read writes
            // nothing.
            while(bytesRead>=0){ 
                CrushTask.Start.checkStatus(tracker, this);
                bytesRead = in.read(buffer);
                if(bytesRead>0){
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
            }
        }catch(Exception e){
            // An open transfer is aborted before rethrowing, so the caller's retry loop can start
            // a fresh attempt.
            msg(e);
            if(out != null && client != null)
                client.doCommand("abort");
            throw e;
        }finally{
        	// Streams are closed and the client logged out whether the copy succeeded or failed.
        	if (in != null) {
        		in.close();
        	}
			if (out != null) {
				out.close();
			}
			if (client != null) {
				client.logout();
			}
		}

        // The recorded size is the count of bytes actually written, replacing any size copied from
        // the attachment metadata.
        item.put("size", "" + totalBytes);
        item.put("the_file_size", "" + totalBytes);
        // Settings carried in the destination address are copied onto the item as well.
        if(vrl.getConfig().size()>0)
            item.putAll(vrl.getConfig());
        
        return item;
	}
	
	/**
	 * Marks one message as read with a PATCH whose body is {"isRead":true}, making up to five
	 * attempts and throwing the last error if all fail.
	 */
	private void mark_message_as_read(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;
		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				urlc.setDoOutput(true);
				urlc.setRequestMethod("PATCH");
				
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				urlc.setRequestProperty("Accept", "application/json; charset=utf-8");
				
				JSONObject data = new JSONObject();
				data.put("isRead", new Boolean(true));
				
				// The declared length is the UTF-8 byte count of the same JSON text written below,
				// so the header and body agree.
				urlc.setLength(data.toJSONString().getBytes("UTF8").length);
				
				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();

				int code = urlc.getResponseCode();
				// The response is read and the connection closed before the status is judged, on
				// both success and failure.
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					error_message = result;
					msg(result + "\r\n");
					continue;
				}
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + "https://graph.microsoft.com/v1.0/" + command + " Response" + result);
				}
			} catch(Exception e) {
				msg("Error on marking the email as read. Folder : " + ms_mails_folder + " Message id: " + message_id);
				msg(e);
				error_message = e.getMessage();
				continue;
			}
			error_message = "";
			break;
		}
		if (!error_message.equals("")) {
	    	throw new Exception(error_message);
	    }
	}
	
	/**
	 * Copies one message into the folder with the given id through a POST to its copy action,
	 * making up to five attempts and throwing the last error if all fail.
	 */
	private void copy_message(String ms_user_id, String ms_mails_folder, String message_id, String dest_folder_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id + "/copy";
		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				if (x > 0) {
					msg("Retry on copy message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				urlc.setDoOutput(true);
				urlc.setRequestMethod("POST");
				
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				urlc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				urlc.setRequestProperty("Accept", "application/json; charset=utf-8");
				
				JSONObject data = new JSONObject();
				data.put("destinationId", dest_folder_id);
				
				urlc.setLength(data.toJSONString().getBytes("UTF8").length);
				
				OutputStream out = urlc.getOutputStream();
				out.write(data.toString().getBytes("UTF8"));
				out.close();

				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					error_message = "Error : " + result;
					msg(result + "\r\n");
					continue;
				}
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + "https://graph.microsoft.com/v1.0/" + command + " Response" + result);
				}
			} catch(Exception e) {
				msg("Error on copying the email. Source folder : " + ms_mails_folder + " Message id: " + message_id + " Destination folder id: " + dest_folder_id);
				msg(e);
				error_message = "Error : " + e;
				continue;
			}
			error_message = "";
			break;
		}
		if (!error_message.equals("")) {
	    	throw new Exception(error_message);
	    }
	}

	/**
	 * Deletes one message with a DELETE request that has no body, making up to five attempts;
	 * after the last failure it logs the folder and message id and throws.
	 */
	private void delete_message(String ms_user_id, String ms_mails_folder, String message_id) throws Exception {
		String command = "users/" + ms_user_id + ms_mails_folder + "messages/" + message_id;
		String error_message = "";
		for (int x = 0; x < 5; x++) {
			try {
				if (x > 0) {
					msg("Retry on delete message : " + x + " message id : " + message_id);
				}
				URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/" + command), new Properties());
				urlc.setRequestMethod("DELETE");
				
				urlc.setRequestProperty("Authorization", "Bearer " + getBearer());
				
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299) {
					msg(result + "\r\n");
					error_message = result;
					continue;
				}
				
				if (prefs.getProperty("ms_log_graph_response", "false").equals("true")) {
					msg("Microsoft Graph Response : URL : " + "https://graph.microsoft.com/v1.0/" + command + " Response" + result);
				}
			} catch(Exception e) {
				msg(e);
				error_message = "Error : " + e;
				continue;
			}
			error_message = "";
			break;
		}
		if (!error_message.equals("")) {
			msg("Error on deleting the message. Folder: " + ms_mails_folder + " Message id: " + message_id);
	    	throw new Exception(error_message);
	    }
	}
}
