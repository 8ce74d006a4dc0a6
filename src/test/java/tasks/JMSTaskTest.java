package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs JMSTask against an embedded Artemis broker that accepts AMQP on a free loopback port, with
 * persistence and security off. Each test produces messages from files or text templates and
 * consumes them into files under the test folder. The tests check bodies and header values, errors
 * for missing destinations and unwritable stores, and a consumer that waits for a message sent
 * late.
 */
class JMSTaskTest {
	static EmbeddedActiveMQ broker;
	static String config;
	@TempDir
	Path dir;

	@BeforeAll
	static void startBroker() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// broker can take it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		broker = new EmbeddedActiveMQ();
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP"));
		broker.start();
		// Connection settings in properties form: the factory URL, the credentials, and queue and
		// topic entries that map the names a task asks for to broker destinations.
		config = "connectionfactory.qpidConnectionfactory = amqp://127.0.0.1:" + port + "\nusername = test\npassword = test\nqueue.text = text\nqueue.bytes = bytes\nqueue.files = files\ntopic.news = news\n";
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * Builds JMSTask settings for one destination; the extra arguments are read as key, value
	 * pairs.
	 */
	static Properties jms(String destination, String... more) {
		Properties t = task("JMSTask", "jms_config_data", config, "jms_destination", destination);
		for (int x = 0; x < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return t;
	}

	/**
	 * Consumes with no input items, taking up to max messages and storing each under in/ as
	 * {message_id}.dat.
	 */
	Properties consume(String destination, int max) throws Exception {
		return run(new Vector(), jms(destination, "jms_consumer_mode", "true", "jms_consumer_max_message", "" + max,
				"jms_message_store_url", "file:" + dir + "/in/", "jms_filename_pattern", "{message_id}.dat"));
	}

	static String body(Properties item) throws Exception {
		// Reads the stored file named by the item's url.
		return Files.readString(new File(new com.crushftp.client.VRL(item.getProperty("url")).getPath()).toPath());
	}

	@Test
	void textMessageRoundTrip() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		// {name} is filled from the input item, so the text sent is "hello a.txt".
		Properties sent = run(items(a), jms("text", "jms_producer_mode", "true", "jms_custom_message", "true", "jms_custom_message_text", "true", "jms_message", "hello {name}"));
		assertNull(sent.get("errors"));
		Properties got = consume("text", 1);
		assertNull(got.get("errors"));
		Properties item = (Properties) out(got).get(0);
		assertEquals("hello a.txt", body(item));
		assertEquals("hello a.txt", item.get("message_body"));
		// Colons in the message id become underscores in the stored file's name.
		assertTrue(new File(dir.toFile(), "in/" + item.getProperty("message_id").replace(':', '_') + ".dat").isFile());
	}

	@Test
	void bytesAndFileMessages() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "first file").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "second file").toFile();
		run(items(a), jms("bytes", "jms_producer_mode", "true", "jms_custom_message", "true", "jms_custom_message_bytes", "true", "jms_message", "bytes of {name}"));
		assertEquals("bytes of a.txt", body((Properties) out(consume("bytes", 1)).get(0)));

		Properties sent = run(items(a, b), jms("files", "jms_producer_mode", "true", "jms_send_file_message", "true",
				"jms_persistent_message", "true", "jms_message_time_to_live", "60", "jms_message_priority", "7"));
		assertNull(sent.get("errors"));
		// Three are asked for but only the two sent arrive, in the order the files were given.
		Vector got = out(consume("files", 3));
		assertEquals(2, got.size());
		assertEquals("first file", body((Properties) got.get(0)));
		assertEquals("second file", body((Properties) got.get(1)));
		Properties item = (Properties) got.get(0);
		assertEquals("7", item.get("message_priority"));
		long expires = Long.parseLong(item.getProperty("message_expiration")) - Long.parseLong(item.getProperty("message_timestamp"));
		assertEquals(60000, expires, 5000);
	}

	@Test
	void unstoredMessagesStayAndLateOnesAreStored() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		Properties send = jms("text", "jms_producer_mode", "true", "jms_custom_message", "true", "jms_custom_message_text", "true", "jms_message", "kept {name}");
		run(items(a), send);
		// no folder can be made under a file, so the message is not stored and stays on the broker
		File blocker = Files.writeString(dir.resolve("blocker"), "").toFile();
		// The failed store is reported as an error.
		assertNotNull(run(new Vector(), jms("text", "jms_consumer_mode", "true", "jms_message_store_url", "file:" + blocker + "/in/")).get("errors"));
		assertEquals("kept a.txt", body((Properties) out(consume("text", 1)).get(0)));
		// the first receive times out before the message is sent; its folder is still made
		Thread late = new Thread(() -> {
			try {
				// Waits until a consumer is attached to the queue, then 800 ms more, so the
				// consumer is already waiting when the message goes out.
				while (broker.getActiveMQServer().locateQueue("text").getConsumerCount() == 0)
					Thread.sleep(20);
				Thread.sleep(800);
				run(items(a), send);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		late.start();
		Properties got = run(new Vector(), jms("text", "jms_consumer_mode", "true", "jms_consumer_timeout", "300", "jms_consumer_max_message", "15",
				"jms_message_store_url", "file:" + dir + "/late/", "jms_filename_pattern", "m.dat"));
		// Joining before the asserts makes sure the late send has finished.
		late.join();
		assertNull(got.get("errors"));
		assertEquals("kept a.txt", body((Properties) out(got).get(0)));
	}

	@Test
	void destinationsComeFromQueueOrTopicEntries() throws Exception {
		Properties info = run(new Vector(), jms("nowhere", "jms_producer_mode", "true"));
		// A destination with no queue or topic entry in the settings fails with this message.
		assertTrue(info.getProperty("errors").contains("Could not find destination"));
		// a topic entry is found too
		assertNull(run(new Vector(), jms("news", "jms_producer_mode", "true", "jms_custom_message", "true", "jms_custom_message_text", "true", "jms_message", "n")).get("errors"));
	}
}
