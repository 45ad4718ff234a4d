/*
 * Tests GMailReceiver against a local GreenMail POP3S server. Each polled mail should reach
 * TupleSpaceAdapter listeners as a broadcast message from the container. Its XML holds the head,
 * the body in CDATA and the subject, and for a JPEG attachment also the saved path and the EXIF
 * GPS position in decimal degrees. A MailBodyParser class named in the properties replaces the
 * default head, and a parser that throws in one run must not stop later runs. Smaller tests cover
 * the degree arithmetic and the escaping of the From header.
 */
package jp.ac.tordedor.ec.plugin.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drew.lang.Rational;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class GMailReceiverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Those parts of the body that a second parser gives.
	 */
	public static class SubjectParser implements MailBodyParser {
		/**
		 * Returns fixed XML so the test can see where the receiver places a custom parser's
		 * output.
		 */
		public String parseMailBody(Message mail) {
			return "<by>subject parser</by>";
		}
	}

	/**
	 * A parser whose first call fails, as a passing error in one run.
	 */
	public static class FailingOnceParser extends MailBodyParserImpl {
		/**
		 * Static, so the flag is shared by every instance the receiver creates, and only the first
		 * call in the JVM throws.
		 */
		static boolean failed;

		public String parseMailBody(Message mail) {
			if (!failed) {
				failed = true;
				throw new IllegalStateException("passing error");
			}
			return super.parseMailBody(mail);
		}
	}

	/**
	 * A JPEG whose EXIF holds a GPS position in WGS-84: 35°30'36" N, 139°45' E.
	 */
	private static byte[] photo() throws Exception {
		// Builds a big-endian TIFF block with hand-set offsets. IFD0 at 8 has one entry and ends
		// at 8+2+12+4=26, where the GPS IFD starts. Its count, five 12-byte entries and next-IFD
		// offset end at 92. Three rationals of 8 bytes each run to 116, three more to 140, and the
		// seven-byte datum string to 147, the buffer's size.
		ByteBuffer tiff = ByteBuffer.allocate(147);
		tiff.put("MM".getBytes()).putShort((short) 42).putInt(8);
		// The entry's value 26 is the offset where the GPS IFD written next begins, and the
		// trailing zero ends the IFD chain of IFD0.
		tiff.putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
		tiff.putShort((short) 5);
		tiff.putShort((short) 1).putShort((short) 2).putInt(2).put("N\0\0\0".getBytes());
		tiff.putShort((short) 2).putShort((short) 5).putInt(3).putInt(92);
		tiff.putShort((short) 3).putShort((short) 2).putInt(2).put("E\0\0\0".getBytes());
		tiff.putShort((short) 4).putShort((short) 5).putInt(3).putInt(116);
		tiff.putShort((short) 18).putShort((short) 2).putInt(7).putInt(140).putInt(0);
		for (int v : new int[] { 35, 30, 36, 139, 45, 0 })
			tiff.putInt(v).putInt(1);
		tiff.put("WGS-84\0".getBytes());

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Keeps the JPEG start marker first and puts the EXIF segment right after it, ahead of the
		// rest of the encoded image.
		out.write(plain, 0, 2);
		// The APP1 length counts its own two length bytes and the six-byte Exif header besides the
		// TIFF block: 2+6+147=155.
		int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length });
		out.write("Exif\0\0".getBytes());
		out.write(tiff.array());
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	private static MimeMessage mail(String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("sender@localhost"));
		m.setRecipients(Message.RecipientType.TO, "u@localhost");
		m.setSubject(subject);
		return m;
	}

	/**
	 * Reads the first numeric content of the given tag, failing the test and printing the XML if
	 * there is none.
	 */
	private static float value(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([0-9.]+)</" + tag + ">").matcher(xml);
		assertTrue(xml, m.find());
		return Float.parseFloat(m.group(1));
	}

	@Test(timeout = 60000)
	public void eachMailInTheInboxBecomesABroadcastMessage() throws Exception {
		// trust the test server's certificate
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		GreenMail server = new GreenMail(new ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S));
		server.start();
		try {
			GreenMailUser user = server.setUser("u@localhost", "u", "p");
			MimeMessage text = mail("plain & simple");
			text.setText("Hello <you>");
			user.deliver(text);
			MimeMessage mixed = mail("photo");
			MimeBodyPart body = new MimeBodyPart(), attachment = new MimeBodyPart();
			// The body contains "]]>", which the receiver has to split across two CDATA sections.
			body.setText("see ]]> this");
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(photo(), "image/jpeg")));
			attachment.setDisposition(Part.ATTACHMENT);
			mixed.setContent(new MimeMultipart(body, attachment));
			mixed.saveChanges();
			user.deliver(mixed);

			final BlockingQueue<EntityEvent> got = new LinkedBlockingQueue<EntityEvent>();
			TupleSpaceAdapter.getInstance().addEntityListener(new EntityImpl() {
				public void receiveMessage(EntityEvent e) {
					got.add(e);
				}
			});
			// Points the receiver's static resource folder at the temporary folder.
			GMailReceiver.resource_folder = tmp.getRoot().getPath();
			Properties prop = new Properties();
			prop.setProperty("pop", "localhost");
			prop.setProperty("user", "u");
			prop.setProperty("password", "p");
			// 600000 ms is ten minutes, well beyond the 60-second test timeout, so only the first
			// poll of this receiver matters here.
			prop.setProperty("interval", "600000");
			EntityContainerImpl container = new EntityContainerImpl();
			new GMailReceiver().init(container, prop);

			EntityEvent first = got.poll(20, TimeUnit.SECONDS);
			assertTrue(first.isBroadcast());
			assertTrue(first.getSource() == container);
			// The head comes first, then the body in CDATA with trailing whitespace allowed, then
			// the subject with its ampersand escaped.
			assertTrue(first.getMessage(), first.getMessage().matches("<mail><from>sender@localhost</from><date>.+</date>"
					+ "<content><!\\[CDATA\\[Hello <you>\\s*\\]\\]></content><subject>plain &amp; simple</subject></mail>"));
			String second = got.poll(20, TimeUnit.SECONDS).getMessage();
			// "see ]]> this" comes out as one section ending after "see ]]" and a new one starting
			// with "> this", so the text never closes a section early.
			assertTrue(second, second.matches("(?s).*<content><!\\[CDATA\\[see \\]\\]\\]\\]><!\\[CDATA\\[> this\\s*\\]\\]></content>"
					+ "<subject>photo</subject>.*"));
			// 35 + 30/60 + 36/3600 = 35.51 and 139 + 45/60 + 0/3600 = 139.75, checked within
			// 0.001.
			assertEquals(35.51f, value(second, "latitude"), 0.001f);
			assertEquals(139.75f, value(second, "longitude"), 0.001f);
			Matcher path = Pattern.compile("<path>(.+)</path>").matcher(second);
			// The path in the message names a file that exists on disk.
			assertTrue(path.find() && new File(path.group(1)).isFile());

			prop.setProperty("parser", SubjectParser.class.getName());
			new GMailReceiver().init(container, prop);
			// The custom parser's output takes the place of the from and date head, directly after
			// <mail> and before <content>.
			assertTrue(got.poll(20, TimeUnit.SECONDS).getMessage().startsWith("<mail><by>subject parser</by><content>"));

			// a run that fails does not stop the runs after it
			prop.setProperty("parser", FailingOnceParser.class.getName());
			// A 300 ms interval makes a run follow soon after the one that threw.
			prop.setProperty("interval", "300");
			new GMailReceiver().init(container, prop);
			// Waits through other messages for one with the default head; each poll waits at most
			// 20 seconds, and a null result makes getMessage throw and fails the test.
			for (String m = ""; !m.startsWith("<mail><from>");)
				m = got.poll(20, TimeUnit.SECONDS).getMessage();
		} finally {
			server.stop();
		}
	}

	@Test
	public void geocodeAddsMinutesAndSeconds() {
		// Degrees plus minutes over 60 plus seconds over 3600: 35 + 0.5 + 0.01 = 35.51.
		assertEquals(35.51f, GMailReceiver.toGeocode(new Rational[] { new Rational(35, 1), new Rational(30, 1),
				new Rational(36, 1) }), 0.0001f);
		// With only two rationals there are no seconds: 139 + 45/60 = 139.75.
		assertEquals(139.75f, GMailReceiver.toGeocode(new Rational[] { new Rational(139, 1), new Rational(45, 1) }),
				0.0001f);
	}

	@Test
	public void headIsEscaped() throws Exception {
		MimeMessage m = mail("s");
		m.setFrom(new InternetAddress("tom@localhost", "Tom & Jerry"));
		// The ampersand in the personal name and the brackets around the address are escaped
		// inside the from element.
		assertTrue(new MailBodyParserImpl().parseMailBody(m)
				.startsWith("<from>Tom &amp; Jerry &lt;tom@localhost&gt;</from><date>"));
	}
}
