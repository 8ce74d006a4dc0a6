/*
 * Tests tasks that work only on local files in a JUnit temp folder: making folders, writing and
 * reading a cached item list, and setting user variables in their scopes, parse forms and list
 * forms. Each file's content is its own name, so its size is the length of that name, which the
 * {size} checks depend on.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import com.crushftp.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalTasksTest {
	@TempDir
	Path dir;

	File file(String name) throws Exception {
		// For example, "u1.txt" is 6 bytes and "u22.txt" is 7.
		return Files.writeString(dir.resolve(name), name).toFile();
	}

	@Test
	void makeDirectoryMakesAFolderPerMatchingItem() throws Exception {
		// Folders are made only for the two .txt items, but all three items come out of the task.
		Properties info = run(items(file("a.txt"), file("b.txt"), file("c.log")), task("MakeDirectoryTask", "sourceFilter", "*.txt", "destPath", "file://" + dir + "/out/{name}/"));
		assertTrue(new File(dir.toFile(), "out/a.txt").isDirectory());
		assertTrue(new File(dir.toFile(), "out/b.txt").isDirectory());
		assertFalse(new File(dir.toFile(), "out/c.log").exists());
		assertEquals(3, out(info).size());
		assertNull(info.get("errors"));
	}

	@Test
	void makeDirectoryBranches() throws Exception {
		// a filter that matches nothing makes nothing and is no error
		Properties info = run(items(file("a.txt")), task("MakeDirectoryTask", "sourceFilter", "*.pdf", "destPath", "file:" + dir + "/none/"));
		assertFalse(new File(dir.toFile(), "none").exists());
		assertNull(info.get("errors"));
		// one destination for two items is made once
		info = run(items(file("b.txt"), file("c.txt")), task("MakeDirectoryTask", "destPath", "file:///" + dir + "/same/"));
		assertEquals(1, log(info).split("MakeDirectory:").length - 1);
		// process_first stops after the first
		run(items(file("d.txt"), file("e.txt")), task("MakeDirectoryTask", "destPath", "file:" + dir + "/first/{name}/", "process_first", "true"));
		// Only d.txt gets a folder, so the list holds just that name.
		assertArrayEquals(new String[] { "d.txt" }, new File(dir.toFile(), "first").list());
		// no input items: one folder from info
		Properties given = new Properties();
		given.put("folder", "fromInfo");
		// With no items, {folder} is filled from the given info, one folder is made, and no items
		// come out.
		info = Jobs.run(job(task("MakeDirectoryTask", "destPath", "file:" + dir + "/{folder}/")), new Vector(), given);
		assertTrue(new File(dir.toFile(), "fromInfo").isDirectory());
		assertEquals(0, out(info).size());
		// the client failing (a file in the way) sets the error and passes the item on
		file("blocker");
		info = run(items(file("f.txt")), task("MakeDirectoryTask", "destPath", "file:" + dir + "/blocker/sub/"));
		assertTrue(info.getProperty("errors").contains("Unable to create folder"));
		assertEquals(1, out(info).size());
	}

	@Test
	void findCacheWritesAndReadsTheListBack() throws Exception {
		Vector list = items(file("a.txt"), file("b.txt"));
		Properties info = new Properties();
		info.put("cache_files", list);
		// Write mode saves the list stored under cache_files in info to cache_folder/cache_name;
		// the check on files.tmp shows no temporary file is left behind.
		Jobs.run(job(task("FindCacheTask", "cache_mode", "write", "cache_folder", dir + "/", "cache_name", "files")), items(file("x")), info);
		assertTrue(new File(dir.toFile(), "files").isFile());
		assertFalse(new File(dir.toFile(), "files.tmp").exists());
		// the file: URL form reaches the same file
		Properties read = Jobs.run(job(task("FindCacheTask", "cache_mode", "read", "cache_folder", "file://" + dir + "/", "cache_name", "files")), new Vector(), new Properties());
		assertEquals(list, read.get("cache_files"));
		assertNull(read.get("errors"));
		// a missing cache file gives nothing in info
		read = Jobs.run(job(task("FindCacheTask", "cache_folder", dir + "/", "cache_name", "missing")), new Vector(), new Properties());
		assertNull(read.get("cache_missing"));
		assertNull(read.get("errors"));
	}

	@Test
	void userVariablesReachTheNextTask() throws Exception {
		// The persistent variables map is reset so PERSIST_ values start empty, and the prefs
		// folder is where persistent_job_variables.XML is written.
		Common.System2.put("persistent_variables", new Properties());
		System.setProperty("crushftp.prefs", dir + "/");
		// Each varNameN/varValueN pair sets one more variable, and the prefix picks its scope. The
		// second task joins them all, and info shows its value after the last item, b.txt: G + P +
		// U + I1 (from I{index}) + L (ITEM_EXECUTE_LOG read back as {execute_log}) + N + b.txt
		// gives "GPUI1LNb.txt".
		Properties info = run(items(file("a.txt"), file("b.txt")),
				task("UserVariableTask", "varName", "GLOBAL_g", "varValue", "G", "varName1", "PERSIST_p", "varValue1", "P", "varName2", "USER_INFO_u", "varValue2", "U",
						"varName3", "ITEM_i", "varValue3", "I{index}", "varName4", "ITEM_EXECUTE_LOG", "varValue4", "L", "varName5", "INFO_n", "varValue5", "N", "varName6", "plain", "varValue6", "{name}"),
				task("UserVariableTask", "varName", "seen", "varValue", "{GLOBAL_g}{PERSIST_p}{USER_INFO_u}{ITEM_i}{execute_log}{INFO_n}{plain}"));
		assertEquals("GPUI1LNb.txt", info.getProperty("seen"));
		assertTrue(new File(dir.toFile(), "persistent_job_variables.XML").isFile());
		assertNull(info.get("errors"));
	}

	@Test
	void persistentVariableOutlivesTheRunnerRun() throws Exception {
		System.setProperty("crushftp.prefs", dir + "/");
		new File(dir.toFile(), "jobs").mkdir();
		Common.writeXMLObject(dir + "/jobs/count.XML", job(task("UserVariableTask", "varName", "PERSIST_n", "varValue", "{PERSIST_n}x")), "job");
		for (int run = 0; run < 2; run++) {
			// System2 is cleared before each run, yet the second run still sees the first run's
			// value. On the first run {PERSIST_n} is not yet set, so it stays as literal text,
			// giving "{PERSIST_n}x", and the second run adds another x.
			Common.System2.clear();
			crushftp.server.JobRunner.main(new String[] { "count" });
		}
		assertEquals("{PERSIST_n}xx", ((Properties) Common.System2.get("persistent_variables")).get("PERSIST_n"));
	}

	@Test
	void userVariableParsingForms() throws Exception {
		// The HMAC key is passed in Base64 inside the start tag; below, the test recomputes
		// HmacSHA256 of the item name with the raw key and compares the Base64 results.
		String key = Base64.getEncoder().encodeToString("secret".getBytes());
		// Parsed properties, JSON and XML spread their keys into the item. The JSON number 5 comes
		// out as the string "5", malformed JSON sets no error, and the db_password value is masked
		// in the log.
		Properties info = run(items(file("a.txt")),
				task("UserVariableTask", "varName", "ITEM_props", "varValue", "{properties_parse_start}p1=one\np2=two{properties_parse_end}",
						"varName1", "ITEM_json", "varValue1", "{json_parse_start}{\"j1\":\"x\",\"j2\":5}{json_parse_end}",
						"varName2", "ITEM_xml", "varValue2", "{xml_parse_start}<r type=\"properties\"><x1>y</x1></r>{xml_parse_end}",
						"varName3", "ITEM_sig", "varValue3", "{sign_hmacsha256_start:" + key + "}{name}{sign_hmacsha256_end}",
						"varName4", "ITEM_bad", "varValue4", "{json_parse_start}{not json{json_parse_end}",
						"varName5", "db_password", "varValue5", "hunter2"));
		Properties item = (Properties) out(info).get(0);
		assertEquals("one", item.get("p1"));
		assertEquals("two", item.get("p2"));
		assertEquals("x", item.get("j1"));
		assertEquals("5", item.get("j2"));
		assertEquals("y", item.get("x1"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal("a.txt".getBytes("UTF-8"))), item.get("sign_hmacsha256_value"));
		assertTrue(log(info).contains("db_password=**********"));
		assertFalse(log(info).contains("hunter2"));
		assertNull(info.get("errors"));
		// a JSON array gives one new item per element
		info = run(items(file("b.txt")), task("UserVariableTask", "varName", "ITEM_a", "varValue", "{json_parse_start}[{\"k\":1},{\"k\":2}]{json_parse_end}"));
		assertEquals(3, out(info).size());
		assertEquals("json://1/", ((Properties) out(info).get(2)).get("url"));
		assertEquals("2", ((Properties) out(info).get(2)).get("k"));
	}

	@Test
	void userVariableListsAndItemChoice() throws Exception {
		Vector two = items(file("a.txt"), file("b.txt"));
		// save_list stores the whole current list under "saved", add_list puts the items under
		// "added", and load_list reads "added" back as the item list, so the output equals the two
		// inputs.
		Properties info = run(two, task("UserVariableTask", "varName", "INFO_s", "varValue", "{save_list_start}saved{save_list_end}", "use_first", "true"),
				task("UserVariableTask", "varName", "INFO_a", "varValue", "{add_list_start}added{add_list_end}"),
				task("UserVariableTask", "varName", "INFO_l", "varValue", "{load_list_start}added{load_list_end}", "use_first", "true"));
		assertEquals(2, ((Vector) info.get("saved")).size());
		assertEquals(two, info.get("added"));
		assertEquals(two, out(info));
		// With remove_item set on two items, only c.txt comes out.
		info = run(items(file("c.txt"), file("d.txt")), task("UserVariableTask", "varName", "x", "varValue", "1", "remove_item", "true"));
		assertEquals(1, out(info).size());
		assertEquals("c.txt", ((Properties) out(info).get(0)).get("name"));
		// a {share:...} value is made from all the items and given to each
		info = run(items(file("u1.txt"), file("u22.txt")), task("UserVariableTask", "varName", "ITEM_all", "varValue", "{share:name}", "varName1", "ITEM_sizes", "varValue1", "{share:}{size}"));
		for (Object item : out(info)) {
			assertEquals("u1.txt,u22.txt", ((Properties) item).get("ITEM_all"));
			assertEquals("6,7", ((Properties) item).get("ITEM_sizes"));
		}
	}
}
