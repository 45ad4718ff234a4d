/*
 * Polls a POP3 mailbox over SSL on a timer and turns each message into an XML event. init reads
 * the account settings, connects the store and schedules GetMailTask. That task reconnects if
 * needed, opens INBOX read-only, prefetches envelopes and hands each message to processMessage.
 * processMessage builds a mail document from the parser's output, plain-text bodies as CDATA and
 * the escaped subject. For a JPEG attachment with WGS-84 Exif GPS data it adds the saved image
 * path and decimal coordinates. It then dispatches the document to the target, with the container
 * as source.
 */
package jp.ac.tordedor.ec.plugin.mail;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.GpsDirectory;
import com.sun.mail.pop3.POP3SSLStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;

import org.apache.log4j.Logger;

/**
 * <P>メールを受信するプラグイン</P>
 */
public class GMailReceiver extends EventSource { //POP3
	private static Logger logger = Logger.getLogger(GMailReceiver.class);
    
    /**
     * メールアカウントのユーザ名
     */
    private String user;

    /**
     * メールアカウントのパスワード
     */
    private String pass;

    /**
     * メールのPOP3サーバー名
     */
    private String pop3 = "";

    /**
     * Container passed to init; it is the source of every dispatched event.
     */
    EntityContainer source;

    /**
     * ログインセッション
     */
    private Session session;

    /**
     * 接続オブジェクト
     */
    private Store store;

    /**
     * メールボックス
     */
    private Folder folder;
    
    /**
     * Set from the parser property in init; otherwise processMessage creates a MailBodyParserImpl
     * on first use.
     */
    private MailBodyParser parser = null;
    
    /**
     * Destination of dispatched events; it stays null until setTarget is called.
     */
    private EntityListener target;

	/**
	 * Directory, relative to the working directory, where JPEG attachments are saved.
	 */
	public static String resource_folder = "photo";

	/**
	 * Polling period in milliseconds. It is static, so one instance's interval property changes it
	 * for every instance.
	 */
	public static int INTERVAL = 30000;    

    @SuppressWarnings("unchecked")
	public void init(EntityContainer source) throws Exception {
		this.source = source;
    	pop3 = "pop.gmail.com";
    	user = "mailuser@mail.example";
    	pass = "YOUR_PASSWORD";
		connect();
		
		Timer timer = new Timer(true);
		java.util.TimerTask task = new GetMailTask();
		// The first poll runs at once, then every INTERVAL ms on a daemon timer thread.
		timer.schedule(task, 0, INTERVAL);
	}

	/**
     * 設定を読み込み、POP3サーバに接続してメールの定期取得を開始する
     * 
     * @exception Exception
     */
    @SuppressWarnings("unchecked")
	public void init(EntityContainer source, java.util.Properties prop) throws Exception {
    	this.source = source;
        // If the pop, user or password property is missing, connect throws NullPointerException
        // from Properties.setProperty.
        pop3 = prop.getProperty("pop");
        user = prop.getProperty("user");
        pass = prop.getProperty("password");
		String temp = prop.getProperty("interval");
		if (temp != null && !temp.equals(""))
			INTERVAL = Integer.valueOf(temp);
		
		temp = prop.getProperty("parser");
		if (temp != null && !temp.equals("")) {
			Class clazz = Class.forName(temp);
			parser = (MailBodyParser)clazz.newInstance();
		}
		connect();
		
		Timer timer = new Timer(true);
		java.util.TimerTask task = new GetMailTask();
		timer.schedule(task, 0, INTERVAL);
    }
    
    /**
     * メールを取得するPOPサーバに接続する
     * 
     * @exception MessagingException
     */
    private void connect() throws MessagingException {
		Properties pop3Props = new Properties();
		pop3Props.setProperty("mail.pop3.user", user);
		pop3Props.setProperty("mail.pop3.passwd", pass);
        pop3Props.setProperty("mail.pop3.ssl", "true");
        pop3Props.setProperty("mail.pop3.host", pop3);
        
        // The pop3-specific keys were just set, so these resolve to the pop3, user and pass
        // fields.
        String user = pop3Props.getProperty("mail.pop3.user") != null ? pop3Props
				.getProperty("mail.pop3.user")
				: pop3Props.getProperty("mail.user");
		String passwd = pop3Props.getProperty("mail.pop3.passwd") != null ? pop3Props
				.getProperty("mail.pop3.passwd")
				: pop3Props.getProperty("mail.passwd");
		String host = pop3Props.getProperty("mail.pop3.host") != null ? pop3Props
				.getProperty("mail.pop3.host")
				: pop3Props.getProperty("mail.host");
		// The ssl key was set to true above, so the SSL branch is the one taken.
		if (pop3Props.getProperty("mail.pop3.ssl") != null
				&& pop3Props.getProperty("mail.pop3.ssl").equalsIgnoreCase(
						"true")) {
			String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        	
			pop3Props.setProperty("mail.pop3.socketFactory.class",
					SSL_FACTORY);
			// Stops JavaMail from falling back to a plain socket when the SSL socket cannot be
			// created.
			pop3Props.setProperty("mail.pop3.socketFactory.fallback", "false");

			// No port was set, so this resolves to 995, the standard POP3-over-SSL port.
			String portStr = pop3Props.getProperty("mail.pop3.port") != null ? pop3Props
					.getProperty("mail.pop3.port")
					: "995";
			pop3Props.setProperty("mail.pop3.port", portStr);
			pop3Props.setProperty("mail.pop3.socketFactory.port", portStr);

			URLName url = new URLName("pop3://" + user + ":" + passwd + "@"
					+ host + ":" + pop3Props.getProperty("mail.pop3.port"));
			session = Session.getInstance(pop3Props, null);

			store = new POP3SSLStore(session, url);
		} else {
			session = Session.getInstance(pop3Props, null);
			store = session.getStore("pop3");
		}
		// Connect MailBox
		store.connect(host, user, passwd);
    }

    /**
     * メールボックスのオープン
     * 
     * @param String folderName
     * @exception MessagingException
     */
    public void openFolder(String folderName) throws MessagingException {
        // open default folder
        folder = store.getDefaultFolder();
        
        // Resolves the named folder under the default folder; POP3 offers only INBOX.
        folder = folder.getFolder(folderName);
        if (folder == null) {
            throw new NullPointerException("Invalid folder");
        }
        
        // Read-only folder
        folder.open(Folder.READ_ONLY);
    }

    /**
     * メールボックスのクローズ
     * 
     * @exception Exception
     */
    public void closeFolder() throws Exception {
        // false means the folder closes without expunging, so no message is deleted on the server.
        folder.close(false);
    }

    /**
     * メールのPOP3サーバーからの切断
     * 
     * @exception Exception
     */
    public void disconnect() throws Exception {
        store.close();
    }

    public void processMessage(Message mail) throws Exception {
        String message = null;

    	String filename= "";
    	GPSInfo info = null;
    	
    	
    	if (parser == null) {
    		parser = new MailBodyParserImpl();
    	}
    	// The parser's XML fragment comes first; body text and attachment data are appended after
    	// it.
    	message = parser.parseMailBody(mail);
        
        String subject = mail.getSubject();
        StringBuilder sb = new StringBuilder(message);
        // Only these three top-level MIME types add content; any other type contributes only the
        // parser output and the subject.
        if (mail.isMimeType("text/plain")) {
            sb.append("<content><![CDATA[");
            sb.append(escapeCData((String) mail.getContent()));
            sb.append("]]></content>");
        } else if (mail.isMimeType("multipart/alternative")) {
            // プレーンテキストの部分を順番に処理する
            MimeMultipart mmp = (MimeMultipart) mail.getContent();
            for (int i = 0; i < mmp.getCount(); i++) {
                BodyPart part = mmp.getBodyPart(i);
                if (part.isMimeType("text/plain")) {
                    sb.append("<content><![CDATA[");
                    sb.append(escapeCData((String) part.getContent()));
                    sb.append("]]></content>");
                }
            }
        } else if (mail.isMimeType("Multipart/Mixed")) {
            // メール全体を取得
        	Multipart multipart = (Multipart) mail.getContent();
            if (multipart == null) {
                throw new NullPointerException("Constent is null");
            }
            
            for (int i = 0; i < multipart.getCount(); i++) {
                Part part = multipart.getBodyPart(i);

                // 本文の場合
                String disp = part.getDisposition();
                // A part with no disposition is treated as body text. A nested
                // multipart/alternative gets only the placeholder UNREAD.
                if (disp == null) {
                    MimeBodyPart mbp = (MimeBodyPart) part;
                    // テキストのみ処理
                    if (part.isMimeType("text/plain")) {
                        sb.append("<content><![CDATA[");
                        sb.append(escapeCData((String) mbp.getContent()));
                        sb.append("]]></content>");
                    } else if (part.isMimeType("multipart/alternative")) {
                    	// 未読扱いで処理
                        sb.append("<content><![CDATA[");
                        sb.append("UNREAD");
                        sb.append("]]></content>");
                    }
                } 
                // 添付ファイルの場合
                else if (disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE)) {
					MimeBodyPart mbp = (MimeBodyPart) part;
					// 画像処理
					if (mbp.isMimeType("image/jpeg")) {
						// The file is named after the current time in ms, for example
						// 1300000000000.jpg.
						filename = System.currentTimeMillis() + ".jpg";
						try {
							// The part's stream is read twice, here for the pixels and below for
							// Exif, because the decoded image carries no Exif.
							BufferedImage image = ImageIO.read(part.getInputStream());
							// 画像ファイルの保存	
							filename = saveImageFile(filename, image);
							// Makes the reported path use forward slashes on every platform.
							filename = filename.replace("\\", "/");

							// GPS情報の取得
							info = getGPSInfoFromExif(part.getInputStream());
						} catch (Exception e) {
							// Failures are only logged; filename and info keep whatever was set
							// before the error.
							logger.warn("Error while processing attachment file.", e);
						}
					}
				}
			}
		}
        message = sb.toString();
        sb = new StringBuilder();
        sb.append("<mail>");
        sb.append(message);
        sb.append("<subject>");
        sb.append(escapeXml(subject));
        sb.append("</subject>");
        // Path and coordinates are written only when GPS data was found. With several JPEG
        // attachments, the last one processed decides both.
        if (info != null) {
	        sb.append("<latitude>");
	        sb.append(info.getLatitude());
	        sb.append("</latitude>");
	        sb.append("<longitude>");
	        sb.append(info.getLongitude());
	        sb.append("</longitude>");
			sb.append("<path>");
			sb.append(filename);
			sb.append("</path>");
        }
        
        sb.append("</mail>");
        // Message is the built XML, destination is target, and source is the container.
        EntityEvent evt = new EntityEvent(sb.toString(),target,source);
        getEventDispatcher().dispatchEvent(evt);
    }

/**
 * Holds decimal-degree coordinates and the Exif original date; the date is stored but has no
 * getter.
 */
private static class GPSInfo{

	private float latitude;
	private float longitude;
	private java.util.Date date;

	public GPSInfo(java.util.Date d,float lat, float lon){
		date = d;
		this.latitude = lat;
		this.longitude = lon;
	}

	public float getLatitude(){
		return latitude;
	}

	public float getLongitude(){
		return longitude;
	}
}


    /**
     * Runs on the timer thread. Any failure closes the folder and disconnects, so the next run
     * reconnects through the isConnected check.
     */
    private class GetMailTask extends TimerTask {

		public void run() {
	        try {
	            // a run after an error connects again
	            if (!store.isConnected())
	                connect();
	            openFolder("INBOX");
	            // Messages are never deleted or marked, so each poll processes every message the
	            // server returns.
	            Message[] msgs = folder.getMessages();
	                
	            FetchProfile fp = new FetchProfile();
	            fp.add(FetchProfile.Item.ENVELOPE);
	            // Prefetches envelope headers for all messages in one pass before the loop reads
	            // the sender.
	            folder.fetch(msgs, fp);
	            for (int i = 0; i < msgs.length; i++) {
		            logger.info("Get message from [" + msgs[i].getFrom()[0] + "]");
	                processMessage(msgs[i]);
	            }
	            
	            if (msgs.length == 0) {
		            logger.info("No mail");
	            }
	                
	            closeFolder();
	        } catch (Exception e) {
	            logger.error("Error occure while getting Email", e);
	            try {
                    closeFolder();
                    // Disconnecting forces the next run to reconnect.
                    disconnect();
                } catch (Exception e1) {
                }
            }
		}
    	
    }

	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Starts the application's Main rather than this receiver alone.
		new Main();
	}
	
    /**
     * <p>EntityListenerを登録する</p>
     * @param target
     */
    public void setTarget(EntityListener target) {
        this.target = target;
    }
    
    GPSInfo getGPSInfoFromExif(InputStream input) throws MetadataException{
		//	 Exif情報を持っているかはmetadata.containsDirectory(ExifDirectory.class)で取得可能

		
		Metadata metadata = null;
		try {
			// A JPEG that cannot be parsed yields null, meaning no GPS data.
			metadata = new ExifReader(input).extract();
		} catch (JpegProcessingException e) {
			e.printStackTrace();
			return null;
		}

        Directory exifDirectory = metadata.getDirectory(ExifDirectory.class);
		java.util.Date date = null;
		// date stays null when the photo has no original-time tag.
		if (exifDirectory.containsTag(ExifDirectory.TAG_DATETIME_ORIGINAL)) {
			date = exifDirectory.getDate(ExifDirectory.TAG_DATETIME_ORIGINAL);
		}
		
		Directory gpsDirectory = metadata.getDirectory(GpsDirectory.class);
		String datum = gpsDirectory.getString(GpsDirectory.TAG_GPS_MAP_DATUM);// 日本測地系の場合TOKYO
		float lat = 0;
		float lon = 0;
		// Without a map datum tag there is no usable GPS data, so the result is null.
		if (datum == null) {
			return null;
		}
		// Only WGS-84 is converted. Any other datum throws, which processMessage catches and logs.
		if (datum.equals("WGS-84")) {
			lat = toGeocode(gpsDirectory.getRationalArray(GpsDirectory.TAG_GPS_LATITUDE));
			lon = toGeocode(gpsDirectory.getRationalArray(GpsDirectory.TAG_GPS_LONGITUDE));
		} else {
			//日本系測地系
			throw new UnsupportedOperationException("日本測地系は未対応");
		}

		return new GPSInfo(date,lat,lon);
    }
    
	/**
	 * Sums degrees, minutes/60 and seconds/3600 into decimal degrees and ignores elements past the
	 * third. For example, 35, 30, 36 gives 35 + 0.5 + 0.01 = 35.51.
	 */
	static float toGeocode(Rational values[]) {
		float ret = 0;
		int i = 0;
		for (Rational r : values) {
			switch (i++) {
			case 0:
				ret += r.floatValue();
				break;
			case 1:
				ret += r.floatValue() / 60;
				break;
			case 2:
				ret += r.floatValue() / 3600;
			default:
				break;
			}
		}
		return ret;
	}
	
    /**
     * Splits every ]]> so the text can sit inside a CDATA section. For example, a]]>b becomes
     * a]]]]><![CDATA[>b, which reads back as a]]>b. null is returned unchanged.
     */
    private static String escapeCData(String s) {
        if (s == null) {
            return s;
        }
        return s.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Escapes the five XML special characters so the subject can be element text. For example, a<b
     * & c becomes a&lt;b &amp; c. null is returned unchanged.
     */
    static String escapeXml(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&apos;"); break;
            default: b.append(c); break;
            }
        }
        return b.toString();
    }

    private String saveImageFile(String filename,
            BufferedImage image) throws IOException {
        File dir = new File(resource_folder);
        if (! dir.exists()) {
            // mkdir creates only the last level of the path.
            dir.mkdir();
        }
        
        File f = new File(dir.getAbsoluteFile() + "/" + filename);

        ImageIO.write(image, "jpg", f);
        
        // This absolute path, with slashes normalised, is what processMessage reports in path.
        return f.getAbsolutePath();
    }
    
    
    /**
     * Parses degrees.minutes'seconds"fraction text. For example, 35.30'36.5" splits into 35, 30,
     * 36, 5, giving 35 + 30/60 + 36.5/3600 ≈ 35.5101. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException, and null gives 0.
     */
    float toGeocode(String src){
		float ret = 0;
		if (src == null) {
			return 0;
		}
		
		String temp = src.replace('"', '.');
		temp = temp.replace('\'','.');
		
		String values[] = temp.split("\\.");
		ret = Float.valueOf(values[0]);
		ret += (float)1/60 * Float.valueOf(values[1]);
		ret += (float)1/3600 * Float.valueOf(values[2]+"."+values[3]);
		return ret;
    }
    
}
