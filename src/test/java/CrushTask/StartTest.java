/*
 * Runs jobs through Start end to end. One is a stored example job that makes a folder per input
 * file and records the last folder in a job variable. The other has a tracker already marked
 * cancelled and must stop before doing any work.
 */
package CrushTask;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.Jobs;

class StartTest {

	@Test
	void exampleJobMakesAFolderPerFileAndSetsItsVariable(@TempDir Path dir) throws Exception {
		// Points job loading at the example folder so loadJob can find MakeFolders.
		System.setProperty("crushftp.prefs", "example/");
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "b").toFile();
		Properties info = Jobs.run(Start.loadJob("MakeFolders"), Jobs.items(a, b), new Properties());
		assertTrue(new File(dir.toFile(), "a.txt_folder").isDirectory());
		assertTrue(new File(dir.toFile(), "b.txt_folder").isDirectory());
		// b is the second item, so its folder is the last value written to the variable.
		assertEquals(b.getAbsolutePath() + "_folder/", info.getProperty("last_folder"));
		assertEquals(2, Jobs.out(info).size());
		assertNull(info.get("errors"));
	}

	@Test
	void cancelledTrackerStopsTheJob(@TempDir Path dir) throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		Properties tracker = new Properties();
		tracker.put("status", "cancelled");
		Properties job = Jobs.job(Jobs.task("MakeDirectoryTask", "destPath", "file:/" + dir + "/{name}_x/"));
		Properties info = new Properties();
		try {
			new Start().doTasks(new Vector(), (Vector) job.get("tasks"), tracker, Jobs.items(a), info, new Vector(), new java.util.Date(), false, new Vector(), 50, null, true);
			assertTrue(info.getProperty("errors").contains("cancelled"));
		} catch (Exception e) { // the wait for the task's thread may see the cancel first
			assertTrue(e.getMessage().contains("cancelled"));
		}
		// Whichever way the cancel surfaced, the task's folder must not exist.
		assertFalse(new File(dir.toFile(), "a.txt_x").exists());
		// The tracker still says cancelled, so checking it again throws.
		assertThrows(Exception.class, () -> Start.checkStatus(tracker, null));
	}
}
