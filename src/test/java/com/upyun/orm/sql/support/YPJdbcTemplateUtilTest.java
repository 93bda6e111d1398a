/*
 * Loads the shipped Spring context and creates one run-named table holding rows (1,a) and (2,b) in
 * both the index-2 current database and the upyun database. The tests then drive
 * YPJdbcTemplateUtil, TemplatePool, the template helpers, PropertyUtils and the memcached wrapper
 * against these tables. All tests share the static handles set in setUp. Each test adds its own
 * ids (30, 40, 50), so the reads and counts over ids 1 and 2 hold in any test order. tearDown
 * drops both tables and closes the context.
 */
package com.upyun.orm.sql.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.SingleColumnRowMapper;

import com.upyun.common.config.PropertyUtils;
import com.upyun.memcache.client.MyXMemcachedClient;
import com.upyun.orm.sql.support.template.YPJdbcTemplate;

/**
 * Runs the jobs through the shipped context against the MariaDB and memcached that services.sh
 * starts. Each run makes its own table (in yupoofs_b and in upyun) and its own cache keys.
 */
public class YPJdbcTemplateUtilTest {

	/**
	 * The millisecond clock gives each run its own table name, which also prefixes every cache
	 * key, so runs never meet each other's rows or entries.
	 */
	private static final String T = "t" + System.currentTimeMillis();

	/**
	 * Maps the first column of each row to a String and is shared by every read below.
	 */
	private static final SingleColumnRowMapper<String> NAME = new SingleColumnRowMapper<String>(
			String.class);

	private static ClassPathXmlApplicationContext context;

	private static YPJdbcTemplateUtil util;

	private static MyXMemcachedClient memcached;

	private static YPJdbcTemplate shard;

	private static YPJdbcTemplate upyun;

	@BeforeClass
	public static void setUp() {
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		util = context.getBean(YPJdbcTemplateUtil.class);
		memcached = context.getBean(MyXMemcachedClient.class);
		// Every table test uses index 2, whose current database the sharded read test expects to
		// be yupoofs_b.
		shard = TemplatePool.getInstance().getCurJdbcTemplate(2);
		upyun = TemplatePool.getInstance().getUpyunJdbcTemplate();
		// Both databases get the same table and rows, so shard and upyun reads can expect the same
		// names.
		for (YPJdbcTemplate template : Arrays.asList(shard, upyun)) {
			template.execute("create table " + T
					+ " (id int primary key, name varchar(20))");
			template.update("insert into " + T + " values (?, ?), (?, ?)", 1, "a", 2, "b");
		}
	}

	@AfterClass
	public static void tearDown() {
		shard.execute("drop table " + T);
		upyun.execute("drop table " + T);
		context.close();
	}

	@Test
	public void shardedReadsFollowTheSettingsEntry() {
		// Index i should land on yupoofs_ plus the i-th letter. For example, 1 gives yupoofs_a and
		// 4 gives yupoofs_d. A null parameter array runs the SQL without arguments.
		for (int i = 1; i <= 4; i++) {
			assertEquals(Arrays.asList("yupoofs_" + (char) ('a' + i - 1)),
					util.queryCur("select database()", null, i, NAME));
		}
	}

	@Test
	public void firstRowReads() {
		String sql = "select name from " + T + " where id <= ? order by id";
		// With id <= 2 two rows match and the first in id order, a, comes back. With id <= 0
		// nothing matches, and the result is null rather than an exception.
		assertEquals("a", util.queryForObjectCur(sql, new Object[] { 2 }, 2, NAME));
		assertNull(util.queryForObjectCur(sql, new Object[] { 0 }, 2, NAME));
	}

	@Test
	public void rowCallbackReadsWithAndWithoutParameters() {
		final List<String> names = new ArrayList<String>();
		RowCallbackHandler rch = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				names.add(rs.getString(1));
			}
		};
		// The first call matches ids 1 and 2 and the second only id 2, so one handler collects a,
		// b, b in call order.
		util.queryCur("select name from " + T + " where id < 3 order by id", null, 2, rch);
		util.queryCur("select name from " + T + " where id = ?", new Object[] { 2 }, 2, rch);
		assertEquals(Arrays.asList("a", "b", "b"), names);
	}

	@Test
	public void numberReads() {
		// Only rows 1 and 2 satisfy id < 3, because every other test inserts ids of 30 or more.
		assertEquals(2, util.queryForLongCur("select count(*) from " + T
				+ " where id < ?", new Object[] { 3 }, 2));
	}

	@Test
	public void cachedReadsAnswerFromMemcached() {
		// Row 30 goes in through the templates directly, so the first cached reads must load it
		// from the databases and store it under each key.
		shard.update("insert into " + T + " values (?, ?)", 30, "x");
		upyun.update("insert into " + T + " values (?, ?)", 30, "x");
		String sql = "select name from " + T + " where id = ?";
		Object[] params = { 30 };
		assertEquals(Arrays.asList("x"), util.queryCurFromCache(sql, params, 2, NAME, T + "list", 60));
		assertEquals("x", util.queryForObjectCurFromCache(sql, params, 2, NAME, T + "cur", 60));
		assertEquals("x", util.queryForObjectUpyunFromCache(sql, params, NAME, T + "upyun", 60));
		// The list result is what memcached now holds under that key.
		assertEquals(Arrays.asList("x"), memcached.get(T + "list"));

		Object[] change = { "y", 30 };
		// These writes change the row to y but leave the cache keys in place.
		util.executeUpdateCur("update " + T + " set name = ? where id = ?", change, 2);
		util.excuteUpdateUpyun("update " + T + " set name = ? where id = ?", change);
		// Every cached read still answers x, which shows the database is not read again while the
		// key exists.
		assertEquals(Arrays.asList("x"), util.queryCurFromCache(sql, params, 2, NAME, T + "list", 60));
		assertEquals("x", util.queryForObjectCurFromCache(sql, params, 2, NAME, T + "cur", 60));
		assertEquals("x", util.queryForObjectUpyunFromCache(sql, params, NAME, T + "upyun", 60));

		// An empty result comes back as an empty list and is not written to the cache.
		assertEquals(0, util.queryCurFromCache(sql, new Object[] { 9 }, 2, NAME, T + "none", 60).size());
		assertNull(memcached.get(T + "none"));
	}

	@Test
	public void shardWritesChangeTheRowAndDeleteTheKey() {
		assertEquals(1, util.executeUpdateCur("insert into " + T + " values (?, ?)",
				new Object[] { 40, "p" }, 2));
		// The key is filled first, so the null below shows that the ToCache write removed it.
		memcached.set(T + "w", 60, "cached");
		assertEquals(1, util.executeUpdateCurToCache("update " + T + " set name = ? where id = ?",
				new Object[] { "q", 40 }, 2, T + "w"));
		assertNull(memcached.get(T + "w"));
		assertEquals("q", util.queryForObjectCur("select name from " + T + " where id = ?",
				new Object[] { 40 }, 2, NAME));
	}

	@Test
	public void upyunReads() {
		assertEquals(Arrays.asList("upyun"), util.queryUpyun("select database()", null, NAME));
		assertEquals("b", util.queryForObjectUpyun("select name from " + T + " where id = ?",
				new Object[] { 2 }, NAME));
		assertEquals(2, util.queryForIntegerUpyun("select count(*) from " + T + " where id < ?",
				new Object[] { 3 }));
	}

	@Test
	public void upyunWritesChangeTheRowAndDeleteTheKey() {
		assertEquals(1, util.excuteUpdateUpyun("insert into " + T + " values (?, ?)",
				new Object[] { 40, "p" }));
		memcached.set(T + "uw", 60, "cached");
		// As with the shard write, the key set just before must be gone after the update.
		assertEquals(1, util.excuteUpdateUpyunToCache("update " + T + " set name = ? where id = ?",
				new Object[] { "q", 40 }, T + "uw"));
		assertNull(memcached.get(T + "uw"));
		assertEquals("q", util.queryForObjectUpyun("select name from " + T + " where id = ?",
				new Object[] { 40 }, NAME));
	}

	@Test
	public void migrationTemplateFollowsTheMigrationSettings() {
		// Migration index 1 should point at yupoofs_c. Index 3 has no db.tr entry, and the test
		// expects IndexOutOfBoundsException from that empty config.
		assertEquals("yupoofs_c", TemplatePool.getInstance().getTrJdbcTemplate(1)
				.queryForObject("select database()", String.class));
		try {
			TemplatePool.getInstance().getTrJdbcTemplate(3);
			throw new AssertionError("no migration entry for 3");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void indexWithNoEntryThrowsAfterTheBackupTemplate() {
		// Index 99 has no settings entry, so the read is expected to fail with
		// IndexOutOfBoundsException.
		util.queryCur("select database()", null, 99, NAME);
	}

	@Test
	public void templateHelpers() {
		String sql = "select name from " + T + " where id = ?";
		Object[] none = { 99 };
		// findForLong gives -1 when no row matches, and each findForObject overload gives null.
		assertEquals(-1, shard.findForLong("select id from " + T + " where id = ?", none));
		assertNull(shard.findForObject(sql, none, NAME));
		assertNull(shard.findForObject(sql, none, String.class));
		assertNull(shard.findForObject(sql, none, new RowMapperResultSetExtractor<String>(NAME)));
		shard.update("insert into " + T + " values (?, ?)", 50, "m");
		// updateQuery returns the affected row count: one row for id 50.
		assertEquals(1, shard.updateQuery("update " + T + " set name = ? where id = ?",
				new Object[] { "n", 50 }));
		assertEquals("n", shard.findForObject(sql, new Object[] { 50 }, String.class));
	}

	@Test
	public void settingsEntryKeepsAnEmptyPassword() throws Exception {
		// Reflection reaches the private static Properties so an entry can be added without a
		// settings file. The entry stays for the rest of the JVM.
		Field field = PropertyUtils.class.getDeclaredField("properties");
		field.setAccessible(true);
		((Properties) field.get(null)).setProperty("db.tr.77", "jdbc:x,u,,yupoofs_a");
		// Splitting with limit -1 keeps the empty password between the two commas, so the result
		// is four fields and not three.
		assertEquals(Arrays.asList("jdbc:x", "u", "", "yupoofs_a"), PropertyUtils.getTrDBConfig(77));
	}

	@Test
	public void memcachedClientRoundTrip() {
		// A key never set reads back as null, and after delete the next get is null again.
		assertNull(memcached.get(T + "missing"));
		assertTrue(memcached.set(T + "m", 60, "v"));
		assertEquals("v", memcached.get(T + "m"));
		assertTrue(memcached.delete(T + "m"));
		assertNull(memcached.get(T + "m"));
	}
}
