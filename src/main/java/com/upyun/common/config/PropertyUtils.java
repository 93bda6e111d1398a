package com.upyun.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 读取classpath下的config.properties<br>
 * 数据库配置每个索引一条：db.cur.索引 / db.back.索引 / db.tr.索引 = url,username,password,dbname
 */
public class PropertyUtils {

	private static final Properties properties = new Properties();

	static {
		// If the file is missing, load receives null and throws NullPointerException, which also
		// ends class loading with ExceptionInInitializerError.
		try (InputStream in = PropertyUtils.class
				.getResourceAsStream("/config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 获取当前数据库配置
	 */
	public static List<String> getCurDBConfig(long dbIndex) {
		// Index 2 reads key db.cur.2; list order is url, username, password, dbname.
		return getDBConfig("db.cur." + dbIndex);
	}

	/**
	 * 获取备用数据库配置
	 */
	public static List<String> getBackDBConfig(long dbIndex) {
		return getDBConfig("db.back." + dbIndex);
	}

	/**
	 * 获取迁移数据库配置
	 */
	public static List<String> getTrDBConfig(long dbIndex) {
		return getDBConfig("db.tr." + dbIndex);
	}

	/**
	 * An index with no entry gives an empty list.
	 */
	private static List<String> getDBConfig(String key) {
		String value = properties.getProperty(key);
		if (null == value) {
			return new ArrayList<String>();
		}
		// limit -1 keeps every empty field, the last one too
		return Arrays.asList(value.split(",", -1));
	}
}
