/*
 * The possible results of comparing the order of message IDs, plus UNKNOWN.
 */
package com.dalroza.spring.cloud.stream.binders.util;

public enum MessageIdComparisonResult {
    UNKNOWN, OLDER, EQUAL, NEWER
}
