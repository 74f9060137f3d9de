/*
 * Declares a client push service and the Spring application context as @Resource-injected fields,
 * with no methods of its own.
 */
package com.dalroza.spring.cloud.stream.binders.db.config;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;

@Slf4j
public class DataServiceLifecycleManager {

	@Resource
	ClientPushService pushService;

	@Resource
	ApplicationContext context;
	
}
