/*
 * Tests the SQL task against an in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it alive between
 * connections, so count() can read what the task wrote. Setup drops and recreates the files table
 * before each test so every test starts with it empty. Items are files whose content is their
 * name, so {size} is the name length: a.txt gives 5 and bb.txt gives 6.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLTaskTest {
	static final String URL = "jdbc:h2:mem:sqltask;DB_CLOSE_DELAY=-1";
	@TempDir
	Path dir;

	@BeforeEach
	void table() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			c.createStatement().execute("DROP TABLE IF EXISTS files");
			c.createStatement().execute("CREATE TABLE files (name VARCHAR(100), size INT)");
		}
	}

	static Properties sql(String query, String... more) {
		// The query takes {name} and {size} from each item; extra key/value pairs add or replace
		// settings.
		Properties t = task("SQLTask", "db_driver", "org.h2.Driver", "db_url", URL, "db_user", "sa", "db_pass", "", "db_query", query);
		for (int x = 0; x < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return t;
	}

	static int count() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM files").executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	Vector files(String... names) throws Exception {
		Vector v = new Vector();
		for (String n : names)
			v.addAll(items(Files.writeString(dir.resolve(n), n).toFile()));
		return v;
	}

	@Test
	void insertsPerItemThenSelectsRowsAsItems() throws Exception {
		// The insert runs once per item, and process_first runs the select once. Two items plus
		// two rows give 4 outputs; each row is 1-based in "row" and appears under both NAME and
		// name, and sql_columns lists labels in upper case.
		Properties info = run(files("a.txt", "bb.txt"), sql("INSERT INTO files VALUES ('{name}', {size})"), sql("SELECT name AS NAME, size FROM files ORDER BY name", "process_first", "true"));
		assertNull(info.get("errors"));
		assertEquals(2, count());
		Vector out = out(info);
		assertEquals(4, out.size());
		Properties row2 = (Properties) out.get(3);
		assertEquals("bb.txt", row2.get("NAME"));
		assertEquals("bb.txt", row2.get("name"));
		assertEquals("6", row2.get("size"));
		assertEquals("2", row2.get("row"));
		assertEquals(java.util.List.of("NAME", "SIZE"), ((Vector) ((Properties) out.get(0)).get("sql_columns")).subList(0, 2));
	}

	@Test
	void updateCountAndRollback() throws Exception {
		Properties info = run(files("a.txt", "it's.txt"), sql("INSERT INTO files VALUES ('{name}', 1)"), sql("UPDATE files SET size = 2 WHERE name = '{name}'"));
		assertNull(info.get("errors"));
		// The second item's update reports a result_count of "1" even though its name holds a
		// quote.
		assertEquals("1", ((Properties) out(info).get(1)).get("result_count")); // the quoted name is a parameter
		// the second item divides by zero: the first insert is rolled back
		info = run(files("c.txt", "dd"), sql("INSERT INTO files VALUES ('{name}', 10 / ({size} - 2))", "rollback", "true"));
		assertNotNull(info.get("errors"));
		assertEquals(2, count());
	}

	@Test
	void driverFromJarAndWrongDriverOrUrl() throws Exception {
		// The H2 jar path comes from the driver's code source; the classloader property is set
		// only for this run and cleared in finally so later runs don't see it.
		String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		System.setProperty("crushftp.security.classloader", "true");
		try {
			Properties info = run(files("a.txt"), sql("INSERT INTO files VALUES ('{name}', 1)", "db_driver_file", jar));
			assertNull(info.get("errors"));
			assertEquals(1, count());
		} finally {
			System.clearProperty("crushftp.security.classloader");
		}
		// A wrong driver class and an unknown URL each set an error and insert nothing, so the
		// count stays 1.
		assertNotNull(run(files("b.txt"), sql("SELECT 1", "db_driver", "no.such.Driver")).get("errors"));
		assertNotNull(run(files("b.txt"), sql("SELECT 1", "db_url", "jdbc:nothing:here")).get("errors"));
		assertEquals(1, count());
	}
}
