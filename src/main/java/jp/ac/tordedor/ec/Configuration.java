/*
 * Loads settings from a properties file: the path-taking constructor opens the named file, reads
 * it into a Properties object and closes the stream even when reading throws.
 */
package jp.ac.tordedor.ec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 設定クラス
 * 
 *
 */
public class Configuration {
	/**
	 * コンストラクター.
	 */
	public Configuration(){
	}
	
	/**
	 * 引数に指定したプロパティファイルを読み込んで構築.
	 * @param property_file
	 * @throws IOException
	 */
	public Configuration(String property_file)throws IOException{
		Properties prop = new Properties();
		FileInputStream fin = new FileInputStream(new File(property_file));
		try {
			prop.load(fin);
		} finally {
			fin.close();
		}
	}
}
