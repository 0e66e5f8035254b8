/*
 * Starts the socket module with the configured package id stored under PKG_ID, then reads console
 * numbers forever: 1 reinitializes the module and 2 uninitializes it.
 */
package com.jalvitor.module;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;

import java.util.Scanner;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainProcess {
	private static final Logger logger = LoggerFactory.getLogger(MainProcess.class);
	@Value("${spring.profiles.active}")
	String profilesActive;
	@Value("${package_id}")
	String pkgId;

	@Autowired
	ProtocolMain protocolMain;

	@Autowired
	StandardPBEStringEncryptor standardPBEStringEncryptor;

	public void runProcess() {
		try {
			logger.info("profilesActive::" + profilesActive);

			CMap<String, Object> cMap = new CMap<>();

			cMap.put("PKG_ID", pkgId);

			protocolMain.init(cMap);
			
			Scanner sc = new Scanner(System.in);
			
			// console commands: 1 = reinitialize, 2 = uninitialize
			while (true) {
				System.out.println("입력");
				// Other numbers are ignored and the prompt repeats. Non-numeric input or a closed
				// console makes nextInt throw, and the catch then returns from runProcess without
				// logging.
				int a = sc.nextInt();

				if(a == 1) {
					protocolMain.reInit();
				}else if(a == 2) {
					protocolMain.unInit();
				}
			}
			
		} catch (Exception e) {
			return;
		}
	}
}
