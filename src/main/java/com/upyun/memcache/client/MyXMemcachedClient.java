/*
 * Wraps one xmemcached client built from a server list. get, set and delete each catch any
 * exception, log it, and return null or false instead. A failed get therefore looks the same as a
 * missing key. shutdown is the only call that lets an IOException reach the caller.
 */
package com.upyun.memcache.client;

import java.io.IOException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * memcached客户端包装类<br>
 * 出错时记录日志：get返回null，set、delete返回false
 */
public class MyXMemcachedClient {

	private static final Logger logger = LoggerFactory
			.getLogger(MyXMemcachedClient.class);

	private final MemcachedClient memcachedClient;

	/**
	 * @param servers
	 *            host:port，多个以空格分隔
	 */
	public MyXMemcachedClient(String servers) throws IOException {
		// Building the client connects to the servers, so an IOException here leaves no usable
		// wrapper.
		memcachedClient = new XMemcachedClientBuilder(servers).build();
	}

	public Object get(String key) {
		try {
			return memcachedClient.get(key);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public boolean set(String key, int expiredSeconds, Object value) {
		try {
			// The returned flag is the client's own result for the store.
			return memcachedClient.set(key, expiredSeconds, value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean delete(String key) {
		try {
			return memcachedClient.delete(key);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public void shutdown() throws IOException {
		memcachedClient.shutdown();
	}
}
