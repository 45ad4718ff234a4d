/*
 * Starts a node: it ensures the config files exist, reads container.properties and the optional
 * media settings, and works out the host name and IPv4 address. It then builds a local container,
 * starts SIP on it, optionally attaches a database, registers the entities listed in entities.xml,
 * links a remote parent if one is configured, and finally loads enabled plugins from the plugin
 * folder. Settings pass from procProperty to the constructor through instance fields and into
 * other classes through their static fields, so procProperty must run before anything uses them.
 */
package jp.ac.tordedor.ec;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.db.DatabaseConnector;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityConfigParser;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityListener;
import jp.ac.tordedor.ec.media.MediaTransmitter;
import jp.ac.tordedor.ec.sip.SipCore;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Main {
	private static final String config_file = "./config/container.properties";
	private static final String sip_config = "./config/sip.properties";
	public static final String entity_config = "./config/entities.xml";
	private static final String jmf_config_file = "./config/jmf.properties";
	public static String log4j_properties = "./config/log4j.properties";
	public static Logger logger = Logger.getLogger(Main.class);
	private boolean use_db = false;
	public static DatabaseConnector con;

	private int manager_port = 8080;
	private int sip_port = ListeningPoint.PORT_5060;
	private String parent_uri = "";
	private Location location;
	private String ip_address;

	public Main() throws Exception {
		init();
		Properties prop = new Properties();
		// sip_port, ip_address, location, use_db and SipCore.TRANSPORT are all set by this call
		// and used below.
		procProperty(prop);

		// ip_address in container.properties names the address to bind instead of the first
		// non-loopback IPv4 address.
		String hostname = (ip_address != null) ? InetAddress.getByName(ip_address).getHostName() : getHostName();
		String ipAddr = (ip_address != null) ? ip_address : getIpAddress(hostname);
		EntityContainer parent = null;

		TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();
		EntityContainer container = new EntityContainerImpl();
		container.setName(hostname);
		container.setLocal(true);
		if (location != null)
			container.setLocation(location);
		dispatcher.addEntityListener(container);

		SipCore core = SipCore.getInstance();
		core.initialize(hostname, ipAddr, sip_port, sip_config);
		SipURI uri = core.createURI("sip:" + hostname + "@" + ipAddr + ":" + sip_port);
		container.setURI(uri);

		core.setEntityContainer(container);

		// The database is set before the entities are added, so their ADD events are stored too.
		if (use_db) {
			con = DatabaseConnector.getInstance();
			// Tables are created only when they are missing.
			if (!con.hasTables())
				con.createNewTable();
			dispatcher.setDatabaseConnector(con);
		}

		// 設定ファイルに書かれたエンティティをコンテナに登録する
		Entity[] entities = EntityConfigParser.parse(entity_config);
		for (Entity e : entities) {
			// Entity URIs share the container's address and port and differ only in the user part,
			// which comes from each entity's name.
			SipURI e_uri = core.createURI("sip:" + e.getName() + "@" + ipAddr
					+ ":" + sip_port);
			e.setParent(container);
			e.setURI(e_uri);
			if (location != null)
				e.setLocation(location);
			container.addEntity(e);
		}

		// procProperty stores whatever the property holds, so an absent key (null) and an empty
		// value both mean no parent.
		if (parent_uri != null && !parent_uri.equals("")) {
			SipURI p_uri = core.createURI(parent_uri);
			// The parent is a non-local container that carries only its URI.
			parent = new EntityContainerImpl();
			parent.setLocal(false);
			parent.setURI(p_uri);
			container.setParent(parent);
		}
		// Plugins load last, so they see a container that already has its entities and parent.
		invokePlugin(container);

	}

	/**
	 * メイン
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			new Main();
		} catch (Exception e) {
			e.printStackTrace();
			// Any startup failure, including an unparsable port, ends the process with status -1.
			System.exit(-1);
		}
	}

	private static List<EntityListener> invokePlugin(EntityContainer container) {
		PluginClassLoader loader = PluginClassLoader.getClassLoader();
		List<EntityListener> loadedPlugins = new ArrayList<EntityListener>();
		File folder = new File("plugin");

		// A missing plugin folder is created, which leaves nothing to load on a first run.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdir();
		}

		// プラグインのフォルダーを探す
		File[] plugins = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.getName().equals("CVS"))
					return false;
				return pathname.isDirectory();
			}
		});

		EventDispatcher dispatcher = EntityEventDispatcher.getInstance();

		// それぞれのフォルダーをスキャンする
		for (File plugin : plugins) {

			File[] files = plugin.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File path, String name) {
					if (name.equals("plugin.properties")) {
						return true;
					} else {
						return false;
					}
				}
			});

			// A folder without plugin.properties is skipped; the folders after it are still loaded.
			if (files.length == 0) {
				logger.warn("In " + plugin.getName()
						+ ", There is no plugin.properties file.");
				continue;
			}

			File propfile = files[0];

			Properties prop = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(propfile);
				prop.load(fis);

				String enable = prop.getProperty("enable");
				// 有効かどうか
				if (enable == null || !enable.equals("YES")) {
					continue;
				}

				// jarファイルをロードする
				String jar = prop.getProperty("jarfile");
				if (jar != null && !jar.equals("")) {
					// Paths are relative to the plugin's own folder and are not trimmed:
					// jarfile=a.jar,b.jar in plugin/foo adds .../plugin/foo/a.jar and
					// .../plugin/foo/b.jar, while a space after a comma stays in the name.
					String[] jarfiles = jar.split(",");
					for (String jarfile : jarfiles) {
						jarfile = plugin.getAbsolutePath() + "/" + jarfile;
						PluginClassLoader.addJarFile(jarfile);
					}
				}

				String classname = prop.getProperty("className");
				String pluginname = prop.getProperty("pluginName");

				// The jars are added before this load so the class can come from them. The class
				// needs a public no-argument constructor and must implement EntityListener, or the
				// cast throws.
				Class clazz = loader.loadClass(classname);
				EntityListener instance = (EntityListener) clazz.newInstance();
				if (instance instanceof EventSource) {
					EventSource source = (EventSource) instance;
					// Only EventSource subclasses receive the container and the plugin's
					// properties; other listeners get no initialization call.
					source.init(container, prop);
				}

				// イベントディスパッチャに登録
				dispatcher.addEntityListener(instance);

				// ロード済みのインスタンスを保持しておく
				loadedPlugins.add(instance);

				logger.info("Plugin loaded successfully :" + pluginname);

			} catch (Exception e) {
				// An error is logged for that folder only, and the loop moves on to the next
				// plugin.
				logger.error("Error while processing plugin :" + plugin.getName(), e);
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			}
		}

		return loadedPlugins;
	}

	private void init() throws IOException {
		File config = new File(config_file);
		File entities = new File(entity_config);
		// Creates empty files only; createNewFile throws IOException when the config directory
		// itself is missing, which aborts startup.
		if (!config.exists()) {
			if (config.createNewFile())
				logger.info("Create: container.properties");
		}
		if (!entities.exists()) {
			if (entities.createNewFile())
				logger.info("Create: entities.xml");
		}
	}

	private void procProperty(Properties prop) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(config_file);
			prop.load(fis);
			fis.close();
		} catch (IOException e) {
			throw e;
		} finally {
			if (fis != null)
				fis.close();
		}

		// Integer.valueOf throws NumberFormatException on a non-numeric port, which ends startup;
		// a missing or empty port falls back to 5060.
		String port = prop.getProperty("port");
		if (port != null && !port.equals(""))
			this.sip_port = Integer.valueOf(port).intValue();
		else
			this.sip_port = ListeningPoint.PORT_5060;

		this.parent_uri = prop.getProperty("parent_uri");

		String ip = prop.getProperty("ip_address");
		if (ip != null && !ip.equals(""))
			this.ip_address = ip;

		String transport = prop.getProperty("transport");
		// Set before the constructor calls core.initialize.
		if (transport != null && !transport.equals(""))
			SipCore.TRANSPORT = transport;

		PropertyConfigurator.configure(log4j_properties);

		// Connection settings go to DatabaseConnector even when the database is off; use_db
		// becomes true only for YES or true.
		this.use_db = initDatabase(prop);

		String location_name = prop.getProperty("location");
		if (location_name != null && !location_name.equals("")) {
			String lat = prop.getProperty("latitude");
			String lon = prop.getProperty("longitude");
			this.location = new Location(location_name, lat, lon);
		}

		// The media file is optional and read last. If it cannot be opened the method returns
		// early, after everything else is already set, and MediaTransmitter keeps its defaults.
		try {
			fis = new FileInputStream(jmf_config_file);
			Properties jmf_setting = new Properties();
			jmf_setting.load(fis);
			String temp = jmf_setting.getProperty("video_device_name");
			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultVideoDeviceName = temp;
			}
			temp = jmf_setting.getProperty("audio_device_name");
			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultAudioDeviceName = temp;
			}
			temp = jmf_setting.getProperty("video_capture_format");
			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultVideoFormatString = temp;
			}
			temp = jmf_setting.getProperty("audio_capture_format");
			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultAudioFormatString = temp;
			}

		} catch (IOException e) {
			return;
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * IPアドレスを取得してくる
	 * 
	 * @return
	 * @throws IOException
	 */
	private static String getIpAddress(String name) throws IOException {
		// Returns the first IPv4 address found on any interface not named exactly lo, or an empty
		// string if there is none.
		String address = "";
		Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
		if (enuIfs != null) {
			while (enuIfs.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enuIfs.nextElement();
				Enumeration enuAddrs = ni.getInetAddresses();
				boolean flag = false;
				while (enuAddrs.hasMoreElements()) {
					InetAddress in4 = (InetAddress) enuAddrs.nextElement();
					// Skipping lo inside the address loop just uses up that interface's addresses
					// without picking one.
					if (ni.getName().equals("lo"))
						continue;
					if (in4 instanceof Inet4Address) {
						address = in4.getHostAddress();
						flag = true;
						break;
					} else if (flag == true)
						break;
					continue;
				}
				if (flag == true)
					return address;
			}
		}
		return address;
	}

	/**
	 * データベースを初期化
	 * 
	 * @param prop
	 * @return
	 */
	private static boolean initDatabase(Properties prop) {
		String driver_class = prop.getProperty("jdbc_driver_class");
		String jdbc_address = prop.getProperty("jdbc_address");
		String catalog_name = prop.getProperty("db_catalog_name");
		String user = prop.getProperty("db_user");
		String pwd = prop.getProperty("db_password");
		// Without both a driver class and a JDBC address, nothing is set and the database stays
		// off.
		if (driver_class == null || driver_class.equals("")
				|| jdbc_address == null || jdbc_address.equals(""))
			return false;

		DatabaseConnector.driver_name = driver_class;
		DatabaseConnector.db_location = jdbc_address;
		DatabaseConnector.catalog = catalog_name;
		DatabaseConnector.user = user;
		DatabaseConnector.pass = pwd;

		String use_database = prop.getProperty("use_database");
		if (use_database != null
				&& (use_database.equals("YES") || use_database.equals("true")))
			return true;
		else {
			// Writes NO only into the in-memory properties; the file on disk is unchanged.
			prop.setProperty("use_database", "NO");
			return false;
		}
	}

	/**
	 * ホスト名を取得
	 * 
	 * @return
	 * @throws IOException
	 */
	private static String getHostName() throws IOException {
		String name = "";
		// Unlike getIpAddress, this keeps scanning after a match, so the name comes from the last
		// non-lo interface that has an IPv4 address, which may not be the interface getIpAddress
		// picks.
		Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
		if (enuIfs != null) {
			while (enuIfs.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enuIfs.nextElement();
				if (ni.getName().equals("lo"))
					continue;

				// 各インターフェイスの最初のIPv4アドレスのホスト名を使う
				Enumeration enuAddrs = ni.getInetAddresses();
				while (enuAddrs.hasMoreElements()) {
					InetAddress in4 = (InetAddress) enuAddrs.nextElement();
					if (in4 instanceof Inet4Address) {
						name = in4.getHostName();
						break;
					}
				}
			}
		}
		return name;
	}

}
