/*
 * Holds settings for value transfer, with Lombok generating accessors; the defaults shown apply
 * when a setting is not given.
 */
package com.dalroza.spring.cloud.stream.binders.db.config;

import java.util.Map;

import lombok.Data;

@Data
public class ValueTransferConfig {
    String additionalConfig;
    boolean forceEntity = true;
    String timeFormat = "yyyy/MM/dd HH:mm:ss";
    String msgHeaderTimeFormat = "yyyy/MM/dd HH:mm:ss.SSS";
    String blobEncoding = "BASE64";
    /**
     * Has no default, so it stays null until set.
     */
    private Map<String,String> parentChildKeys;
    boolean enableTransformEngineId = false;
    boolean enableTransformEngineParse = true;
    boolean ignoreMissingSourceField = true;
}
