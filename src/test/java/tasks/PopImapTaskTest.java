/*
 * Tests the POP/IMAP mail task against an in-process GreenMail server with IMAP and POP3 on free
 * local ports. Each test starts with four messages delivered in order: plain text, a
 * multipart/alternative with HTML, text with two attachments, and a forward that carries another
 * message as message/rfc822. Saved names follow {mail_index}_{mail_depth}_{mail_type}, so index is
 * the delivery position and depth is 1 only inside the carried message. The task refuses to run
 * unless enterprise_level is set in System2, which teardown removes.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.Jobs.*;

import com.crushftp.client.Common;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopImapTaskTest {
	GreenMail mail;
	GreenMailUser bob;
	int imap, pop3;
	byte[] report = new byte[1000];
	@TempDir
	Path dir;

	static int freePort() throws Exception {
		// Binding port 0 gets a free port, and the socket is closed so GreenMail can bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static MimeMessage message(String from, String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@localhost"));
		m.setSubject(subject);
		return m;
	}

	static MimeBodyPart attachment(String name, byte[] data) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setContent(data, "application/octet-stream");
		p.setFileName(name);
		return p;
	}

	@BeforeEach
	void deliver() throws Exception {
		imap = freePort();
		pop3 = freePort();
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(imap, "127.0.0.1", "imap"), new ServerSetup(pop3, "127.0.0.1", "pop3") });
		mail.start();
		bob = mail.setUser("bob@localhost", "bob", "pw");
		MimeMessage plain = message("alice@example.com", "Plain");
		plain.setText("hello plain");
		bob.deliver(plain);
		MimeMessage html = message("carol@example.com", "Html");
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plainPart = new MimeBodyPart();
		plainPart.setText("hi");
		alternative.addBodyPart(plainPart);
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent("<b>hi</b>", "text/html; charset=utf-8");
		alternative.addBodyPart(htmlPart);
		html.setContent(alternative);
		bob.deliver(html);
		// 1000 bytes of 'r' give a size the task reports as "1000" and that passes the later
		// mail_size 100 filter.
		Arrays.fill(report, (byte) 'r');
		MimeMultipart files = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see files");
		files.addBodyPart(text);
		files.addBodyPart(attachment("report.csv", report));
		// small.txt is 4 bytes, under mail_size 100 in the filter test.
		files.addBodyPart(attachment("small.txt", "tiny".getBytes()));
		MimeMessage withFiles = message("alice@example.com", "Files");
		withFiles.setContent(files);
		bob.deliver(withFiles);
		MimeMessage inner = message("dave@example.com", "Inner");
		inner.setText("inner text");
		bob.deliver(forward(inner));
	}

	static MimeMessage forward(MimeMessage inner) throws Exception {
		// The inner message's headers are updated before it is embedded as the carried part.
		inner.saveChanges();
		MimeMultipart outer = new MimeMultipart();
		MimeBodyPart note = new MimeBodyPart();
		note.setText("forwarding");
		outer.addBodyPart(note);
		MimeBodyPart carried = new MimeBodyPart();
		carried.setContent(inner, "message/rfc822");
		outer.addBodyPart(carried);
		MimeMessage forward = message("alice@example.com", "Forward");
		forward.setContent(outer);
		return forward;
	}

	@AfterEach
	void stop() {
		mail.stop();
		Common.System2.remove("enterprise_level");
	}

	/**
	 * The port follows the protocol, and mail_size 0 with filter * accepts every attachment. The
	 * task is returned without being run, so a test can add settings or choose when to run it.
	 */
	Properties mailTask(String protocol, String... more) {
		Properties t = task("PopImapTask", "mail_host", "127.0.0.1", "mail_port", "" + (protocol.equals("imap") ? imap : pop3), "mail_protocol", protocol,
				"mail_user", "bob", "mail_pass", "pw", "mail_inbox", "INBOX", "mail_body", "true", "mail_attachments", "true", "mail_file_filter", "*",
				"mail_size", "0", "mail_path", dir + "/mail/", "mail_name", "{mail_index}_{mail_depth}_{mail_type}");
		for (int x = 0; x < more.length; x += 2)
			t.put(more[x], more[x + 1]);
		return t;
	}

	String saved(String name) throws Exception {
		return Files.readString(dir.resolve("mail/" + name));
	}

	Folder inbox(String folder) throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", imap, "bob", "pw");
		Folder f = store.getFolder(folder);
		// Folders are opened read-only because they are used only to check flags, counts and
		// subjects.
		f.open(Folder.READ_ONLY);
		return f;
	}

	@Test
	void refusedWithoutAnEnterpriseLicence() throws Exception {
		Properties info = run(new Vector(), mailTask("imap"));
		assertTrue(info.getProperty("errors").contains("This feature is only for Enterprise licenses."));
		// Nothing is written when the licence check fails.
		assertFalse(dir.resolve("mail").toFile().exists());
	}

	@Test
	void extractsBodiesAttachmentsAndCarriedMessagesOverImap() throws Exception {
		Common.System2.put("enterprise_level", "1");
		Properties info = run(new Vector(), mailTask("imap"));
		assertNull(info.get("errors"));
		assertEquals("hello plain", saved("0_0_body.txt"));
		// The alternative message is saved as its HTML part, as 1_0_body.html.
		assertEquals("<b>hi</b>", saved("1_0_body.html"));
		assertEquals("see files", saved("2_0_body.txt"));
		assertArrayEquals(report, Files.readAllBytes(dir.resolve("mail/2_0_report.csv")));
		assertEquals("tiny", saved("2_0_small.txt"));
		assertEquals("forwarding", saved("3_0_body.txt"));
		// The forward's own text is at depth 0 (3_0) and the carried message's text at depth 1
		// (3_1).
		assertEquals("inner text", saved("3_1_body.txt"));
		// The attachment's item carries the message's subject and sender, its own size of 1000,
		// and the message's attachment count of 2.
		Properties csv = ((Vector<Properties>) out(info)).stream().filter(p -> p.getProperty("name").equals("2_0_report.csv")).findFirst().get();
		assertEquals("Files", csv.get("subject"));
		assertEquals("alice@example.com", csv.get("from"));
		assertEquals("1000", csv.get("size"));
		assertEquals("2", csv.get("message_attachment_count"));
		assertEquals("hello plain", ((Properties) out(info).get(0)).get("body"));
	}

	@Test
	void extractsOverPop3() throws Exception {
		Common.System2.put("enterprise_level", "1");
		MimeMessage untitled = new MimeMessage(Session.getInstance(new Properties()));
		untitled.setText("no subject here");
		// This fifth delivery, at index 4, carries a message with no subject.
		bob.deliver(forward(untitled));
		Properties info = run(new Vector(), mailTask("pop3"));
		assertNull(info.get("errors"));
		assertEquals("hello plain", saved("0_0_body.txt").trim());
		assertArrayEquals(report, Files.readAllBytes(dir.resolve("mail/2_0_report.csv")));
		// Over POP3 the carried message is saved whole, headers included, in a file whose name
		// starts 3_0_Inner.
		File eml = Arrays.stream(dir.resolve("mail").toFile().listFiles()).filter(f -> f.getName().startsWith("3_0_Inner")).findFirst().get();
		assertTrue(Files.readString(eml.toPath()).contains("inner text"));
		assertTrue(Files.readString(eml.toPath()).contains("Subject: Inner"));
		// a carried message without a subject is saved too
		eml = Arrays.stream(dir.resolve("mail").toFile().listFiles()).filter(f -> f.getName().startsWith("4_0_") && f.getName().endsWith(".eml")).findFirst().get();
		assertTrue(Files.readString(eml.toPath()).contains("no subject here"));
	}

	@Test
	void filtersSkipAndFlagsChangeTheMailbox() throws Exception {
		Common.System2.put("enterprise_level", "1");
		// Subject and recipient filters that match nothing yield no items.
		assertEquals(0, out(run(new Vector(), mailTask("imap", "mail_subject_filter", "Nothing*"))).size());
		assertEquals(0, out(run(new Vector(), mailTask("imap", "mail_to_filter", "eve@*"))).size());
		// The sender and subject filters leave only Files; bodies are off and mail_size 100 drops
		// the 4-byte small.txt.
		Vector files = out(run(new Vector(), mailTask("imap", "mail_from_filter", "*alice*", "mail_subject_filter", "F*", "mail_body", "false", "mail_size", "100")));
		assertEquals(1, files.size()); // only report.csv: small.txt is under mail_size, bodies are off
		assertFalse(dir.resolve("mail/2_0_small.txt").toFile().exists());

		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", imap, "bob", "pw");
		// The copy target must exist, so Archive is created first.
		store.getFolder("Archive").create(Folder.HOLDS_MESSAGES);
		run(new Vector(), mailTask("imap", "mail_subject_filter", "Plain", "mail_read", "true", "mail_copy_folder", "Archive"));
		Folder inbox = inbox("INBOX");
		// Only Plain (message 1) is marked seen; Html (message 2) is untouched.
		assertTrue(inbox.getMessage(1).isSet(Flags.Flag.SEEN));
		assertFalse(inbox.getMessage(2).isSet(Flags.Flag.SEEN));
		assertEquals("Plain", inbox("Archive").getMessage(1).getSubject());
		// already read: skipped when only unread mail is wanted
		assertEquals(0, out(run(new Vector(), mailTask("imap", "mail_subject_filter", "Plain", "mail_unread", "true"))).size());
		// Deleting Html leaves 3 of the 4 messages.
		run(new Vector(), mailTask("imap", "mail_subject_filter", "Html", "mail_delete", "true"));
		assertEquals(3, inbox("INBOX").getMessageCount());
	}
}
