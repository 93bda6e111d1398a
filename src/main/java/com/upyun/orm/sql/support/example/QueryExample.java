/*
 * Starts the Spring context from applicationContext.xml and runs the SQL given as the second
 * argument, with no parameters, on the current database of the index given as the first. It prints
 * each row's values separated by tabs.
 */
package com.upyun.orm.sql.support.example;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.ColumnMapRowMapper;

import com.upyun.orm.sql.support.YPJdbcTemplateUtil;

/**
 * 示例：加载Spring容器，在dbIndex对应的当前库上执行命令行给出的SQL，逐行打印<br>
 * 用法：QueryExample dbIndex sql
 */
public class QueryExample {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"applicationContext.xml");
		try {
			YPJdbcTemplateUtil util = context.getBean(YPJdbcTemplateUtil.class);
			// A non-numeric index throws NumberFormatException, and finally still closes the
			// context.
			for (Map<String, Object> row : util.queryCur(args[1], null,
					Long.parseLong(args[0]), new ColumnMapRowMapper())) {
				System.out.println(StringUtils.join(row.values(), '\t'));
			}
		} finally {
			// 关闭容器，停止memcached客户端的线程
			context.close();
		}
	}
}
