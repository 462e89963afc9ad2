/*
 * Tests PopServer against an in-memory GreenMail POP3 server and, in one helper, against a
 * hand-written socket peer. Each test delivers raw messages to the user made in setUp, logs in
 * through connected(), and checks what PopServer reports: message counts, sizes, header fields,
 * nested MIME parts with quoted-printable and base64 bodies, the file named by msgFile, deletion
 * across sessions, and dot-unstuffing of RETR answers split over several writes. Status texts from
 * the listener are collected in texts, so a refused login can be checked by its last entry.
 */
package TorneTix;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class PopServerTest {
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.POP3.dynamicPort());

	/**
	 * Each header here maps to one MailMsg field checked in retrievePlainMessage, and everything
	 * after the blank line is expected back as the single part.
	 */
	static final String PLAIN = "From: Ann <ann@localhost>\r\nReply-To: bob@localhost\r\nSubject: Hello\r\n"
		+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\nMessage-ID: <1@localhost>\r\n\r\n"
		+ "First line of a body that is long enough to need more than one read of the answer,\r\n"
		+ "second line, which takes the message past the 255 characters of the status read.\r\n";

	GreenMailUser user;
	/**
	 * Holds every status text the listener received, in order, so lastElement is the most recent
	 * server answer.
	 */
	Vector<String> texts = new Vector<String>();

	@BeforeEach
	void setUp() {
		user = greenMail.setUser("joe@localhost", "joe", "secret");
	}

	void deliver(String raw) {
		user.deliver(GreenMailUtil.newMimeMessage(raw));
	}

	PopServer pop() {
		PopServer pop = new PopServer();
		// The extension runs POP3 on a dynamic port, so the port is read from the running server
		// instead of being fixed.
		pop.popPort = greenMail.getPop3().getPort();
		pop.liste = s -> texts.add(s);
		return pop;
	}

	PopServer connected() {
		PopServer pop = pop();
		assertTrue(pop.connect("127.0.0.1", "joe", "secret"));
		return pop;
	}

	@Test
	void connectCountsMessagesAndReportsRefusal() {
		deliver(PLAIN);
		deliver(PLAIN);
		assertEquals(2, connected().msgs);
		assertFalse(pop().connect("127.0.0.1", "joe", "wrong"));
		assertTrue(texts.lastElement().startsWith("-ERR"), texts.lastElement());
	}

	@Test
	void getSizeMsg() throws Exception {
		deliver(PLAIN);
		PopServer pop = connected();
		// The size PopServer reports must match the size GreenMail stores; message 2 does not
		// exist, so -1 is expected.
		assertEquals(greenMail.getReceivedMessages()[0].getSize(), pop.getSizeMsg(1));
		assertEquals(-1, pop.getSizeMsg(2));
	}

	@Test
	void retrievePlainMessage() {
		deliver(PLAIN);
		MailMsg msg = connected().retrieveMsg(1);
		assertEquals("Ann <ann@localhost>", msg.from);
		assertEquals("Hello", msg.subject);
		assertEquals("Mon, 7 Dec 2026 10:00:00 +0000", msg.smtpDate);
		assertEquals("<1@localhost>", msg.msgId);
		assertEquals("bob@localhost", msg.replyTo);
		assertEquals(1, msg.parts.size());
		assertEquals(PLAIN.substring(PLAIN.indexOf("First")), new String(msg.parts.get(0).data));
	}

	@Test
	void retrieveMimeMessage() {
		// The outer boundary is quoted and sits on a folded header line (CRLF plus tab), the inner
		// one is unquoted, and the preamble before the first boundary must not become a part.
		deliver("From: a@localhost\r\nSubject: mime\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed;\r\n\tboundary=\"outer\"\r\n\r\nPreamble\r\n"
			+ "--outer\r\nContent-Type: multipart/alternative; boundary=inner\r\n\r\n"
			+ "--inner\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
			+ "caf=C3=A9 is a =\r\nsoft break=3D\r\nhard break\r\n"
			+ "--inner\r\nContent-Type: text/html\r\n\r\n<p>hi</p>\r\n--inner--\r\n\r\n"
			+ "--outer\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
			+ "Content-Disposition: attachment; filename=\"data.bin\"\r\n\r\nAAEC\r\n/w==\r\n--outer--\r\n");
		MailMsg msg = connected().retrieveMsg(1);
		assertEquals("multipart", msg.ContentType);
		assertEquals("mixed", msg.ContentSubType);
		assertEquals(2, msg.parts.size());
		MailMsgPart alternative = msg.parts.get(0);
		assertEquals("multipart/alternative", alternative.ContentType + "/" + alternative.ContentSubType);
		assertEquals(2, alternative.parts.size());
		MailMsgPart text = alternative.parts.get(0);
		MailMsgPart html = alternative.parts.get(1);
		assertEquals("text/plain", text.ContentType + "/" + text.ContentSubType);
		// Traced: "=C3=A9" gives the two UTF-8 bytes of é, "=\r\n" is dropped so "a " joins
		// "soft", "=3D" gives "=", and the CRLF before the next boundary is not part of the data.
		assertEquals("caf\u00e9 is a soft break=\r\nhard break", new String(text.data, StandardCharsets.UTF_8));
		assertEquals("text/html", html.ContentType + "/" + html.ContentSubType);
		assertEquals("<p>hi</p>", new String(html.data));
		MailMsgPart attachment = msg.parts.get(1);
		assertEquals("application/octet-stream", attachment.ContentType + "/" + attachment.ContentSubType);
		assertEquals("data.bin", attachment.FileName);
		// "AAEC" decodes to 0, 1, 2 and "/w==" to 255; the CRLF between them is skipped by the
		// MIME decoder.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, attachment.data);
		// This message never closes its boundary; the preemptive timeout fails the test after ten
		// seconds instead of letting a waiting read block forever.
		deliver("Subject: cut\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\ncut off\r\n");
		PopServer pop = connected();
		MailMsg cut = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pop.retrieveMsg(2));
		assertEquals("cut off", new String(cut.parts.get(0).data));
	}

	@Test
	void msgFileHoldsTheLastDownload(@TempDir Path dir) throws Exception {
		deliver(PLAIN);
		deliver(PLAIN.replace("Hello", "Again"));
		PopServer pop = connected();
		pop.msgFile = dir.resolve("msg.txt").toString();
		pop.retrieveMsg(1);
		assertTrue(Files.readString(dir.resolve("msg.txt")).startsWith(PLAIN));
		pop.retrieveMsg(2);
		assertTrue(Files.readString(dir.resolve("msg.txt")).startsWith(PLAIN.replace("Hello", "Again")));
	}

	@Test
	void deleteAndDisconnect() {
		deliver(PLAIN);
		deliver(PLAIN);
		PopServer pop = connected();
		// POP3 only removes messages marked for deletion when the session quits, so the count is
		// checked in a new session after disconnect.
		assertTrue(pop.deleteMsg(1));
		assertTrue(pop.disconnect());
		assertEquals(1, connected().msgs);
	}

	@Test
	void retrieveSmallEmptyAndFifthMessages() {
		for (int i = 0; i < 5; i++) deliver("From: a@localhost\r\nSubject: small\r\n\r\nhi\r\n");
		deliver("From: a@localhost\r\nSubject: empty\r\n\r\n");
		PopServer pop = connected();
		// Five messages come first so that a number above four is retrieved; message 6 has no body
		// yet its headers must still be parsed, and message 7 does not exist.
		assertEquals("hi\r\n", new String(pop.retrieveMsg(5).parts.get(0).data));
		MailMsg empty = pop.retrieveMsg(6);
		assertEquals("a@localhost", empty.from);
		assertEquals("empty", empty.subject);
		assertNull(pop.retrieveMsg(7));
	}

	/** Plays a POP3 peer that answers RETR in these writes, half a second apart, and retrieves message 1 from it */
	MailMsg retrieveFromPeer(String... answer) throws Exception {
		// Port 0 picks a free port, bound to loopback only, with a backlog of one client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread peer = new Thread(() -> {
			// Both sockets close once the client disconnects and readLine returns null.
			try (server; Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				OutputStream out = s.getOutputStream();
				out.write("+OK\r\n".getBytes());
				for (String line; (line = in.readLine()) != null; ) {
					// Any command other than RETR gets the same positive answer, so login and the
					// other commands succeed.
					if (!line.startsWith("RETR")) out.write("+OK 1 300\r\n".getBytes());
					else for (String a : answer) {
						// The pause makes each string arrive as its own read on the client side.
						Thread.sleep(500);
						out.write(a.getBytes());
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		PopServer pop = new PopServer();
		pop.popPort = server.getLocalPort();
		assertTrue(pop.connect("127.0.0.1", "joe", "secret"));
		MailMsg msg = pop.retrieveMsg(1);
		assertTrue(pop.disconnect());
		peer.join();
		return msg;
	}

	@Test
	void retrieveAnswersSplitAnyWay() throws Exception {
		MailMsg small = retrieveFromPeer("+OK\r\nFrom: a@localhost\r\nSubject: small\r\n\r\nhi\r\n..dotted\r\n.\r\n");
		assertEquals("hi\r\n.dotted\r\n", new String(small.parts.get(0).data));
		// "+OK\r\n" (5) plus "Subject: dots\r\n\r\n" (17) plus 231 x's plus CRLF (2) is 255
		// characters, so the stuffed "..dotted" line starts exactly at the second write.
		String text = "Subject: dots\r\n\r\n" + "x".repeat(231) + "\r\n";
		MailMsg dotted = retrieveFromPeer("+OK\r\n" + text, "..dotted\r\nend\r\n.\r\n");
		assertEquals("x".repeat(231) + "\r\n.dotted\r\nend\r\n", new String(dotted.parts.get(0).data));
		// The writes split a line ("a" then "b\r\n"), carry a stuffed lone dot ("..\r\n" meaning
		// ".") and send the ending ".\r\n" alone.
		MailMsg lines = retrieveFromPeer("+OK\r\nSubject: dots\r\n\r\n", "a", "b\r\n", "..c\r\n..\r\n", "..\r\nd\r\n", ".\r\n");
		assertEquals("ab\r\n.c\r\n.\r\n.\r\nd\r\n", new String(lines.parts.get(0).data));
	}
}
