/*
 * Tests the Microsoft mail task against a local HTTP server built from a JSON mailbox file; system
 * properties redirect the Graph and login hosts to it. The mailbox has one user with Inbox/Reports
 * (two messages, one of them with three attachments), a hidden Archive folder and a Bulk folder of
 * 205 unread messages. The server writes moves, copies and flag changes back to the file, which
 * messages() reads to check them.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import graph.GraphStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicrosoftMailsTest {
	/**
	 * At 12 bytes REPORT is above the 5-byte minimum that mails() sets, so report.csv is saved.
	 */
	static final byte[] REPORT = "a,b\n1,2\n3,4\n".getBytes();
	@TempDir
	Path dir;
	Path mailbox;
	GraphStandIn graph;

	@BeforeEach
	void start() throws Exception {
		StringBuilder bulk = new StringBuilder();
		// Bulk ids run b0 to b204 with subjects "bulk 0" to "bulk 204", giving 205 messages for
		// the cap and search checks.
		for (int x = 0; x < 205; x++)
			bulk.append(x == 0 ? "" : ",").append("{\"id\":\"b" + x + "\",\"subject\":\"bulk " + x + "\",\"isRead\":false}");
		mailbox = dir.resolve("mailbox.json");
		Files.writeString(mailbox, """
				{"client_id":"app","client_secret":"s3cret","users":[{"id":"u1","userPrincipalName":"bob@example.com","mailFolders":[
				 {"id":"f-in","displayName":"Inbox","childFolders":[{"id":"f-rep","displayName":"Reports","messages":[
				  {"id":"m1","subject":"Monthly report","isRead":false,"from":{"emailAddress":{"address":"alice@example.com","name":"Alice"}},
				   "body":{"contentType":"text","content":"Body one"},
				   "attachments":[{"id":"a1","name":"report.csv","contentType":"text/csv","contentBytes":"%s"},
				                  {"id":"a2","name":"tiny.csv","contentType":"text/csv","contentBytes":"eHl6"},
				                  {"id":"a3","name":"logo.png","contentType":"image/png","contentBytes":"%s"}]},
				  {"id":"m2","subject":"Weekly note","isRead":true,"body":{"contentType":"html","content":"<p>Body two</p>"}}]}]},
				 {"id":"f-arch","displayName":"Archive","isHidden":true},
				 {"id":"f-bulk","displayName":"Bulk","messages":[%s]}]}]}
				""".formatted(Base64.getEncoder().encodeToString(REPORT), Base64.getEncoder().encodeToString(REPORT), bulk));
		// Port 0 lets the server pick a free port, which getPort then reports for the redirects.
		graph = new GraphStandIn(0, mailbox);
		System.setProperty("redirect.graph.microsoft.com", "http://127.0.0.1:" + graph.getPort());
		System.setProperty("redirect.login.microsoftonline.com", "http://127.0.0.1:" + graph.getPort());
	}

	@AfterEach
	void stop() {
		graph.stop();
	}

	/**
	 * The defaults read Inbox/Reports (folders nested with "/"), name files
	 * {mail_index}_{mail_type}, and keep only .csv attachments of at least 5 bytes; extra
	 * key/value pairs override them.
	 */
	Properties mails(String... more) throws Exception {
		Properties t = task("MicrosoftMails", "ms_mails_client_id", "app", "ms_mails_client_secret", "s3cret", "ms_mails_tenant", "t1",
				"ms_mails_user", "bob@example.com", "ms_mails_folder_name", "Inbox/Reports", "ms_mails_max_messages", "10",
				"ms_mails_download_url", "file:" + dir + "/out/", "ms_mails_filename_pattern", "{mail_index}_{mail_type}",
				"ms_mails_file_filter", "*.csv", "ms_mails_file_min_bytes", "5");
		for (int x = 0; x < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return run(new Vector(), t);
	}

	/**
	 * The first index picks a top-level folder and each later one a child folder: messages(0, 0)
	 * is Inbox/Reports and messages(1) is Archive. A folder without a messages key gives an empty
	 * array.
	 */
	JSONArray messages(int... folderPath) throws Exception {
		Object o = ((JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(Files.readString(mailbox))).get("users")).get(0)).get("mailFolders");
		for (int x = 0; x < folderPath.length; x++)
			o = x == 0 ? ((JSONArray) o).get(folderPath[x]) : ((JSONArray) ((JSONObject) o).get("childFolders")).get(folderPath[x]);
		return (JSONArray) ((JSONObject) o).getOrDefault("messages", new JSONArray());
	}

	@Test
	void savesAttachmentsAndBodiesThenMarksCopiesAndDeletes() throws Exception {
		Properties info = mails("ms_mails_save_attachments", "true", "ms_mails_body_as_file", "true", "ms_mails_mark_as_read", "true",
				"ms_mails_copy_folder_name", "Archive", "ms_mails_delete_after_process", "true");
		assertNull(info.get("errors"));
		// Message index 0 plus the attachment name gives 0_report.csv. Bodies are named body with
		// .txt or .html according to contentType, so m1 gives 0_body.txt and m2 gives 1_body.html.
		assertArrayEquals(REPORT, Files.readAllBytes(dir.resolve("out/0_report.csv")));
		assertFalse(dir.resolve("out/0_tiny.csv").toFile().exists()); // under the minimum size
		assertFalse(dir.resolve("out/0_logo.png").toFile().exists()); // not matching the filter
		assertEquals("Body one", Files.readString(dir.resolve("out/0_body.txt")));
		assertEquals("<p>Body two</p>", Files.readString(dir.resolve("out/1_body.html")));
		// Three items: the one saved attachment and the two bodies.
		assertEquals(3, out(info).size());
		assertEquals("Monthly report", ((Properties) out(info).get(0)).get("mail_subject"));
		// Delete empties Reports, Archive holds one copy per message, and isRead true on the copy
		// shows it was marked read before copying.
		assertEquals(0, messages(0, 0).size());
		JSONArray archived = messages(1);
		assertEquals(2, archived.size()); // one copy of each message
		assertEquals(true, ((JSONObject) archived.get(0)).get("isRead"));
	}

	@Test
	void userIdLookupFilterPagingAndMissingFolder() throws Exception {
		// The filter keeps only the unread m1, and get_user_id looks the user up before listing.
		Properties info = mails("ms_mails_get_user_id", "true", "ms_mails_filter", "isRead eq false", "ms_mails_body_as_file", "true");
		assertNull(info.get("errors"));
		assertEquals(1, out(info).size());
		assertEquals("m1", ((Properties) out(info).get(0)).get("mail_id"));
		// A cap of 300 returns all 205 and a cap of 150 limits the count; the "\n" after 1 keeps
		// the search check from matching counts such as 150.
		assertTrue(log(mails("ms_mails_folder_name", "Bulk", "ms_mails_max_messages", "300")).contains("Number of messages: 205"));
		assertTrue(log(mails("ms_mails_folder_name", "Bulk", "ms_mails_max_messages", "150")).contains("Number of messages: 150"));
		assertTrue(log(mails("ms_mails_folder_name", "Bulk", "ms_mails_search", "bulk 199")).contains("Number of messages: 1\n"));
		assertTrue(mails("ms_mails_folder_name", "Inbox/Nope").getProperty("errors").contains("Could not find folder: Nope"));
		// A wrong client secret makes the login fail, so errors is set.
		assertNotNull(mails("ms_mails_client_secret", "wrong").get("errors"));
	}
}
