/*
 * Publishes task items to Kafka topics. `run` builds producer settings either from a raw
 * properties text held in prefs or from individual host, port and credential prefs. It then walks
 * the items that pass the source filter. In custom-topic mode it sends one templated message and
 * stops. Otherwise it downloads each file item through a replication client and streams it to the
 * topic as consecutive chunk messages. The producer is closed when the loop ends, and any failure
 * is recorded on the task together with the item being processed.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaTask extends Task {

	public KafkaTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task synchronously on the calling thread; callers always get null back.
	 */
	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		try {
			try {
				Thread.currentThread().setContextClassLoader(Common.common_classLoader);
			} catch (Exception e) {
				msg(e);
			}

			Properties fake_item = null;
			// With no input items a placeholder item is added so the loop still runs once, which
			// lets custom-topic mode send its message even when no files were passed in.
			if (this.items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				this.items.addElement(fake_item);
			}

			msg("Starting kafka processing...");

			Properties props = new Properties();

			// In custom mode the text is parsed as Java properties; a parse failure is only
			// logged, so the producer is then built from whatever `props` holds.
			if (this.prefs.getProperty("kafka_custom_config", "false").equals("true")) {
				msg("Loading custom kafka config...");
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(this.prefs.getProperty("kafka_custom_config_data", "").getBytes("UTF8"));
					props.load(bais);
				} catch (Exception e) {
					msg(e);
				}
			} else {
				msg("Configuring kafka settings from task preferences...");
				// For example, host "broker1" with no port pref gives "broker1:9092".
				props.put("bootstrap.servers", this.prefs.getProperty("kafka_host", "localhost") + ":" + this.prefs.getProperty("kafka_port", "9092"));
				props.put("client.id", "CrushFTP");
				props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
				props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
				// These settings bound how long a send may block waiting for metadata and how long
				// a broker reply may take, so an unreachable broker fails the task instead of
				// hanging it.
				props.put("max.block.ms", "10000");
				props.put("request.timeout.ms", "20000");

				// SASL settings are added only when a username is set; without one the connection
				// gets no security settings at all.
				if (!this.prefs.getProperty("kafka_username", "").equals("")) {
					if (this.prefs.getProperty("kafka_ssl", "false").equals("false")) {
						props.put("security.protocol", "SASL_PLAINTEXT");
					} else {
						props.put("security.protocol", "SASL_SSL");

						if (!this.prefs.getProperty("kafka_keystore_path", "").equals("")) {
							props.put("ssl.keystore.location", this.prefs.getProperty("kafka_keystore_path", ""));
							props.put("ssl.keystore.password", Common.encryptDecrypt(this.prefs.getProperty("kafka_keystore_pass", ""), false));
						}
						// Without a truststore path the JVM's default cacerts file is used, with
						// the password "changeit" unless a truststore password pref is set.
						if (this.prefs.getProperty("kafka_truststore_path", "").equals("")) {
							props.put("ssl.truststore.location", System.getProperty("java.home") + "/lib/security/cacerts");

							if (this.prefs.getProperty("kafka_truststore_pass", "").equals("")) {
								props.put("ssl.truststore.password", "changeit");
							} else {
								props.put("ssl.truststore.password", Common.encryptDecrypt(this.prefs.getProperty("kafka_truststore_pass", ""), false));
							}
						} else {
							props.put("ssl.truststore.location", this.prefs.getProperty("kafka_truststore_path", ""));
							props.put("ssl.truststore.password", Common.encryptDecrypt(this.prefs.getProperty("kafka_truststore_pass", ""), false));
						}

						if (this.prefs.getProperty("kafka_ssl_endpoint_algoritm", "true").equals("false")) {
							// Blanking the identification algorithm turns off broker hostname
							// verification for SSL.
							props.put("ssl.endpoint.identification.algorithm", "");
						}
					}

					props.put("sasl.mechanism", "PLAIN");
					// The username and the password, after passing through
					// `Common.encryptDecrypt`, are placed inside double quotes in the JAAS line.
					props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required \n" + "username=\"" + this.prefs.getProperty("kafka_username", "") + "\" \n" + "password=\"" + Common.encryptDecrypt(this.prefs.getProperty("kafka_password", ""), false) + "\";");
				}
			}

			msg("Initializing Kafka producer...");

			KafkaProducer producer = new KafkaProducer(props);

			msg("Processing items with kafka...");

			try {
				for (int x = 0; x < this.items.size(); x++) {
					Start.checkStatus(this.tracker, this);
					Properties item = (Properties) this.items.elementAt(x);
					this.lastItem = item;
					String url = item.getProperty("url");
					// Items whose decoded url does not match the decoded `sourceFilter`, after
					// variable replacement, are skipped entirely.
					if (Common.do_search(Common.url_decode(this.replace_vars_line(this.prefs.getProperty("sourceFilter"), item, this.info)), Common.url_decode(url), false, 0)) {
						Start.checkStatus(this.tracker, this);

						VRL vrl = new VRL(url);

						String name = replace_vars_line(prefs.getProperty("kafka_topic_name", "test"), item, info);
						// Custom-topic mode sends a single message built from the templated key
						// and body at the first matching item. It passes the full item list on and
						// ends the loop.
						if (this.prefs.getProperty("kafka_costum_topic", "false").equals("true")) {
							msg("KafkaTask one item only...");

							sendData(producer, name, replace_vars_line(this.prefs.getProperty("kafka_message_key", ""), item, this.info), replace_vars_line(this.prefs.getProperty("kafka_topic_message", ""), item, this.info).getBytes("UTF8"));

							this.newItems = items;
							break;
						} else {
							// Paths ending in "/" are treated as directories and skipped, without
							// being logged or added to `newItems`.
							if (!vrl.getPath().endsWith("/")) {
								msg("KafkaTask item :" + vrl.safe());

								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								GenericClient c = Common.getClientReplication(vrl.toString(), "CrushTask7", null, prefs.getProperty("name", ""));
								setClientConfig(prefs, c, vrl);
								c.setupConfig(tempPrefs, item);
								if (c instanceof S3CrushClient) {
									// S3 clients log in with the file's parent directory; other
									// clients log in with the fixed label "KafkaTask".
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								} else {
									c.login(vrl.getUsername(), vrl.getPassword(), "KafkaTask");
								}

								Start.checkStatus(this.tracker, this);

								InputStream in = null;
								try {
									in = c.download(vrl.getPath(), 0, -1, true);

									// Each message carries at most 65535 bytes, and chunk sizes
									// follow what each read returns. A 150000-byte file therefore
									// yields at least three messages, keyed "0", "1", "2" and so
									// on.
									byte[] b = new byte[65535];
									int bytes_read = 0;

									// each chunk of the file goes out as one message keyed by its index
									int count = 0;
									while (bytes_read >= 0) {
										Start.checkStatus(this.tracker, this);
										bytes_read = in.read(b);

										// A zero-byte read sends nothing and does not advance
										// `count`; the loop ends when read returns -1.
										if (bytes_read > 0) {
											sendData(producer, name, "" + count, Arrays.copyOf(b, bytes_read));
											count++;
										}
									}
									in.close();
								} catch (Exception e) {
									if (in != null) {
										in.close();
									}
									// Errors whose text contains "exists" are swallowed, and the
									// item still counts as a success. Any other error logs out and
									// is rethrown to the outer handler.
									if ((e + "").toLowerCase().indexOf("exists") < 0) {
										c.logout();
										throw e;
									}
								}
								c.logout();
								log(true, "true", item);
								addStat(item, true);
								this.newItems.add(item);

								if (this.prefs.getProperty("process_first", "false").equals("true")) {
									break;
								}
							}
						}
					}
				}
				msg("Finished processing items with kafka...");
			} finally {
				// The producer is closed even when the loop throws.
				producer.close();
			}
		} catch (Exception e) {
			this.error = e;
			this.drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// The item being processed when the failure happened is passed on, without adding it
			// twice if it is already listed.
			if (this.newItems.indexOf(this.lastItem) < 0) {
				this.newItems.addElement(this.lastItem);
			}
		}
	}

	/**
	 * Blocks on `get()` until the broker acknowledges, so messages are sent one at a time in
	 * order. A failure is logged and rethrown, which aborts `run` through its outer catch.
	 */
	public void sendData(KafkaProducer producer, String topic, String key, byte[] value) throws Exception {
		ProducerRecord<String, byte[]> data = new ProducerRecord(topic, key, value);

		RecordMetadata metadata = null;
		try {
			metadata = (RecordMetadata) producer.send(data).get();
			msg(" Producer1: Sent: {" + key + ":" + topic + "}" + ", topic: " + metadata.topic() + ", partition: " + metadata.partition() + ", offset: " + metadata.offset());
		} catch (Exception e) {
			msg(e);
			throw e;
		}
	}
}
