/*
 * Extends Spring's JdbcTemplate with find helpers that turn an empty result into null or -1
 * instead of an exception. It also overrides two query forms so that a null or empty parameter
 * array runs the parameterless query.
 */
package com.upyun.orm.sql.support.template;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class YPJdbcTemplate extends JdbcTemplate {

	private static final Logger logger = LoggerFactory
			.getLogger(YPJdbcTemplate.class);

	@Override
	public void setDataSource(DataSource dataSource) {
		super.setDataSource(dataSource);
	}

	/**
	 * 简化版的sql查询int函数,和 {@link JdbcTemplate#queryForInt}类似
	 * 
	 * @param sql
	 * @param params
	 * @return int
	 */
	public int findForInt(String sql, Object[] params) {
		return queryForInt(sql, params);
	}

	public int findForInt(String sql, Object[] params, int[] argTypes) {
		return queryForInt(sql, params, argTypes);
	}

	/**
	 * No row gives -1 after logging the exception, so a stored value of -1 and an empty result
	 * look the same; other database errors propagate.
	 */
	public long findForLong(String sql, Object[] params) {
		try {
			return super.queryForLong(sql, params);
		} catch (EmptyResultDataAccessException e) {
			logger.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * As the two-argument form: no row gives -1, database errors reach the caller.
	 */
	public long findForLong(String sql, Object[] params, int[] argTypes) {
		try {
			return queryForLong(sql, params, argTypes);
		} catch (EmptyResultDataAccessException e) {
			logger.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * 简化版的sql查询Object函数,和 {@link JdbcTemplate#queryForObject(String, Object[], Class)}类似
	 * 
	 * @param sql
	 * @param params
	 * @param cls
	 * @return Object
	 */
	public Object findForObject(String sql, Object[] params, Class cls) {
		try {
			// queryForObject needs exactly one row in a single column; only the empty case is
			// turned into null, and more than one row still throws.
			return queryForObject(sql, params, cls);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	public Object findForObject(String sql, Object[] params, int[] argTypes,
			RowMapper rowMapper) {
		// Unlike the queryForObject-based forms, several rows are accepted and the first mapped
		// one is returned.
		List results = query(sql, params, argTypes, rowMapper);
		if (null != results && !results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	/**
	 * 简化版的sql查询Object函数,和 {@link JdbcTemplate#queryForObject(String, Object[], RowMapper)}
	 * 类似
	 * 
	 * @param sql
	 * @param params
	 * @param rowMapper
	 * @return Object
	 */
	public Object findForObject(String sql, Object[] params, RowMapper rowMapper) {
		try {
			return queryForObject(sql, params, rowMapper);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	public Object findForObject(String sql, Object[] params,
			ResultSetExtractor rse) {
		// The override below casts the extractor's return value to List, so rse must produce a
		// List; an empty or null list gives null.
		List<Object> list = query(sql, params, rse);
		if (null != list && !list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public List<Object> query(String sql, Object[] params, ResultSetExtractor rse) {
		// Null or zero-length params run JdbcTemplate's static-statement query with no argument
		// binding; otherwise the prepared-statement form binds params.
		if (null == params || 0 == params.length) {
			return (List<Object>) super.query(sql, rse);
		}
		return (List<Object>) super.query(sql, params, rse);
	}

	@Override
	public void query(String sql, Object[] params, RowCallbackHandler rch) {
		// Same branching as the extractor form, applied to row callbacks.
		if (null == params || 0 == params.length) {
			super.query(sql, rch);
			return;
		}
		super.query(sql, params, rch);
	}

	public int updateQuery(String sql, Object[] params) {
		return this.update(sql, params);
	}

	public int updateQuery(String sql, Object[] params, int[] argTypes) {
		return this.update(sql, params, argTypes);
	}

}
