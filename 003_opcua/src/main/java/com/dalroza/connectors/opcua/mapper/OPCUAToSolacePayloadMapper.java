package com.dalroza.connectors.opcua.mapper;

import com.jalverex.connector.core.service.SimpleToSolaceBinderAwarePayloadMapper;

import java.util.Set;

public class OPCUAToSolacePayloadMapper extends SimpleToSolaceBinderAwarePayloadMapper {
	/**
	 * Make sure to include in supports the input and output binders that you
	 * implement in your connector.
	 */
	@Override
	public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
		return inputBinders.contains("opcua") && outputBinders.contains("solace");
	}
}
