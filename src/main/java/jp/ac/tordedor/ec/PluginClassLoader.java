package jp.ac.tordedor.ec;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The one class loader of the plugins; jar files added to it are searched after the program's own
 * classes.
 */
public class PluginClassLoader extends URLClassLoader {
	private static PluginClassLoader loader = new PluginClassLoader();

	private PluginClassLoader() {
		// The program's own loader is the parent, so its classes win over any jar added here.
		super(new URL[0], PluginClassLoader.class.getClassLoader());
	}

	public static PluginClassLoader getClassLoader() {
		return loader;
	}

	/**
	 * A relative path is resolved against the working directory.
	 */
	public static void addJarFile(String jarfile) throws MalformedURLException {
		loader.addURL(new File(jarfile).toURI().toURL());
	}
}
