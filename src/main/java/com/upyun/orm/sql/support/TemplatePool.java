/*
 * Hands out database templates by database index, choosing among five templates set as properties.
 * For an index, PropertyUtils gives a config list whose string form is the cache key. On a miss,
 * the list's fourth entry (the database name) picks one of yp1–yp4. Current, migration and backup
 * lookups each keep their own map, and a failure while building the current template falls back to
 * the backup lookup. The single instance comes from BeanUtils under the name templatePool.
 */
package com.upyun.orm.sql.support;

import com.upyun.common.config.BeanUtils;
import com.upyun.common.config.PropertyUtils;
import com.upyun.orm.sql.support.template.YPJdbcTemplate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 连接池孵化器<br>
 * 负责产出数据库连接池
 */
class TemplatePool {
	private YPJdbcTemplate upyun;

	private YPJdbcTemplate yp1;

	private YPJdbcTemplate yp2;

	private YPJdbcTemplate yp3;

	private YPJdbcTemplate yp4;

	/**
	 * Filled on first use from BeanUtils; once non-null it is returned without locking.
	 */
	private static TemplatePool instance = null;

	public static TemplatePool getInstance() {
		if (null == instance) {
			synchronized (TemplatePool.class) {
				instance = (TemplatePool) BeanUtils.getBean("templatePool");
			}
		}
		return instance;
	}

	private TemplatePool() {

	}

	public YPJdbcTemplate getUpyun() {
		return upyun;
	}

	public void setUpyun(YPJdbcTemplate upyun) {
		this.upyun = upyun;
	}

	public YPJdbcTemplate getYp1() {
		return yp1;
	}

	public void setYp1(YPJdbcTemplate yp1) {
		this.yp1 = yp1;
	}

	public YPJdbcTemplate getYp2() {
		return yp2;
	}

	public void setYp2(YPJdbcTemplate yp2) {
		this.yp2 = yp2;
	}

	public YPJdbcTemplate getYp3() {
		return yp3;
	}

	public void setYp3(YPJdbcTemplate yp3) {
		this.yp3 = yp3;
	}

	public YPJdbcTemplate getYp4() {
		return yp4;
	}

	public void setYp4(YPJdbcTemplate yp4) {
		this.yp4 = yp4;
	}

	/**
	 * Keyed by the config list's string form, so two indices whose config lists print the same
	 * share one template; ConcurrentHashMap rejects null values, so choosing a null yp field makes
	 * put throw NullPointerException.
	 */
	private Map<String, YPJdbcTemplate> curJdbcMap = new ConcurrentHashMap<String, YPJdbcTemplate>();

	private Map<String, YPJdbcTemplate> tranJdbcMap = new ConcurrentHashMap<String, YPJdbcTemplate>();

	private Map<String, YPJdbcTemplate> backJdbcMap = new ConcurrentHashMap<String, YPJdbcTemplate>();

	/**
	 * 获取当前数据库数据源
	 */
	public YPJdbcTemplate getCurJdbcTemplate(long dbIndex) {
		List<String> dbList = PropertyUtils.getCurDBConfig(dbIndex);
		// 获取当前数据库索引
		String dbkey = dbList.toString();
		YPJdbcTemplate ypJdbcTemplate = curJdbcMap.get(dbkey);
		if (null != ypJdbcTemplate) {
			return ypJdbcTemplate;
		}

		// The four list reads sit inside the try, so a config list shorter than four entries
		// (IndexOutOfBoundsException) or any other RuntimeException here returns the backup
		// template instead, and nothing is put into curJdbcMap.
		try {
			ypJdbcTemplate = getJdbcTemplate(dbList.get(0), dbList.get(1),
					dbList.get(2), dbList.get(3));
		} catch (RuntimeException e) {
			// 主库连接池创建连接失败，就获取备份库连接池信息（由backJdbcMap缓存）
			return getBackJdbcTemplate(dbIndex);
		}
		// 将连接池信息放入map中，将下次线程访问的连接池获取
		curJdbcMap.put(dbkey, ypJdbcTemplate);
		return ypJdbcTemplate;
	}

	/**
	 * 获取迁移数据库数据源
	 */
	public YPJdbcTemplate getTrJdbcTemplate(long dbIndex) {
		List<String> dbList = PropertyUtils.getTrDBConfig(dbIndex);
		// 获取当前数据库索引
		String dbkey = dbList.toString();
		// On a miss the template is built with no fallback: any exception from the list reads or
		// selection reaches the caller.
		YPJdbcTemplate ypJdbcTemplate = tranJdbcMap.get(dbkey);
		if (null != ypJdbcTemplate) {
			return ypJdbcTemplate;
		}
		// 获取迁移数据连接池不考虑备用连接池
		ypJdbcTemplate = getJdbcTemplate(dbList.get(0),
				dbList.get(1), dbList.get(2), dbList.get(3));
		// 将连接池信息放入map中，将下次线程访问的连接池获取
		tranJdbcMap.put(dbkey, ypJdbcTemplate);
		return ypJdbcTemplate;
	}

	/**
	 * 获取备用数据库数据源
	 */
	public YPJdbcTemplate getBackJdbcTemplate(long dbIndex) {
		List<String> dbList = PropertyUtils.getBackDBConfig(dbIndex);
		// 获取当前数据库索引
		String dbKey = dbList.toString();
		YPJdbcTemplate ypJdbcTemplate = backJdbcMap.get(dbKey);
		if (null != ypJdbcTemplate) {
			return ypJdbcTemplate;
		}

		ypJdbcTemplate = getJdbcTemplate(dbList.get(0),
				dbList.get(1), dbList.get(2), dbList.get(3));
		backJdbcMap.put(dbKey, ypJdbcTemplate);
		return ypJdbcTemplate;
	}

	/**
	 * 按库名选择连接池
	 */
	public YPJdbcTemplate getJdbcTemplate(String url, String username,
			String password, String dbname) {
		try {
			// Only dbname picks the template; url, username and password are not read, and any
			// other name, null included, yields yp4.
			if ("yupoofs_a".equals(dbname)) {
				return yp1;
			} else if ("yupoofs_b".equals(dbname)) {
				return yp2;
			} else if ("yupoofs_c".equals(dbname)) {
				return yp3;
			} else {
				return yp4;
			}
		} catch (Exception e) {
			throw new RuntimeException("连接池创建失败。" + e.getMessage());
		}
	}

	public YPJdbcTemplate getUpyunJdbcTemplate() {
		return upyun;
	}

	/**
	 * 清理所有连接池连接
	 */
	public void clear() {
		// Only the lookup maps are emptied; the five template fields stay set, so later lookups
		// re-read config and select among the same objects.
		curJdbcMap.clear();
		tranJdbcMap.clear();
		backJdbcMap.clear();
	}

}
