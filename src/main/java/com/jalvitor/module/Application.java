/*
 * Starts the Spring Boot context, keeps it in the static field ctx, and then runs MainProcess. The
 * two getBean helpers look beans up through that field, so ctx must be set before they are called.
 */
package com.jalvitor.module;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class Application {
	public static ConfigurableApplicationContext ctx;

	public static void main(String[] args) {
		ctx = SpringApplication.run(Application.class, args);
		ctx.getBean(MainProcess.class).runProcess();
	}

	/**
	 * 업무 Bean 조회: 이름의 Bean이 없으면 null
	 */
	public static Object getBean(String beanName) {
		// Checking first turns an unknown name into null instead of the exception that getBean
		// throws for a missing bean.
		if (!ctx.containsBean(beanName)) {
			return null;
		}
		return ctx.getBean(beanName);
	}

	public static <T> T getBean(Class<T> beanClass) {
		return ctx.getBean(beanClass);
	}
}
