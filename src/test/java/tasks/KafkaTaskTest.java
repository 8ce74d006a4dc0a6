package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs KafkaTask against a one-node Kafka cluster started for the test class, then reads the topic
 * back with a plain consumer. It checks that a large file is sent as ordered, numbered chunks that
 * rebuild the file and that folders are skipped. It also checks that a custom client config with a
 * custom topic, key and message is used, and that an unreachable broker is reported as an error.
 */
class KafkaTaskTest {
	static KafkaClusterTestKit cluster;
	static String host;
	static String port;
	@TempDir
	Path dir;

	@BeforeAll
	static void startBroker() throws Exception {
		// One node acts as both broker and controller.
		cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
		cluster.format();
		cluster.startup();
		cluster.waitForReadyBrokers();
		String bootstrap = cluster.bootstrapServers().split(",")[0];
		// Host and port are split at the last colon, so a host containing colons keeps everything
		// but the port.
		host = bootstrap.substring(0, bootstrap.lastIndexOf(':'));
		port = bootstrap.substring(bootstrap.lastIndexOf(':') + 1);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		cluster.close();
	}

	/**
	 * Reads partition 0 from the start, polling in 500 ms steps until at least expected records
	 * arrive or 30 seconds pass. It can return fewer, or more if a poll brings extra.
	 */
	static List<ConsumerRecord<String, byte[]>> readTopic(String topic, int expected) {
		Properties p = new Properties();
		p.put("bootstrap.servers", cluster.bootstrapServers());
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new ByteArrayDeserializer())) {
			TopicPartition tp = new TopicPartition(topic, 0);
			consumer.assign(List.of(tp));
			consumer.seekToBeginning(List.of(tp));
			List<ConsumerRecord<String, byte[]>> records = new ArrayList<>();
			long end = System.currentTimeMillis() + 30000;
			while (records.size() < expected && System.currentTimeMillis() < end)
				consumer.poll(Duration.ofMillis(500)).forEach(records::add);
			return records;
		}
	}

	@Test
	void sendsEachFileInChunksAndSkipsFolders() throws Exception {
		// 150000 random bytes, seeded so the content is the same on every run; readTopic waits for
		// three records.
		byte[] data = new byte[150000];
		new Random(1).nextBytes(data);
		File big = dir.resolve("big.bin").toFile();
		Files.write(big.toPath(), data);
		File folder = dir.resolve("sub").toFile();
		folder.mkdir();
		Properties info = run(items(big, folder), task("KafkaTask", "kafka_host", host, "kafka_port", port, "kafka_topic_name", "files"));
		assertNull(info.get("errors"));
		List<ConsumerRecord<String, byte[]>> records = readTopic("files", 3);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int x = 0; x < records.size(); x++) {
			// Keys are the chunk numbers "0", "1", ... in order, and the values joined back equal
			// the file.
			assertEquals("" + x, records.get(x).key());
			joined.write(records.get(x).value());
		}
		assertArrayEquals(data, joined.toByteArray());
		assertTrue(log(info).contains("KafkaTask item :file:" + big.getPath()));
		// The folder gets no item line in the log.
		assertFalse(log(info).contains("KafkaTask item :file:" + folder.getPath()));
	}

	@Test
	void customTopicAndCustomConfigAndMissingBroker() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "b").toFile();
		Properties info = run(items(a, b), task("KafkaTask", "kafka_custom_config", "true", "kafka_custom_config_data",
				"bootstrap.servers=" + cluster.bootstrapServers() + "\nkey.serializer=org.apache.kafka.common.serialization.StringSerializer\nvalue.serializer=org.apache.kafka.common.serialization.ByteArraySerializer\n",
				"kafka_costum_topic", "true", "kafka_topic_name", "notes", "kafka_message_key", "k-{name}", "kafka_topic_message", "file {name}"));
		assertNull(info.get("errors"));
		List<ConsumerRecord<String, byte[]>> records = readTopic("notes", 1);
		// Only one record arrives though two items were given, and it carries the first item's
		// name a.txt.
		assertEquals(1, records.size());
		assertEquals("k-a.txt", records.get(0).key());
		assertEquals("file a.txt", new String(records.get(0).value(), "UTF-8"));
		// A port that was just free has no broker, so sending fails.
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		info = run(items(a), task("KafkaTask", "kafka_host", "127.0.0.1", "kafka_port", "" + free, "kafka_topic_name", "nowhere"));
		assertNotNull(info.get("errors"));
		// The item still comes out as a new item despite the error.
		assertEquals(1, out(info).size());
	}
}
