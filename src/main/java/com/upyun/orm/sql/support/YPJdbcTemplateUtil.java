/*
 * Runs SQL through templates from TemplatePool, either the per-index current template or the
 * single upyun template, with optional memcached read-through on queries and key deletion after
 * updates. Each public query forwards to a private basic method. That method checks the cache
 * first when asked, queries the database on a miss, and stores non-empty results under the given
 * key. Update methods run the statement first and then delete the given key, so a later cached
 * read reloads from the database.
 */
package com.upyun.orm.sql.support;

import com.upyun.memcache.client.MyXMemcachedClient;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * 数据连接池包装类<br>
 * 此类提供根据配置文件返回不同的数据库连接池功能<br>
 * 1.返回当前数据库连接池<br>
 * 2.返回upyun库连接池<br>
 */
@Service
public class YPJdbcTemplateUtil {
	/**
	 * Used by the three private cache helpers; every cached read, write and delete goes through
	 * it.
	 */
	@Autowired
	protected MyXMemcachedClient myXMemcachedClient;

	private static final Logger logger = LoggerFactory
			.getLogger(YPJdbcTemplateUtil.class);

	/**
	 * 从当前数据库进行批量查询
	 * 
	 * @param <T>
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @param rowMapper
	 * @return
	 */
	public <T> List<T> queryCur(String sql, Object[] params, long dbIndex,
			RowMapper<T> rowMapper) {
		// A null key with fromCache false means the cache is neither read nor written.
		return queryCurBasic(sql, params, dbIndex, rowMapper, null, 0, false);
	}

	/**
	 * 从当前数据库进行批量查询，优先读取缓存
	 * 
	 * @param <T>
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @param rowMapper
	 * @param cacheKey
	 * @param cacheExpried
	 * @return
	 */
	public <T> List<T> queryCurFromCache(String sql, Object[] params,
			long dbIndex, RowMapper<T> rowMapper, String cacheKey,
			int cacheExpried) {
		return queryCurBasic(sql, params, dbIndex, rowMapper, cacheKey,
				cacheExpried, true);
	}

	private <T> List<T> queryCurBasic(String sql, Object[] params,
			long dbIndex, RowMapper<T> rowMapper, String cacheKey,
			int cacheExpried, boolean fromCache) {
		List<T> results = null;
		// Memcached is consulted only when fromCache is set; a miss or a cached null both fall
		// through to the database.
		if (fromCache) {
			results = (List<T>) getFromMemcached(cacheKey);
		}
		if (null == results) {
			logger.info("data info ! get data from DB !");
			// Wrapping the mapper in RowMapperResultSetExtractor routes the call through
			// YPJdbcTemplate's ResultSetExtractor override, which runs a parameterless query when
			// params is null or empty; the extractor's list becomes the result.
			results = (List<T>) TemplatePool.getInstance()
					.getCurJdbcTemplate(dbIndex)
					.query(sql, params, new RowMapperResultSetExtractor(rowMapper));
			// Empty lists are never cached, so a query that returns no rows hits the database on
			// every call even with a cache key.
			if (StringUtils.isNotBlank(cacheKey) && (null != results)
					&& !results.isEmpty()) {
				setToMemcached(cacheKey, cacheExpried, results);
			}
		} else {
			logger.info("memcached info ! get data key = " + cacheKey
					+ "expriedTime = " + cacheExpried);
		}
		return results;
	}

	/**
	 * 从当前数据库进行查询 只会获取查询结果的第一行
	 * 
	 * @param <T>
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @param rowMapper
	 * @return
	 */
	public <T> T queryForObjectCur(String sql, Object[] params, long dbIndex,
			RowMapper<T> rowMapper) {
		return queryForObjectCurBasic(sql, params, dbIndex, rowMapper, null, 0,
				false);
	}

	/**
	 * 从当前数据库进行查询 只会获取查询结果的第一行，优先读取缓存
	 * 
	 * @param <T>
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @param rowMapper
	 * @param cacheKey
	 * @param cacheExpried
	 * @return
	 */
	public <T> T queryForObjectCurFromCache(String sql, Object[] params,
			long dbIndex, RowMapper<T> rowMapper, String cacheKey,
			int cacheExpried) {
		return queryForObjectCurBasic(sql, params, dbIndex, rowMapper,
				cacheKey, cacheExpried, true);
	}

	private <T> T queryForObjectCurBasic(String sql, Object[] params,
			long dbIndex, RowMapper<T> rowMapper, String cacheKey,
			int cacheExpried, boolean fromCache) {
		T result = null;
		if (fromCache) {
			result = (T) getFromMemcached(cacheKey);
		}
		if (null == result) {
			logger.info("data info ! get data from DB !");
			List<T> results = TemplatePool.getInstance()
					.getCurJdbcTemplate(dbIndex).query(sql, params, rowMapper);
			// Only the first row is kept and cached; further rows are ignored rather than raising
			// an error, and no rows leaves result null with nothing cached.
			if (null != results && !results.isEmpty()) {
				result = results.get(0);
				if (StringUtils.isNotBlank(cacheKey)) {
					setToMemcached(cacheKey, cacheExpried, result);
				}
			}
		} else {
			logger.info("memcached info ! get data key = " + cacheKey
					+ "expriedTime = " + cacheExpried);
		}
		return result;
	}

	/**
	 * 从当前数据库进行查询 返回到rowCallbackhandler中进行写
	 * 
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @param rch
	 */
	public void queryCur(String sql, Object[] params, long dbIndex,
			RowCallbackHandler rch) {
		// Rows are pushed to rch as they are read; no cache is involved.
		TemplatePool.getInstance().getCurJdbcTemplate(dbIndex)
				.query(sql, params, rch);
	}

	/**
	 * 从当前数据库查询长整型
	 * 
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @return
	 */
	public long queryForLongCur(String sql, Object[] params, long dbIndex) {
		return TemplatePool.getInstance().getCurJdbcTemplate(dbIndex)
				.queryForLong(sql, params);
	}

	/**
	 * 从当前数据库进行修改，不做缓存处理
	 * 
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @return
	 */
	public int executeUpdateCur(String sql, Object[] params, long dbIndex) {
		// The empty key fails isNotBlank in executeUpdateCurToCache, so no cache entry is deleted.
		return executeUpdateCurToCache(sql, params, dbIndex, "");
	}

	/**
	 * 从当前数据库进行修改
	 * 
	 * @param sql
	 * @param params
	 * @param dbIndex
	 * @return
	 */
	public int executeUpdateCurToCache(String sql, Object[] params,
			long dbIndex, String key) {
		// The update runs before the delete, so if it throws, the cached entry stays; exactly one
		// key is removed however many rows changed.
		int result = TemplatePool.getInstance().getCurJdbcTemplate(dbIndex)
				.update(sql, params);
		if (StringUtils.isNotBlank(key)) {
			deleteToMemcached(key);
		}
		return result;
	}

	/****************** upyun库相关操作 ********************/
	/**
	 * 从UPUN库进行修改不做缓存
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int excuteUpdateUpyun(String sql, Object[] params) {
		// Upyun methods take no index: all of them use the one template from getUpyunJdbcTemplate.
		return TemplatePool.getInstance().getUpyunJdbcTemplate()
				.update(sql, params);
	}

	/**
	 * 从UPUN库进行修改
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int excuteUpdateUpyunToCache(String sql, Object[] params, String key) {
		int result = TemplatePool.getInstance().getUpyunJdbcTemplate()
				.update(sql, params);
		if (StringUtils.isNotBlank(key)) {
			deleteToMemcached(key);
		}
		return result;
	}

	/**
	 * 从upyun库查询整型
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int queryForIntegerUpyun(String sql, Object[] args) {
		// findForInt delegates to JdbcTemplate.queryForInt, which expects exactly one row holding
		// one column.
		return TemplatePool.getInstance().getUpyunJdbcTemplate()
				.findForInt(sql, args);
	}

	/**
	 * 从UPUN库进行查询
	 * 
	 * @param <T>
	 * @param sql
	 * @param args
	 * @param rowMapper
	 * @return
	 */
	public <T> T queryForObjectUpyun(String sql, Object[] args,
			RowMapper<T> rowMapper) {
		return queryForObjectUpyunBasic(sql, args, rowMapper, null, 0, false);
	}

	/**
	 * 从UPUN库进行查询，优先读取缓存
	 * 
	 * @param <T>
	 * @param sql
	 * @param args
	 * @param rowMapper
	 * @return
	 */
	public <T> T queryForObjectUpyunFromCache(String sql, Object[] args,
			RowMapper<T> rowMapper, String cacheKey, int cacheExpried) {
		return queryForObjectUpyunBasic(sql, args, rowMapper, cacheKey,
				cacheExpried, true);
	}

	private <T> T queryForObjectUpyunBasic(String sql, Object[] args,
			RowMapper<T> rowMapper, String cacheKey, int cacheExpried,
			boolean fromCache) {
		T result = null;
		if (fromCache) {
			result = (T) getFromMemcached(cacheKey);
		}
		if (null == result) {
			logger.info("data info ! get data from DB !");
			// Uses the plain RowMapper query, so every row is mapped before the first is taken.
			List<T> results = queryUpyunBasic(sql, args, rowMapper);
			if (null != results && !results.isEmpty()) {
				result = results.get(0);
				if (StringUtils.isNotBlank(cacheKey)) {
					setToMemcached(cacheKey, cacheExpried, results.get(0));
				}
			}
		} else {
			logger.info("memcached info ! get data key = " + cacheKey
					+ "expriedTime = " + cacheExpried);
		}
		return result;
	}

	/**
	 * 从UPUN库进行查询
	 * 
	 * @param <T>
	 * @param sql
	 * @param args
	 * @param rowMapper
	 * @return
	 */
	public <T> List<T> queryUpyun(String sql, Object[] args,
			RowMapper<T> rowMapper) {
		return queryUpyunBasic(sql, args, rowMapper);
	}

	private <T> List<T> queryUpyunBasic(String sql, Object[] args,
			RowMapper<T> rowMapper) {
		return TemplatePool.getInstance().getUpyunJdbcTemplate()
				.query(sql, args, rowMapper);
	}

	/******************** 缓存相关方法 *************************/
	private Object getFromMemcached(String cacheKey) {
		// The value comes back untyped and callers cast it without checks, so a key shared between
		// the list and single-row forms would hand one a value shaped for the other.
		return myXMemcachedClient.get(cacheKey);
	}

	private boolean setToMemcached(String cacheKey, int expiredTime,
			Object object) {
		logger.info("memcached info ! add key " + cacheKey + ", expiredTime = "
				+ expiredTime);
		// expiredTime is passed straight to the client; every caller ignores the boolean result.
		return myXMemcachedClient.set(cacheKey, expiredTime, object);
	}

	private boolean deleteToMemcached(String cacheKey) {
		logger.info("memcached info ! delete key =" + cacheKey);
		return myXMemcachedClient.delete(cacheKey);
	}
}
