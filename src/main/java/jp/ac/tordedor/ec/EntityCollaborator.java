/*
 * Gathers the entities and plugins of one SIP node under a single shared container. Each
 * getInstance variant initializes the SipCore singleton from the SIP properties file, logs and
 * carries on if that fails, and then rebuilds the container from the core's URI, registering it
 * with both the core and the tuple-space dispatcher. addEntity and addPlugin then give each member
 * a SIP URI on the core's host and port and attach it to that container, so getInstance must be
 * called before either of them.
 */
package jp.ac.tordedor.ec;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * 各エンティティとプラグインを一つのコンテナにまとめるクラス。
 * 
 * <pre>
 * TODO: 未完。作成中…。
 * </pre>
 * 
 */
public class EntityCollaborator extends EntityImpl {
	private static Log logger = LogFactory.getLog(EntityCollaborator.class);
	// Room
	private EntityContainer container;
	/**
	 * Created eagerly when the class initializes; the constructor does nothing, so container and
	 * dispatcher stay null until a getInstance call runs init.
	 */
	private static EntityCollaborator instance = new EntityCollaborator();
	// Plugins
	private ArrayList<Plugin> plugins = new ArrayList<Plugin>();

	private EventDispatcher dispatcher;
	public static String sip_properties = "config/sip.properties";
	public static String log4j_properties = "config/log4j.properties";

	/**
	 * Prefix for both config paths. The static block reads it once at class load, while
	 * getInstance and init read it again on every call.
	 */
	public static String base = ".";

	static {
		PropertyConfigurator.configure(base + "/" + log4j_properties);
	}

	private EntityCollaborator() {
	}

	public static EntityCollaborator getInstance() {
		SipCore core = SipCore.getInstance();
		try {
			// A failed SIP setup is only logged; init still runs with whatever state the core
			// holds.
			core.initialize(base + "/" + sip_properties);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Error while initiating SIP setting.", e);
		}
		// Each call builds a new container, so entities added before a repeated getInstance call
		// are not in the new one.
		instance.init(null, core);
		return instance;
	}

	public static EntityCollaborator getInstance(Configuration config) {
		SipCore core = SipCore.getInstance();
		try {
			core.initialize(base + "/" + sip_properties);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Error while initiating SIP setting.", e);
		}
		instance.init(config, core);
		return instance;
	}

	public static EntityCollaborator getInstance(int port) {
		SipCore core = SipCore.getInstance();
		try {
			// Unlike the other variants, the listening port is handed to the core explicitly.
			core.initialize(port, base + "/" + sip_properties);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Error while initiating SIP setting.", e);
		}
		instance.init(null, core);
		return instance;
	}

	private void init(Configuration config, SipCore core) {
		dispatcher = TupleSpaceAdapter.getInstance();
		PropertyConfigurator.configure(base + "/" + log4j_properties);
		// The container takes its identity from the core's URI, so the core has to be initialized
		// before this line.
		container = new EntityContainerImpl(core.getURI());
		core.setEntityContainer(container);
		// Registering the container lets it receive events published through the tuple-space
		// dispatcher.
		dispatcher.addEntityListener(container);
	}

	private static void loadJars(String base) throws IOException {
		File folder = new File("lib");

		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdir();
		}

		File[] jars = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.getName().equals("CVS"))
					return false;

				if (pathname.getName().indexOf(".jar") != -1)
					return true;
				else
					return false;
			}

		});

		for (File jar : jars) {
			String jarfile = jar.getAbsolutePath();
			PluginClassLoader.addJarFile(jarfile);
		}
	}

	/**
	 * 親ノードを指定する.
	 * 
	 * @param node
	 */
	public void setParentNode(EntityContainer node) {
		container.setParent(node);
	}

	public void setParentURI(String uri) {
		SipCore core = SipCore.getInstance();
		SipURI sip_uri = core.createURI(uri);
		// The parent is a fresh container that holds only the parsed URI.
		EntityContainer parent = new EntityContainerImpl(sip_uri);
		container.setParent(parent);
	}

	public boolean hasParentNode() {
		return container.hasParent();
	}

	/**
	 * エンティティを追加.
	 * 
	 * @param e
	 */
	public void addEntity(Entity e) {
		SipCore core = SipCore.getInstance();
		String host = core.getURI().getHost();
		int port = core.getURI().getPort();
		String name = e.getName();
		name = (name != null) ? name : e.getClass().getSimpleName();
		SipURI e_uri = core.createURI("sip:" + name + "@" + host + ":" + port);
		e.setParent(container);
		e.setURI(e_uri);
		e.setName(name);
		// New entities inherit the container's location when one is set.
		Location location = container.getLocation();
		if (location != null)
			e.setLocation(location);
		container.addEntity(e);
	}

	public Set<Entity> getEntities() {
		return container.getEntities();
	}

	/**
	 * プラグインを追加
	 * 
	 * @param plugin
	 */
	public boolean addPlugin(Plugin plugin) {
		String name = plugin.getPluginName();
		name = (name != null) ? name : plugin.getClass().getSimpleName();
		SipCore core = SipCore.getInstance();
		String host = core.getURI().getHost();
		int port = core.getURI().getPort();
		// The URI is set before init so the plugin can use it there; it stays set even when init
		// throws and false is returned.
		SipURI uri = core.createURI("sip:" + name + "@" + host + ":" + port);
		plugin.setURI(uri);

		try {
			// Only if init returns normally is the plugin registered as a listener and kept in the
			// list.
			plugin.init(container);
			dispatcher.addEntityListener(plugin);
			plugins.add(plugin);
			logger.info("Added new Plugin " + name + " successfully.");
			return true;
		} catch (Exception e) {
			logger.warn("Error while adding Plugin :" + name, e);
			return false;
		}
	}

	public Set<Plugin> getPlugins() {
		// Returns a copy, so callers cannot change the internal list; plugins that compare equal
		// collapse into one entry.
		Set<Plugin> set = new HashSet<Plugin>();
		Iterator<Plugin> iter = plugins.iterator();
		while (iter.hasNext())
			set.add(iter.next());
		return set;
	}

}
