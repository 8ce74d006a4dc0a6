/*
 * Bridges file transfer tasks and a JMS broker. It builds a JNDI context from the jms_config_data
 * prefs, which default to the Qpid initial context factory, opens one connection and session, and
 * resolves the destination as a topic or a queue. In producer mode each matching item is sent as a
 * custom text or bytes message, or as a bytes message holding the file's content. In consumer mode
 * received messages are written as files, and their stat entries go to newItems. If both mode
 * flags are true, producer mode wins. The session and connection are closed in run's finally block
 * whatever happens.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.qpid.jms.JmsConnectionFactory;

public class JMSTask extends Task {

	public JMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the task on the calling thread and returns null instead of a follow-on task.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		Connection connection = null;
		Session session = null;
		try{
			// JNDI loads the named initial context factory through the thread's context class
			// loader, so it is pointed at the shared loader first. A failure here is only logged.
			Thread.currentThread().setContextClassLoader(Common.common_classLoader);
		}catch(Exception e){
			msg(e);
		}
		try {
			Properties fake_item = null;
			
			if (items.size() == 0) {
				//add a fake item so there is something to work with
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");// this is just a virtual local item, so don't bother calculating a URL
				fake_item.put("name", "fake empty name");// this is just a virtual local item, so don't bother calculating a name
				fake_item.put("the_file_name", "fake empty name");// this is just a virtual local item, so don't bother calculating a name
				fake_item.put("the_file_path", "/nothing/");// this is just a virtual local item, so don't bother calculating a name
				items.addElement(fake_item);
			}
			
			msg("Starting JMS processing...");
			Properties p = new Properties();
			// The config is properties text, with variables filled in from the first item. A load
			// failure is only logged, and the defaults below still apply.
			if (!prefs.getProperty("jms_config_data","").equals("")){
				msg("Loading JMS config...");
				try{
					ByteArrayInputStream bais = new ByteArrayInputStream(replace_vars_line(prefs.getProperty("jms_config_data",""),(Properties)items.get(0), info).getBytes("UTF8"));
					p.load(bais);
				}catch(Exception e){
					msg(e);
				}
			}
			if (!p.containsKey("java.naming.factory.initial"))
				p.put("java.naming.factory.initial","org.apache.qpid.jms.jndi.JmsInitialContextFactory");
			if (!p.containsKey("sasl.enabled.mechanisms"))
				p.put("sasl.enabled.mechanisms","PLAIN");
			Context context = new InitialContext(p);
			// The config must define a connection factory under this exact lookup name, or lookup
			// throws.
			JmsConnectionFactory connectionFactory = (JmsConnectionFactory) context.lookup("qpidConnectionfactory");
			// Credentials are passed only when both keys are present. Otherwise the factory's own
			// settings are used.
			if (p.containsKey("username")&&p.containsKey("password")){
				connection = connectionFactory.createConnection(p.getProperty("username", ""),p.getProperty("password", ""));
			}else {
				connection = connectionFactory.createConnection();
			}
			// CLIENT_ACKNOWLEDGE means a consumed message is acknowledged only by the explicit
			// acknowledge calls in consumeMessages.
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			String dest_name = replace_vars_line(prefs.getProperty("jms_destination", ""),(Properties)items.get(0), info);
			Destination destination = null;
			// The destination kind comes from the config keys. For example, the name "orders"
			// needs "topic.orders" or "queue.orders". If both exist, topic is checked first. If
			// neither exists, an exception is thrown.
			if (p.containsKey("topic."+dest_name)){
				destination = session.createTopic(dest_name);
			}else if (p.containsKey("queue."+dest_name)){
				destination = session.createQueue(dest_name);
			}
			
			if (destination == null){
				throw new Exception("Error: Could not find destination!");
			}
			// If neither mode flag is "true", the task connects and closes without sending or
			// receiving. Only the consumer path starts the connection, since delivery to consumers
			// waits for start.
			if (prefs.getProperty("jms_producer_mode", "false").equals("true")){
				sendMessages(session, destination);
			}else if (prefs.getProperty("jms_consumer_mode", "false").equals("true")){
				connection.start();
				consumeMessages(session, destination);
			}
			
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// so no duplicates
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}finally{
			if (session != null){
				try{
					session.close();
				}catch(Exception e){
					msg(e);
				}
			}
			if (connection != null){
				try{
					connection.close();
				}catch(Exception e){
					msg(e);
				}
			}
		}
		
	}
	
	/**
	 * Makes at most max receive calls, each waiting up to timeout milliseconds. A timed-out
	 * receive returns null and still uses up one iteration, so the defaults give up to ten waits
	 * of one second. A negative max is raised to 1.
	 */
	private void consumeMessages(Session session, Destination dest) throws Exception{
		msg("Processing incoming messages with JMS Consumer...");
		long timeout = Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000"));
		long max = Long.parseLong(prefs.getProperty("jms_consumer_max_message", "10"));
		if (max < 0){
			max = 1;
		}
		MessageConsumer mc = null;
		boolean folders_made = false;
		try{
			mc = session.createConsumer(dest);
			for(int x = 0; x < max; x++){
				Start.checkStatus(tracker, this);
				Message m = mc.receive(timeout);
				if (m != null){
					String message_id = "";
					if (m.getJMSMessageID() != null){
						message_id = m.getJMSMessageID();
					}
					msg("Message info: Message id="+message_id+" Priority= "+m.getJMSPriority() +" Delivery Mode="+m.getJMSDeliveryMode()+" Expiration="+m.getJMSExpiration());
					Properties m_info = getMessageInfo(m);
					
					// The store URL and file name may use message variables from getMessageInfo. A
					// trailing slash is added so that the file name can be appended to the path.
					String url = replace_vars_line(prefs.getProperty("jms_message_store_url", ""), m_info, info);
					if (!url.endsWith("/")){
						url += "/";
					}
					VRL vrl = new VRL(url);
					// For example, "a:b/c?.txt" becomes "a_b_c_.txt", so the name cannot add path
					// levels.
					String file_name = replace_vars_line(prefs.getProperty("jms_filename_pattern", "test.txt"), m_info, info);
					//replace reserved characters with underscores
					file_name = file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_')
							.replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_')
							.replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_');
					// A new client is created and logged in for each message, and it is logged out
					// in the finally block below.
					GenericClient c = com.crushftp.client.Common.getClientReplication(vrl.toString(), "CrushTask7", clientLogIn, prefs.getProperty("name", ""));
					OutputStream out = null;
					try{
						setClientConfig(prefs, c, vrl);
						// Settings carried in the VRL's own config are applied after prefs, so
						// they override them.
						if (vrl.getConfig().size() > 0){
							setClientConfig(vrl.getConfig(), c, vrl);
						}
						if (c instanceof S3CrushClient){
			            	c.login(vrl.getUsername(), vrl.getPassword(),Common.all_but_last(vrl.getPath()));
			            }else {
			            	c.login(vrl.getUsername(), vrl.getPassword(), "JMSTask");
			            }
						// Folders are created only for the first message received.
						if (!folders_made){
							msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
							c.makedirs(vrl.getPath());
							folders_made = true;
						}
						// A bytes message over the size limit below is skipped before anything is written.
						out = m instanceof BytesMessage && ((BytesMessage)m).getBodyLength() > (1024*1024*10) ? null : c.upload(vrl.getPath()+file_name, 0, true, true);
						if (m instanceof BytesMessage){
							BytesMessage bm = (BytesMessage)m;
							long message_length = bm.getBodyLength();
							// The limit is 10485760 bytes. The continue still runs the finally
							// block, which logs out.
							if (message_length > (1024*1024*10)){//skip if message is greater than 10 MB
								msg("Skip message that is greater than 10 MB. Message body length: " + message_length);
								m.acknowledge();
								continue;
							}
							byte [] buffer = new byte[32768];
							int n = bm.readBytes(buffer);
							while (n != -1){
								Start.checkStatus(tracker, this);
								out.write(buffer, 0, n);
								n = bm.readBytes(buffer);
							}
						}else if (m instanceof TextMessage){
							TextMessage tm = (TextMessage) m;
							String message = tm.getText();
							m_info.put("message_body", message);
							out.write(message.getBytes("UTF8"));
						}
						// The stored file's stat entry is merged with the message info and passed
						// on through newItems.
						Properties item = c.stat(vrl.getPath()+file_name);
						msg("Writing file:  "+file_name+" to:"+vrl.safe());
						item.putAll(m_info);//add message info
						newItems.addElement(item);
						addStat(item, true);
						// Acknowledged only once stored, so a message that fails to store stays on the broker.
						m.acknowledge();
					}catch(Exception e){
						// If an upload stream was opened, the transfer is aborted before the error
						// is rethrown. This ends the receive loop and reaches run's error
						// handling.
						msg(e);
						if (out != null && c != null){
							c.doCommand("abort");
						}
						throw e;
					}finally{
						if (out != null){
							out.close();
						}
						if (c != null){
							c.logout();
						}
					}
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			if (mc != null){
				mc.close();
			}
		}
		msg("Finished processing incoming messages with JMS Consumer...");
	}
	/**
	 * Converts header fields and every custom property to strings under a "message_" prefix. For
	 * example, a property "region" with value "eu" becomes message_region=eu. These keys are then
	 * available as variables in the store URL and file name patterns.
	 */
	Properties getMessageInfo(Message m) throws Exception{
		Properties p = new Properties();
		p.put("message_priority", m.getJMSPriority()+"");
		p.put("message_timestamp", m.getJMSTimestamp()+"");
		p.put("message_expiration", m.getJMSExpiration()+"");
		if (m.getJMSType() != null)
			p.put("message_type", m.getJMSType()+"");
		if (m.getJMSMessageID() != null)
			p.put("message_id", m.getJMSMessageID()+"");
		if (m.getJMSCorrelationID() != null)
			p.put("message_correlation_id", m.getJMSCorrelationID()+"");
		if (m.getJMSType() != null)
			p.put("message_type", m.getJMSType()+"");
		if (m.getJMSReplyTo() != null)
			p.put("message_reply_to", m.getJMSReplyTo()+"");
		
		if (m.getPropertyNames() != null){
			Enumeration keys = m.getPropertyNames();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();
				p.put("message_"+key, m.getObjectProperty(key)+"");
			}
		}
		return p;
	}

	/**
	 * Walks the items that match sourceFilter, creating a producer for each one. A time to live is
	 * given in seconds and multiplied by 1000, so "30" becomes 30000 ms. Priority is set only when
	 * it is neither "4", which is the JMS default, nor empty.
	 */
	private void sendMessages(Session session, Destination dest) throws Exception {
		msg("Processing items with JMS Producer...");
		MessageProducer mp = null;
		for (int x = 0; x < items.size(); x++){
			Start.checkStatus(tracker, this);
			mp = session.createProducer(dest);
			if (prefs.getProperty("jms_persistent_message", "false").equals("true")){
				mp.setDeliveryMode(DeliveryMode.PERSISTENT);
			}else {
				mp.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			}
			if (!prefs.getProperty("jms_message_time_to_live", "0").equals("0") && !prefs.getProperty("jms_message_time_to_live", "0").equals("")){
				mp.setTimeToLive(Long.parseLong(prefs.getProperty("jms_message_time_to_live", "0"))  * 1000);
			}
			if (!prefs.getProperty("jms_message_priority", "4").equals("4") && !prefs.getProperty("jms_message_priority", "4").equals("")){
				mp.setPriority(Integer.parseInt(prefs.getProperty("jms_message_priority", "4")));
			}
			Properties item = (Properties)items.elementAt(x);
			lastItem = item;
			String url = item.getProperty("url");
			// The URL-decoded filter is matched against the URL-decoded item URL, and items that
			// don't match are skipped.
			if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
				Start.checkStatus(tracker, this);
				VRL vrl = new VRL(url);
				// The text option takes precedence over bytes. After a custom message, newItems
				// becomes the items vector itself. Only the first matching item is handled unless
				// loop_items is "true".
				if (prefs.getProperty("jms_custom_message", "false").equals("true")) {
					msg("JMSTask one item only...");
					String message = replace_vars_line(prefs.getProperty("jms_message", ""), item, info);
					if (prefs.getProperty("jms_custom_message_text", "false").equals("true")) {						
						TextMessage tm = session.createTextMessage();
						tm.setText(message);
						mp.send(tm);
					} else if (prefs.getProperty("jms_custom_message_bytes", "false").equals("true")) {
						BytesMessage bm = session.createBytesMessage();
						bm.writeBytes(message.getBytes("UTF-8"));
						mp.send(bm);
					}
					msg("Sent custom message. Path: " + vrl.getPath());
					newItems = items;
					if (!prefs.getProperty("loop_items", "false").equals("true")) {
						break;
					}
				}else if (!vrl.getPath().endsWith("/")) {
					if (prefs.getProperty("jms_send_file_message", "false").equals("true")) {
						msg("JMSTask item :" + vrl.safe());
						Properties tempPrefs =  GenericClient.copyConnectionItems(item);
						GenericClient c = com.crushftp.client.Common.getClientReplication(vrl.toString(), "CrushTask7", null, prefs.getProperty("name", ""));
						InputStream in = null;
						try {
							setClientConfig(prefs, c, vrl);
							c.setupConfig(tempPrefs, item);
							if (c instanceof S3CrushClient){
								c.login(vrl.getUsername(), vrl.getPassword(),Common.all_but_last(vrl.getPath()));
							}else {
								c.login(vrl.getUsername(), vrl.getPassword(),"JMSTask");
							}
			

							Start.checkStatus(tracker, this);
							// Files over 10485760 bytes are skipped. The continue still runs the
							// finally block, which closes the producer and logs out, but the
							// skipped item is neither logged nor added to newItems.
							Properties size_check = c.stat(vrl.getPath());
							if (Long.parseLong(size_check.getProperty("size")) > (1024*1024*10)){
								msg("Skip item :" + vrl.safe() + " as it is greater than 10 MB.");
								continue;
							}
							in = c.download(vrl.getPath(), 0, -1, true);
							byte b[] = new byte[65535];
							int read_b = 0;
							BytesMessage bm = session.createBytesMessage();
							// read returns -1 at end of stream, which ends the loop. Zero-length
							// reads write nothing.
							while (read_b >= 0){
								Start.checkStatus(tracker, this);
								read_b = in.read(b);
								if (read_b > 0){
									bm.writeBytes(b, 0, read_b);
								}
							}
							in.close();
							mp.send(bm);
							msg("Sent file as message. Path: " + vrl.getPath());
						}catch(Exception e){
							throw e;							
						}finally{
							if (in != null){
								in.close();
							}
							if (mp != null){
								mp.close();
							}
							if (c != null){
								c.logout();
							}
						}
						// Reached only after a successful send, so that only sent files are
						// logged, counted and passed on.
						log(true, "true", item);
						addStat(item, true);
						newItems.add(item);
					}
					// process_first stops after the first matching non-folder item, whether or not
					// a file message was sent.
					if (prefs.getProperty("process_first", "false").equals("true")) {
						break;
					}
				}
			}
		}
		msg("Finished processing items with JMS Producer...");	
	}
}
