/*
 * Connects to a mail server through Common.connectIMAP, walks the messages in the configured inbox
 * and filters them by read state, subject, sender and recipients. For each message that passes,
 * run calls extractContent, which recurses through multipart and nested messages and writes the
 * selected body parts and attachments to the URL built from mail_path and mail_name; each written
 * file becomes a Properties item appended to newItems. The inherited field d holds the date of the
 * message being handled, feeds each item's modified time, and is restored once the folders close.
 * After a message is extracted it may be marked read, copied to a second folder, or flagged
 * deleted. lastItem and lastMessage let the error handlers pass on the last chosen file and unmark
 * the last message.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.sun.mail.imap.IMAPNestedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class PopImapTask extends Task {


	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try{
			// enterprise_level defaults to "0", so a missing or non-positive level throws before
			// any connection; the outer catch records it as the task error.
			if( Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0 )
				throw new Exception("This feature is only for Enterprise licenses.");
			
			int skipped = 0;
			// Incoming items pass through unchanged; extracted files are appended after them.
			newItems.addAll(items);
			Start.checkStatus(tracker, this);
			
			Folder srcMailFolder = null;
			Folder dstMailFolder = null;
			Store mailStore = null;
			// d is overwritten per message, so its starting value is kept here and put back in the
			// innermost finally.
			Date originalDate = d;
			Message lastMessage = null;
			int last_x = -1;
			try{
				Vector log_msgs = new Vector();
				Properties connect_results = null;
				try{
					// Host, port, protocol, user and password go through variable substitution;
					// port defaults to 995, protocol to imaps and fetch size to 1048576 bytes. The
					// opened folder and store come back in the returned Properties under the keys
					// removed below.
					connect_results = Common.connectIMAP(replace_vars_line(prefs.getProperty("mail_host"), new Properties(), info), Integer.parseInt(replace_vars_line(prefs.getProperty("mail_port", "995"), new Properties(), info)), replace_vars_line(prefs.getProperty("mail_protocol", "imaps"), new Properties(), info), replace_vars_line(prefs.getProperty("mail_user"), new Properties(), info), replace_vars_line(prefs.getProperty("mail_pass", ""), new Properties(), info), prefs.getProperty("mail_inbox", "Inbox"), prefs.getProperty("mail_debug", "false").equals("true"), prefs.getProperty("start_tls", "false").equals("true"), prefs.getProperty("mail_partialfetch", "false").equals("true"), Integer.parseInt(prefs.getProperty("mail_fetchsize", "1048576")), log_msgs, false);
					srcMailFolder = (Folder)connect_results.remove("srcMailFolder");
					mailStore = (Store)connect_results.remove("mailStore");
				}catch(Throwable e){
					// Messages gathered during connecting are logged before rethrowing so a failed
					// connect still shows its diagnostics; Strings and Exceptions are logged,
					// other entries are dropped.
					while(log_msgs.size() > 0){
						Object o = log_msgs.remove(0);
						if(o instanceof String)
							msg(o.toString());
						else if(o instanceof Exception)
							msg((Exception)o);
					}
					throw e;
				}
				while(log_msgs.size() > 0){
					Object o = log_msgs.remove(0);
					if(o instanceof String)
						msg(o.toString());
					else if(o instanceof Exception)
						msg((Exception)o);
				}
				
				// A copy folder is used only when mail_copy_folder is non-empty; it is opened
				// read-write because copyMessages appends to it.
				if(!prefs.getProperty("mail_copy_folder", "").equals(""))
					dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));
					
				if(dstMailFolder!=null)
					dstMailFolder.open(Folder.READ_WRITE);
				// x is a 0-based array index while folder message numbers start at 1, hence
				// getMessage(x+1) in the content fallback.
				Message messages[] = srcMailFolder.getMessages();
				msg("Found " + messages.length + " messages.");
				int processed = 0;
				for(int x = 0; x < messages.length; x++)
				{
					// With process_first, the loop stops after the first message that reached
					// extraction; skipped messages do not count toward processed.
					if(processed>0 && prefs.getProperty("process_first", "false").equals("true"))
						break;
					Start.checkStatus(tracker, this);
					Message message = messages[x];
					if(message.isExpunged())
						continue;
					lastMessage = message;
					last_x = x;
					// Date falls back from sent to received to the current time.
					d = message.getSentDate();
					if(d==null)
						d = message.getReceivedDate();
					if(d==null)
						d = new Date();
					
					String subject = message.getSubject();
					if(subject==null)
						subject = "";
					String from = "unknown@domain.com";
					// From starts as a fixed default and takes the first Reply-To, otherwise the
					// first From; a failing header lookup is swallowed and keeps the previous
					// value.
					try{
						if(message.getReplyTo().length>=1)
							from = message.getReplyTo()[0].toString();
					}catch(Exception e){
					}
					try{
						if(from.equals("unknown@domain.com") && message.getFrom().length>=1)
							from = message.getFrom()[0].toString();
					}catch(Exception e){
					}
					Address to[] = message.getAllRecipients();
					// One skipped counter is shared by all four skip reasons below.
					if(message.isSet(Flags.Flag.SEEN) && replace_vars_line(prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true"))
					{
						skipped++;
						// When log_first_skipped is true only the first 10 skips are logged, so
						// the 11th skip is silent; otherwise every skip is logged.
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg("Skipping message " + x + " since its already read:" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port") + ":" + prefs.getProperty("mail_inbox", "Inbox") + ":" + from + ":" + subject);
						continue;
					}
					if(!Common.do_search(replace_vars_line(prefs.getProperty("mail_subject_filter"), new Properties(), info), subject, false, 0))
					{
						skipped++;
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg("Skipping message " + x + " since subject doesn't match:" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port") + ":" + prefs.getProperty("mail_inbox", "Inbox") + ":" + from + ":" + subject);
						continue;
					}
					if(!Common.do_search(replace_vars_line(prefs.getProperty("mail_from_filter"), new Properties(), info), from, false, 0))
					{
						skipped++;
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg("Skipping message " + x + " since from doesn't match:" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port") + ":" + prefs.getProperty("mail_inbox", "Inbox") + ":" + from + ":" + subject);
						continue;
					}
						
						
						
					// A message passes the To filter if any recipient matches; with no recipients
					// it passes only when mail_to_filter is exactly the default "*".
					boolean found_one = false;
					if(to==null && prefs.getProperty("mail_to_filter", "*").equals("*"))
						found_one = true;
					for(int xx = 0; to!=null && xx < to.length; xx++)
					{
						if(Common.do_search(replace_vars_line(prefs.getProperty("mail_to_filter", "*"), new Properties(), info), to[xx].toString(), false, 0))
							found_one = true;
					}
					if(!found_one)
					{
						skipped++;
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg("Skipping message " + x + " since to doesn't match:" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port") + ":" + prefs.getProperty("mail_inbox", "Inbox") + ":" + from + ":" + subject);
						continue;
					}
				
					if(from.indexOf("<")>=0 && from.indexOf(">")>=0)
						from = from.substring(from.indexOf("<")+1, from.indexOf(">"));
					msg("Extracting message " + x + " from:" + from + " subject:" + subject);
					Object msg_content = null;
					try{
						msg_content = message.getContent();
					}catch(Exception e){
						// imap server returned something we don't understand...
						msg("IMAP server bug, attempting raw message download and local parsing:" + e);
						// Fallback re-fetches the message by its 1-based number and copies it into
						// a MimeMessage so its content is parsed locally.
						msg_content = new MimeMessage((MimeMessage)srcMailFolder.getMessage(x+1)).getContent();
					}
					// Counted before extraction, so a message whose extraction fails still counts
					// toward process_first and the final total.
					processed++;
					try{
						Vector new_extracted_files = new Vector();
						// Items not flagged body_type=true are counted and the count is stamped on
						// every item of this message; body.txt plus two PDFs gives 2 on all three.
						extractContent(msg_content, x, subject, from, 0, new_extracted_files);
						int count = 0;
						for(int xx = 0; xx < new_extracted_files.size(); xx++){
							Properties item = (Properties)new_extracted_files.elementAt(xx);
							if(!item.getProperty("body_type", "false").equals("true"))
								count++;
						}
						for(int xx = 0; xx < new_extracted_files.size(); xx++){
							Properties item = (Properties)new_extracted_files.elementAt(xx);
							item.put("message_attachment_count", count+"");
						}
					}catch(Exception e){
						msg(e);
						// On extraction failure the message is not marked read, copied or flagged
						// deleted.
						continue;
					}
					if(replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true"))
					{
						msg("Marking message " + x + " as read.");
						message.setFlag(Flags.Flag.SEEN, true);
					}
					if(dstMailFolder!=null){
						srcMailFolder.copyMessages(new Message[]{message}, dstMailFolder);
						msg("Copying message " + x + " to copy folder.");
					}
					// Messages flagged DELETED are expunged when the source folder is closed with
					// close(true).
					if(replace_vars_line(prefs.getProperty("mail_delete"), new Properties(), info).equalsIgnoreCase("true")){
						msg("Marking message " + x + " as deleted.");
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
				msg("Finished processing " + processed + " messages.");
			}catch(Exception e){
				// lastMessage is set before the filters run, so the message unmarked here is the
				// last one the loop reached; clearing SEEN lets a mail_unread run pick it up again
				// before the error is rethrown.
				msg(e);
				if(replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true"))
				{
					msg("Marking message " + last_x + " as unread due to failure with extraction.");
					if(lastMessage!=null)
						lastMessage.setFlag(Flags.Flag.SEEN, false);
				}
				throw e;
			}finally{
				// Nested finally blocks let the copy folder and store close and d be restored even
				// if an earlier close throws.
				try{
					if(srcMailFolder!=null)
						srcMailFolder.close(true);
				}finally{
					try{
						if(dstMailFolder!=null)
							dstMailFolder.close(true);
					}finally{
						if(mailStore!=null)
							mailStore.close();
						d = originalDate;
					}
				}
			}
		}catch(Exception e){
			// The error is recorded and logged, and the item most recently chosen for writing is
			// added to newItems if not already there.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);
			if(lastItem!=null)
			{
				if(newItems.indexOf(lastItem)<0)
					newItems.addElement(lastItem);
			}
		}
	}


	/**
	 * String content is wrapped into a one-part multipart so plain bodies follow the same path as
	 * MIME parts. index is the message's loop index, depth rises only through nested messages and
	 * fills {mail_depth}, and each kept file is appended to both new_extracted_files and newItems.
	 */
	public void extractContent(Object content, int index, String subject, String from, int depth, Vector new_extracted_files)throws Exception{
		if(content instanceof String){
			Multipart m = new MimeMultipart();
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(content.toString());
			m.addBodyPart(bp);
			content = m;
		}
		if(content instanceof Multipart){
			msg("Checking body part count:" + ((Multipart)content).getCount());
			for(int x = 0; x < ((Multipart)content).getCount(); x++)
			{
					Start.checkStatus(tracker, this);
					MimeBodyPart part = (MimeBodyPart)((Multipart)content).getBodyPart(x);
					Object mcontent = null;
					try{
						mcontent = part.getContent();
					}catch(IOException e){
						// An IOException containing "No content" leaves mcontent null and the part
						// is handled as empty; any other IOException propagates.
						if((e+"").indexOf("No content")<0)
							throw e;
						msg(e+"");
					}
					// Nested multiparts recurse at the same depth; nested messages recurse at
					// depth+1 only while recurse_messages is true, otherwise they fall through and
					// are written as .eml files.
					if(mcontent instanceof Multipart)
						extractContent(mcontent, index, subject, from, depth, new_extracted_files);
					else if(mcontent instanceof IMAPNestedMessage && prefs.getProperty("recurse_messages", "true").equalsIgnoreCase("true"))
						extractContent(((IMAPNestedMessage)mcontent).getContent(), index, subject, from, depth + 1, new_extracted_files);
					else
					{
						Start.checkStatus(tracker, this);
						String type = "";
						// type doubles as the file name; a part carrying a file name overrides the
						// body name with the MIME-decoded, NFC-normalised name, so a named
						// text/plain part is treated as an attachment.
						if(part.isMimeType("text/html"))
							type = "body.html";
						else if(part.isMimeType("text/plain"))
							type = "body.txt";
						else if(part.isMimeType("text/xml"))
							type = "body.xml";
						if(part.getDataHandler().getName()!=null)
							type = Normalizer.normalize(MimeUtility.decodeText(part.getFileName()), Normalizer.Form.NFC);
						// A nameless part whose content could not be read is written as an empty .eml.
						if(type.equals("") && mcontent==null)
							type = " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						String prepend = null;
						// A nested message that was not recursed is named from its subject plus
						// date tokens and indexes, its header lines are written ahead of the part
						// stream as CRLF lines, and d takes its date.
						if(type.equals("") && (mcontent instanceof IMAPNestedMessage))
						{
							prepend = "";
							subject = ((IMAPNestedMessage)mcontent).getSubject();
							if(subject==null)
								subject = "";
							Enumeration headers = ((IMAPNestedMessage)mcontent).getAllHeaderLines();
							while(headers.hasMoreElements())
								prepend += headers.nextElement() + "\r\n";
							type = subject.trim();
							type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
							d = ((IMAPNestedMessage)mcontent).getSentDate();
							if(d==null)
								d = ((IMAPNestedMessage)mcontent).getReceivedDate();
							if(d==null)
								d = new Date();
						}
						else if(type.equals("") && (mcontent instanceof MimeMessage))
						{
							prepend = "";
							subject = ((MimeMessage)mcontent).getSubject();
							if(subject==null)
								subject = "";
							Enumeration headers = ((MimeMessage)mcontent).getAllHeaderLines();
							while(headers.hasMoreElements())
								prepend += headers.nextElement() + "\r\n";
							type = subject.trim();
							type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
							d = ((MimeMessage)mcontent).getSentDate();
							if(d==null)
								d = ((MimeMessage)mcontent).getReceivedDate();
							if(d==null)
								d = new Date();
						}
						else if(type.equals("")){
							type += " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
							// Remaining nameless content is read as a stream, parsed as a MIME
							// message and recursed into; continue skips writing the part itself.
							MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), (InputStream)mcontent);
							msg("Pulling out attachment base64decoded:" + index + ":" + type + ":" + message);
							extractContent(message.getContent(), index, subject, from, depth, new_extracted_files);
							continue;
						}
						// Path-unsafe characters become "_", e.g. "a/b:c.pdf" becomes "a_b_c.pdf";
						// padding with spaces lets substring(0, 200) cap long names without
						// failing on short ones.
						type = (type.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_') + "                                                                                                                                                                                                                        ").substring(0, 200).trim();
						msg("Pulling out attachment:" + index + ":" + type + ":" + ((mcontent==null)?"null class":(mcontent.getClass()+"")));
						Properties item = new Properties();
						item.put("subject", subject);
						item.put("from", from);
						item.put("from_prefix", from.substring(0, from.indexOf("@")).trim());
						item.put("mail_index", index+"");
						item.put("mail_type", type+"");
						item.put("the_file_path2", "");
						item.put("url", replace_vars_line(prefs.getProperty("mail_path"), item, info));
						if(item.getProperty("url").indexOf(":")<3){
							if(item.getProperty("url").startsWith("/"))
								item.put("url", "file:/" + item.getProperty("url"));
							else
								item.put("url", "file://" + item.getProperty("url"));
						}
						item.put("the_file_name", type);
						// The name may hold tokens such as {dd}, so it is substituted with the
						// item's values and stored back before mail_name is evaluated.
						type = replace_vars_line(type, item, info).trim();
						item.put("mail_type", type+"");
						item.put("the_file_name", type);
						item.put("the_file_path", replace_vars_line(prefs.getProperty("mail_path"), item, info).trim().replace('\t', '_') + type);
						item.put("modified", d.getTime() + "");
						// mail_name gives the final name; it replaces the_file_path set above and
						// is appended to the mail_path url.
						String mail_name = replace_vars_line(prefs.getProperty("mail_name"), item, info);
						mail_name = Common.replace_str(mail_name, "{mail_depth}", depth+"");
						item.put("the_file_name", mail_name);
						item.put("name", mail_name);
						item.put("the_file_path", "/" + mail_name);
						item.put("path", "/" + mail_name);
						item.put("url", item.getProperty("url") + mail_name);
						boolean ok = false;
						// Body parts are kept only when mail_body is true; other parts need
						// mail_attachments true and a name matching mail_file_filter.
						if(replace_vars_line(prefs.getProperty("mail_body"), new Properties(), info).equalsIgnoreCase("true") && (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml")))
							ok = true;
						if(replace_vars_line(prefs.getProperty("mail_attachments"), new Properties(), info).equalsIgnoreCase("true") && !(type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"))){
							if(Common.do_search(replace_vars_line(prefs.getProperty("mail_file_filter"), item, info), type, false, -1))
								ok = true;
						}
						if(ok)
						{
							lastItem = item;
							VRL vrl = new VRL(item.getProperty("url"));
							msg("VRL results in:" + vrl.safe());
							OutputStream out = null;
							InputStream in = null;
							boolean body = type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml");
							String bodyText = "";
							long totalBytes = 0;
							msg("Connecting to:" + VRL.safe(item));
							GenericClient c = Common.getClientReplication(vrl.toString(), "CrushTask7", clientLogIn, prefs.getProperty("name", ""));
							try{
								setClientConfig(prefs, c, vrl);
								c.setConfig("simple", prefs.getProperty("simple", "false"));
								c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
								// S3 clients log in with the parent path of the target, other
								// clients with a fixed label; parent folders are created before
								// the upload opens.
								if(c instanceof S3CrushClient)
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								else
									c.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
								msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
								c.makedirs(Common.all_but_last(vrl.getPath()));
								msg("Writing file to:" + vrl.safe());
								out = c.upload(vrl.getPath(), 0, true, true);
								int bytesRead = 0;
								// A part whose content could not be read produces a zero-byte
								// file; otherwise any prepended headers are written first and the
								// part is copied in 32768-byte chunks with a status check per
								// chunk.
								if(mcontent!=null){
									if(prepend!=null)
										out.write(prepend.getBytes("UTF8"));
									in = part.getInputStream();
									byte b[] = new byte[32768];
									while(bytesRead >= 0)
									{
										Start.checkStatus(tracker, this);
										bytesRead = in.read(b);
										if(bytesRead > 0)
										{
											out.write(b, 0, bytesRead);
											totalBytes += bytesRead;
											if(body)
												bodyText += new String(b, 0, bytesRead, "UTF8");
										}
									}
								}
								// bodyText is replaced by the decoded part content, so the body
								// property holds decoded text.
								if(body)
									bodyText = (String)part.getContent();
							}finally{
								if(in!=null) in.close();
								if(out!=null) out.close();
								if(c!=null)c.logout();
							}
							item.put("body", bodyText);
							item.put("body_type", body+"");
							item.put("size", totalBytes + "");
							item.put("the_file_size", totalBytes + "");
							// A non-body file smaller than a positive mail_size is deleted through
							// a new client and not reported; with mail_size 1024 a 500-byte file
							// is removed. totalBytes excludes prepended header bytes.
							if(!body && Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"), new Properties(), info))>0 && totalBytes<Long.parseLong(replace_vars_line(prefs.getProperty("mail_size"), new Properties(), info))){
								c = Common.getClientReplication(vrl.toString(), "CrushTask7", clientLogIn, prefs.getProperty("name", ""));
								setClientConfig(prefs, c, vrl);
								c.login(vrl.getUsername(), vrl.getPassword(), c instanceof S3CrushClient ? Common.all_but_last(vrl.getPath()) : "PopImapTask");
								c.delete(vrl.getPath());
								c.logout();
								msg("Attachment size: "+ totalBytes+" Minimum allowed files size is : "+ replace_vars_line(prefs.getProperty("mail_size"), new Properties(), info) +" Attachment deleted: /" + mail_name);
							}else{
								// Kept files feed the per-message list, the task output and the
								// statistics.
								new_extracted_files.addElement(item);
								newItems.addElement(item);
								addStat(item, true);
							}
						}
				}
			}
		}
	}
}
