package com.jalvitor.module.config;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.EnvironmentPBEConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ConfigBean {
	private static final Logger logger = LoggerFactory.getLogger(ConfigBean.class);

	@Autowired
	Environment environment;

	@Bean
	public StandardPBEStringEncryptor jasyptStringEncryptor() {
		/* Definition of algorithm and key */
		StandardPBEStringEncryptor cryptor = new StandardPBEStringEncryptor(); // A PBE String Encryptor that is thread-safe...
		// The password comes from the jasypt.encryptor.password setting (application.properties, or
		// the JASYPT_ENCRYPTOR_PASSWORD environment variable); the algorithm is set here.
		EnvironmentPBEConfig config = new EnvironmentPBEConfig();

		config.setPassword(environment.getProperty("jasypt.encryptor.password"));
		
		config.setAlgorithm("PBEWITHMD5ANDDES");
		cryptor.setConfig(config);
		return cryptor;
	}
	
	/**
	 * Exposes the package_id property as a String bean; it is null when the property is absent.
	 */
	@Bean( name = "package_id")
	public String package_id() {
		return environment.getProperty("package_id");
	}

}
