/*
 * Keeps the Spring context in a static field once the container calls setApplicationContext, so
 * the static getBean lookup works only after that call.
 */
package com.upyun.common.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring容器<br>
 * 在容器中注册后，容器将自身交给它，供非容器管理的代码按名取bean
 */
public class BeanUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		applicationContext = context;
	}

	public static Object getBean(String name) {
		// Before the container has set the context the field is null, and this call throws
		// NullPointerException.
		return applicationContext.getBean(name);
	}
}
