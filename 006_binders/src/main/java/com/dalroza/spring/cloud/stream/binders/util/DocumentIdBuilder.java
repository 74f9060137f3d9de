/*
 * Builds a document id by filling each ${...} placeholder in a pattern with the value that a JSON
 * Pointer finds in a JSON tree. It can also do the reverse: it takes placeholder values back out
 * of a formatted string by matching the literal text around them.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import cn.hutool.core.lang.UUID;

import com.dalroza.spring.cloud.stream.binders.exception.ConfigException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;

public class DocumentIdBuilder {
    /**
     * A null or empty pattern gives a random UUID. Text values go in unquoted, and any other value
     * goes in as its JSON text, so an object keeps its braces.
     */
    public static String buildDocumentId(JsonNode node, String pattern)
    {
        String ret = pattern;
        if(StringUtils.isEmpty(pattern)){
            return UUID.fastUUID().toString();
        }
        List<String> keys = java.util.regex.Pattern.compile("\\$\\{([^}]*)}").matcher(pattern).results().map(m -> m.group(1)).toList();
        for (String key:keys) {
            // A pointer that finds nothing or finds JSON null throws ConfigException instead of
            // inserting text.
            if(node.at(key).isMissingNode() || node.at(key).isNull())
                throw new ConfigException("Missing node value for pointer "+key);
            ret = ret.replace("${"+key+"}", node.at(key).isString() ? node.at(key).textValue() : node.at(key).toString());
        }
        return ret;
    }

    public static Map<String,String> extractFormattedString(String origin,String pattern)
    {
        Map<String,String> ret = new HashMap<>();
        if(StringUtils.isEmpty(pattern))
            return ret;
        if(!pattern.startsWith("${")){
            int pos = pattern.indexOf("${");
            if (pos < 0) {
                return ret;
            }
            pattern = pattern.substring(pos);
            origin = origin.substring(pos);
        }
        // split treats "${" as a set of separator characters, so each token runs up to its '}' and
        // that prefix becomes the key.
        List<String> keys = Arrays.stream(StringUtils.split(pattern,"${")).map(s->s.substring(0,s.indexOf("}"))).toList();
        // With pattern "a-${x}-${y}" and origin "a-1-2", the two strings become "${x}-${y}$" and
        // "1-2$". The appended '$' ends the last value, the splitters are "-" and "$", and the
        // result is x=1, y=2.
        pattern += '$';
        origin += '$';
        for(String key:keys) //replace with space
        {
            pattern = pattern.replace("${"+key+"}"," ");
        }
        String[] splitters = StringUtils.split(pattern," ");
        if(splitters.length>keys.size())
            origin = origin.substring(splitters[0].length());
        int i=0;
        for (String key:keys) {
            ret.put(key,origin.substring(0,origin.indexOf(splitters[i])));
            origin = origin.substring(origin.indexOf(splitters[i])+splitters[i].length());
            i++;
        }
        return ret;
    }
}
