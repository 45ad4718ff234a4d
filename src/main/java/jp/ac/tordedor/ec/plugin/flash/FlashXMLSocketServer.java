/*
 * Runs a TCP server for Flash XMLSocket clients and links them to the entity event system. init
 * opens the server socket and starts run() on its own thread, which accepts connections and starts
 * one FlashClient reader thread per socket. Each client reads NUL-terminated strings and answers a
 * policy-file request. Other strings are turned into events by the parser and dispatched.
 * receiveMessage goes the other way: it wraps an event's message, source and time in an XML
 * envelope and writes it to every connected client, dropping clients whose write fails.
 */
package jp.ac.tordedor.ec.plugin.flash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class FlashXMLSocketServer extends EventSource implements Runnable {

	private static Logger logger = Logger
			.getLogger(FlashXMLSocketServer.class);

	/**
	 * Copy-on-write, so receiveMessage iterates over a snapshot while run() adds clients and
	 * failed ones are removed.
	 */
	private List<FlashClient> clients = new CopyOnWriteArrayList<FlashClient>();

	/**
	 * Used by the first init, and by the second when the port property is absent or empty.
	 */
	private int port = 5555;

	private ServerSocket server;

	@SuppressWarnings("unchecked")
	public void init(EntityContainer source) throws Exception {
		parent = source;
		parser = new FlashXMLParserImpl();
		// In this overload the parser's event source is a new entity built from this server's URI;
		// the other init passes the container instead.
		parser.setEventSource(new EntityImpl(getURI()));
		server = new ServerSocket(port);

		Thread th = new Thread(this);
		th.start();
		logger.info("Start Flash XMLSocket Server on port:" + port);
	}

	@SuppressWarnings("unchecked")
	public void init(EntityContainer source, java.util.Properties properties)
			throws Exception {
		parent = source;
		String t = properties.getProperty("port");
		if (t != null && !t.equals(""))
			port = Integer.parseInt(t);
		t = properties.getProperty("parser");
		if (t != null && !t.equals("")) {
			// The parser property must name a FlashXMLParser class with a public no-argument
			// constructor, otherwise instantiation or the cast throws and init aborts before the
			// socket opens.
			Class clz = Class.forName(t);
			parser = (FlashXMLParser) clz.newInstance();
		} else {
			parser = new FlashXMLParserImpl();
		}
		parser.setEventSource(source);

		server = new ServerSocket(port);
		Thread th = new Thread(this);
		th.start();
		logger.info("Start Flash XMLSocket Server on port:" + port);
	}

	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy.MM.dd hh:mm:ss");

	/**
	 * Scratch list reused by each receiveMessage call to collect clients whose write failed; it is
	 * cleared at the start of every call.
	 */
	List<FlashClient> errors = new ArrayList<FlashClient>();

	@Override
	public void receiveMessage(EntityEvent evt) {
		// Non-broadcast events are forwarded only when they target this server or its container.
		if (!evt.isBroadcast() && !evt.getTarget().equals(this)
				&& !evt.getTarget().equals(parent)) {
			return;
		}

		logger.info("receive message :" + evt.getMessage());
		StringBuilder sb = new StringBuilder();
		sb.append("<event><data>");
		sb.append(evt.getMessage());
		sb.append("</data>");
		sb.append("<source>");
		sb.append(evt.getSource().toString());
		sb.append("</source>");
		Date currentTime = new Date();
		String dateString = formatter.format(currentTime);
		sb.append("<time>");
		sb.append(dateString);
		sb.append("</time></event>");
		errors.clear();
		for (FlashClient fc : clients) {
			try {
				fc.sendMessage(sb.toString());
			} catch (IOException e) {
				logger.error("write error on Client IP: "
						+ fc.getInetAddress().getHostAddress()
						+ ". disconnected.");
				fc.stopClient();
				errors.add(fc);
			}
		}
		// Failed clients are removed after the send loop, so that loop still goes through every
		// client.
		for (FlashClient fc : errors) {
			clients.remove(fc);
			fc = null;
		}
	}

	public void run() {
		try {
			while (true) {
				// Blocks until a client connects. An IOException here, such as after the server
				// socket is closed, ends the loop, and the finally block then stops every client.
				Socket sock = server.accept();
				FlashClient fc = new FlashClient(sock);
				logger.info("Connectd to Flash XMLSocket Server :"
						+ sock.getInetAddress().getHostAddress());
				fc.start();
				clients.add(fc);
			}
		} catch (IOException e) {
			logger.error("Error while connecting Flash client.", e);
		} finally {
			try {
				server.close();
				for (FlashClient fc : clients) {
					fc.stopClient();
					fc = null;
				}
				clients.clear();
			} catch (IOException e) {
				// normal
			}
		}
	}

	private FlashXMLParser parser;

	private EntityContainer parent;

	private void dispatchEvent(EntityEvent evt) {
		if (evt.isBroadcast()) {
			logger.info("Dispatch Event by broadcast.");
		} else {
			logger.info("Dispatch Event to " + evt.getTarget());
		}
		getEventDispatcher().dispatchEvent(evt);
	}

	/**
	 * <P>
	 * 一つのFlash Clientとのやり取りを行う
	 * </P>
	 * 
	 * 
	 */
	private class FlashClient extends Thread {

		BufferedReader in = null;

		PrintWriter out = null;

		Socket sock;

		public FlashClient(Socket sock) throws IOException {
			this.sock = sock;
			in = new BufferedReader(new InputStreamReader(sock.getInputStream(),
					"UTF8"));
			out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(),
					"UTF8"));
		}

		public InetAddress getInetAddress() {
			return sock.getInetAddress();
		}

		public void sendMessage(String msg) throws IOException {
			// Each XMLSocket message ends with a NUL character. PrintWriter swallows IOExceptions,
			// so checkError, which also flushes, is how a failed write reaches the caller.
			out.print(msg + "\0");
			if (out.checkError())
				throw new IOException();
		}

		public void run() {
			try {
				char[] c = new char[1];
				// Reads one character at a time; each outer pass collects one NUL-terminated
				// message. For example, the characters a, b, NUL give "ab".
				while (in.read(c, 0, 1) != -1) {
					StringBuilder sb = new StringBuilder(4096);
					while (c[0] != '\0') {
						sb.append(c[0]);
						if (in.read(c, 0, 1) == -1) {
							// メッセージの途中で切断された
							return;
						}
					}

					String str = sb.toString();
					// The reply to a Flash policy-file request allows any domain on this port.
					// Returning afterwards closes this connection through stopClient.
					if (str.equals("<policy-file-request/>")) {
						sendMessage("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"" + port + "\" /></cross-domain-policy>");
						return;
					}
					EntityEvent evt = parser.parseXML(str);

					// A null from the parser is treated as an invalid message, so it is logged and
					// skipped.
					if (evt != null) {
						dispatchEvent(evt);
					} else {
						logger.info("Invalid messge :" + sb.toString());
					}
				}
			} catch (IOException e) {
				logger.error("Read error on Client IP: "
						+ sock.getInetAddress().getHostAddress(), e);
			} finally {
				stopClient();
			}
		}

		private void stopClient() {
			// Closing the socket makes a blocked read in run() fail, which ends the reader thread.
			interrupt();
			try {
				sock.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public static void main(String args[]) {
        try {
            PropertyConfigurator.configure("./config/log4j.properties");
            FlashXMLSocketServer main = new FlashXMLSocketServer();
			// Empty properties mean the default port and the default parser.
			main.init(new EntityContainerImpl(), new java.util.Properties());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
