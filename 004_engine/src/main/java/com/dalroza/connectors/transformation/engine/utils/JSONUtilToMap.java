/*
 * Restructures a JSON payload according to the "payload-mapper" entries of a parsed YAML mapping
 * configuration. For each entry, buildJSON gathers the values at the entry's "source-xpath" with a
 * JsonPath deep scan. It then walks the "target-xpath" segments, using the recursive key search in
 * getNodes and processJSONArray to locate or create the parent object of the target leaf. At that
 * parent it renames or copies fields, or applies the configured functions through
 * TransformationUtil.doFunctionTransformation and processTransformationResult. The parsed source
 * object is edited in place, and the result is either that object or a separate new-root object
 * built when a target parent is created.
 */
package com.dalroza.connectors.transformation.engine.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every call works only on the objects passed in.
 */
public class JSONUtilToMap {

    /**
     * buildJSON Method is responsible for JSON Payload Transformation
     * @param _mapperConfiguration Mapper configuration details loaded from external YAML file
     * @param jsonPayload Input JSON Message
     * @return JSON Object with Mutation / Transformation
     */
    public static Object buildJSON(LinkedHashMap<String, Object> _mapperConfiguration,String jsonPayload){
        // Field renames edit this parsed copy in place. Every JsonPath read of source values below
        // uses the untouched jsonPayload string, so each mapper entry sees the original values,
        // not earlier entries' changes.
        JSONObject sourceJSON = new JSONObject(jsonPayload);
        // Stays empty unless a write lands in a newly created parent; once it has keys, lookups
        // start from it and it is returned instead of sourceJSON.
        JSONObject destinationJSONWithNewRoot = new JSONObject();
        // Without this top-level key no mapping runs and the parsed source is returned as is.
        if (_mapperConfiguration.containsKey("solace-connector-mapper")) {
            // Reading payload configuration from Configuration File
            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper")?(LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper"):new LinkedHashMap<>();
            // Entries run in configuration order because the map is a LinkedHashMap, and later
            // entries see the edits of earlier ones in sourceJSON; null entries are skipped.
            for (String payloadMapperKey : _mapPayloadMapper.keySet()) {
                if (_mapPayloadMapper.get(payloadMapperKey) != null) {
                    LinkedHashMap<String, Object> payloadMapperValue = (LinkedHashMap) _mapPayloadMapper.get(payloadMapperKey);
                    // Both "source-xpath" and "target-xpath" are required; a missing one makes
                    // toString throw a NullPointerException.
                    String sourcePath = payloadMapperValue.get("source-xpath").toString();
                    // The last slash-separated segment names the source field, e.g.
                    // "order/items/sku" gives "sku".
                    String leafSourceNode = sourcePath.split("/")[sourcePath.split("/").length - 1];
                    String targetPath = payloadMapperValue.get("target-xpath").toString();
                    // Slashes become JsonPath deep-scan steps, e.g. "order/items/sku" becomes
                    // "$.order..items..sku", which matches at any nesting depth and yields a list
                    // of all matches.
                    String sPath = sourcePath.replaceAll("/","..");
                    Object nodes = JsonPath.read(jsonPayload,"$."+sPath);
                    Object previousNode = null;
                    JSONArray nodeList =new JSONArray();
                    // Normalises to a list, so a single-value read and a multi-match scan go
                    // through the same loop below.
                    if (nodes instanceof JSONArray) {
                        nodeList = (JSONArray)nodes;
                    }
                    else {
                        nodeList.add(nodes);
                    }
                    // Only the segment equal to the leaf's parent name writes values; other
                    // segments move previousNode down to the matching node, and the leaf segment
                    // itself is skipped.
                    for (String targetNodes : targetPath.split("/")) {
                        String leafTargetParentNode = targetPath;
                        String leafTargetNode = targetPath;
                        if (targetPath.contains("/")) {
                            leafTargetParentNode = targetPath.split("/")[targetPath.split("/").length - 2];
                            leafTargetNode = targetPath.split("/")[targetPath.split("/").length - 1];
                        }
                        if (leafTargetParentNode.equals(targetNodes) && nodeList.size() >= 1 && targetPath.contains("/")) {
                            // One pass per matched source value; i also selects the matching
                            // element when the parent is an array.
                            for (int i = 0; i < nodeList.size(); i++) {
                                Map<String, Object> node = new HashMap<>();
                                // Scalars are wrapped under the source leaf name, while an object
                                // match is used as the map itself, so each of its keys is written
                                // separately.
                                if (nodeList.get(i) instanceof String) {
                                    node.put(leafSourceNode, nodeList.get(i).toString());
                                } else if (nodeList.get(i) instanceof LinkedHashMap) {
                                    node = (Map<String, Object>) nodeList.get(i);
                                } else {
                                    node.put(leafSourceNode, nodeList.get(i));
                                }
                                for (String key : node.keySet()) {
                                    // readNode resolves only a top-level key of the current output
                                    // and returns null when it is absent. It parses a string with
                                    // JsonPath, so a found node comes back as JsonPath's own map
                                    // or list type, not as an org.json type.
                                    Object parentNode = readNode(destinationJSONWithNewRoot.keySet().size()>0?destinationJSONWithNewRoot.toString():sourceJSON.toString(), "$." + targetNodes);
                                    // If the segment is missing, the parent becomes previousNode's
                                    // existing child or previousNode after an empty child is
                                    // added. Without previousNode it becomes a detached
                                    // {segment:{}} wrapper.
                                    if (parentNode == null) {
                                        JSONObject jsonObject = new JSONObject();
                                        if (previousNode != null && previousNode instanceof JSONObject) {
                                            if (((JSONObject) previousNode).has(targetNodes)) {
                                                parentNode = ((JSONObject) previousNode).get(targetNodes);
                                            } else {
                                                ((JSONObject) previousNode).put(targetNodes, new JSONObject());
                                                parentNode = previousNode;
                                            }
                                        } else {
                                            jsonObject.put(targetNodes, new JSONObject());
                                            parentNode = jsonObject;
                                        }

                                    }
                                    // A null source value is never written; instead an existing
                                    // source-named field under the parent is renamed to the target
                                    // name.
                                    if (node.get(key) == null) {
                                        if (parentNode instanceof org.json.JSONArray && ((org.json.JSONArray) parentNode).length() > 0) {
                                            Object existingNode;
                                            // Uses the element at the same index as the value,
                                            // falling back to element 0; e.g. with three values
                                            // and a two-element array, i = 2 reads element 0.
                                            if (i < ((org.json.JSONArray) parentNode).length()) {
                                                existingNode = ((org.json.JSONArray) parentNode).get(i);
                                            } else {
                                                existingNode = ((org.json.JSONArray) parentNode).get(0);
                                            }

                                            if (existingNode instanceof Map && ((Map) existingNode).containsKey(leafSourceNode)) {
                                                // Finds the leaf's parent object by name, searching
                                                // from previousNode when set, otherwise from the
                                                // source root.
                                                Object parentNodeObject = getNodes(previousNode == null ? sourceJSON : previousNode, leafTargetParentNode, false);
                                                if (parentNodeObject instanceof JSONObject && ((JSONObject) parentNodeObject).has(leafSourceNode)) {
                                                    ((JSONObject) parentNodeObject).remove(leafSourceNode);
                                                    ((JSONObject) parentNodeObject).put(leafTargetNode, ((Map<String, Object>) existingNode).get(leafSourceNode));
                                                } else if (parentNodeObject instanceof org.json.JSONArray) {
                                                    // Renames in every array element that holds the
                                                    // source field; the old key is kept when the names
                                                    // match, so the put just rewrites it.
                                                    for (int l = 0; l < ((org.json.JSONArray) parentNodeObject).length(); l++) {
                                                        if (((org.json.JSONArray) parentNodeObject).get(l) instanceof JSONObject && ((JSONObject) ((org.json.JSONArray) parentNodeObject).get(l)).has(leafSourceNode)) {
                                                            if (!leafTargetNode.equals(leafSourceNode)) {
                                                                ((JSONObject) ((org.json.JSONArray) parentNodeObject).get(l)).remove(leafSourceNode);
                                                            }
                                                            ((JSONObject) ((org.json.JSONArray) parentNodeObject).get(l)).put(leafTargetNode, ((Map<String, Object>) existingNode).get(leafSourceNode));
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (parentNode instanceof JSONObject && ((JSONObject) parentNode).has(leafSourceNode)) {
                                            // The value is read before the old key is removed, so
                                            // it is not lost; with equal names only the put runs.
                                            Object value = ((JSONObject) parentNode).get(leafSourceNode);
                                            if (!leafTargetNode.equals(leafSourceNode)) {
                                                ((JSONObject) parentNode).remove(leafSourceNode);
                                            }
                                            ((JSONObject) parentNode).put(leafTargetNode, value);
                                        }
                                        // Skips the ordinary write below, which would otherwise
                                        // store the null value.
                                        continue;
                                    }
                                    // Unlike readNode, getNodes finds the segment name at any
                                    // depth and returns the live org.json node, so writes below
                                    // change the document itself.
                                    parentNode = getNodes(previousNode == null ? (destinationJSONWithNewRoot.keySet().size() > 0 ? destinationJSONWithNewRoot : sourceJSON) : previousNode, targetNodes, false);
                                    // Same fallback as above: reuse or add the segment under
                                    // previousNode, or build a detached wrapper.
                                    if (parentNode == null) {
                                        JSONObject jsonObject = new JSONObject();
                                        if (previousNode != null && previousNode instanceof JSONObject) {
                                            if (((JSONObject) previousNode).has(targetNodes)) {
                                                parentNode = ((JSONObject) previousNode).get(targetNodes);
                                            } else {
                                                ((JSONObject) previousNode).put(targetNodes, new JSONObject());
                                                parentNode = previousNode;
                                            }
                                        } else {
                                            jsonObject.put(targetNodes, new JSONObject());
                                            parentNode = jsonObject;
                                        }

                                    }
                                    // With a "function" block, the value is routed through the
                                    // configured transformations instead of a plain copy.
                                    if (payloadMapperValue.containsKey("function")) {
                                        LinkedHashMap<String, Object> _mapNodeList = new LinkedHashMap<>();
                                        _mapNodeList.putAll(node);
                                        _mapNodeList.put(key, node.get(key));
                                        Gson gson = new Gson();
                                        // Converts the YAML-loaded function map to a Gson
                                        // JsonObject by serialising it to JSON text and parsing it
                                        // back.
                                        JsonObject functions = gson.fromJson(gson.toJson(payloadMapperValue.get("function"), LinkedHashMap.class), JsonObject.class);
                                        // Applies the functions in order, feeding intermediate Map
                                        // results back into the node data, and returns only the
                                        // last result.
                                        Object transformationResult = TransformationUtil.doFunctionTransformation(_mapNodeList, functions);
                                        // Only Map results are applied; any other result leaves
                                        // the parent unchanged.
                                        if (transformationResult instanceof Map) {
                                            processTransformationResult((Map) transformationResult, parentNode, leafTargetNode);
                                        }
                                    } else {
                                        if (parentNode instanceof JSONObject) {
                                            Object value = null;
                                            // If the parent already holds the source field, the
                                            // field is renamed in place. The new key is put first
                                            // and the old one removed only when the names differ;
                                            // the rest of the step is skipped.
                                            if (((JSONObject) parentNode).has(leafSourceNode)) {
                                                value = ((JSONObject) parentNode).get(leafSourceNode);
                                                ((JSONObject) parentNode).put(leafTargetNode, value);
                                                if (((JSONObject) parentNode).has(leafSourceNode) && !leafTargetNode.equals(leafSourceNode)) {
                                                    ((JSONObject) parentNode).remove(leafSourceNode);
                                                }
                                                continue;
                                            }
                                            value = node.get(key);
                                            // This is true when parentNode is a wrapper or
                                            // previousNode with the segment as a child, so the
                                            // value goes inside that child.
                                            if (((JSONObject) parentNode).has(targetNodes)) {
                                                ((JSONObject) ((JSONObject) parentNode).get(targetNodes)).put(leafTargetNode, value);
                                                if (((JSONObject) ((JSONObject) parentNode).get(targetNodes)).has(leafSourceNode) && !leafTargetNode.equals(leafSourceNode)) {
                                                    ((JSONObject) ((JSONObject) parentNode).get(targetNodes)).remove(leafSourceNode);
                                                }
                                                // Makes the holder the new output root. For example,
                                                // source {"a":{"b":1}}, source "a/b" and target
                                                // "x/y" produce a detached {"x":{}}, then
                                                // {"x":{"y":1}}, which becomes the result without
                                                // the rest of the source.
                                                destinationJSONWithNewRoot = (JSONObject) parentNode;
                                            } else {
                                                ((JSONObject) parentNode).put(leafTargetNode, value);
                                                if (((JSONObject) parentNode).has(leafSourceNode) && !leafTargetNode.equals(leafSourceNode)) {
                                                    ((JSONObject) parentNode).remove(leafSourceNode);
                                                }
                                            }
                                        } else if (parentNode instanceof org.json.JSONArray) {
                                            for (int l = 0; l < ((org.json.JSONArray) parentNode).length(); l++) {
                                                // Copies the source field to the target name in each
                                                // array element object that has it.
                                                if (((org.json.JSONArray) parentNode).get(l) instanceof JSONObject && ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).has(leafSourceNode)) {
                                                    if (((org.json.JSONArray) parentNode).get(l) instanceof org.json.JSONArray) {
                                                        ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).put(leafTargetNode, ((org.json.JSONArray) parentNode).get(l));
                                                    } else if (((org.json.JSONArray) parentNode).get(l) instanceof JSONObject) {
                                                        ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).put(leafTargetNode, ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).get(leafSourceNode));
                                                    } else {
                                                        ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).put(leafTargetNode, ((Map<String, Object>) ((org.json.JSONArray) parentNode).get(l)).get(leafSourceNode));
                                                    }
                                                    // Drops the old key after the copy unless both names
                                                    // are the same.
                                                    if (!leafTargetNode.equals(leafSourceNode)) {
                                                        ((JSONObject) ((org.json.JSONArray) parentNode).get(l)).remove(leafSourceNode);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (!leafTargetNode.equals(targetNodes)) {
                                // If the segment is not found, previousNode becomes null and the
                                // next lookup starts from the root again.
                                previousNode = getNodes(previousNode == null ? (destinationJSONWithNewRoot.keySet().size() > 0 ? destinationJSONWithNewRoot : sourceJSON) : previousNode, targetNodes, false);
                            }
                        }
                    }
                }
            }
        }
        return destinationJSONWithNewRoot.keySet().size()>0?destinationJSONWithNewRoot:sourceJSON;
    }

    /**
     * @param transformationResult The map containing the transformed result having the mutated JSON Path as Key
     * @param parentNode The parent node where child JSON nodes are updated
     * @param leafTargetNode The target JSON Path where the transformation value needs to be set
     * The method removes the source field names listed in the transformationResult keys from the parent node
     * and adds the value to the parent node using leafTargetNode values
     */
    private static void processTransformationResult(Map<String, Object> transformationResult, Object parentNode, String leafTargetNode) {
        // Any failure, including an empty result map at value.get(0), is rethrown wrapped in a
        // RuntimeException.
        try{
            List<Object> value = new ArrayList<>();
            // Each result key is a comma-separated list of source field names to remove; the
            // values are collected in key order and only the first is written.
            transformationResult.keySet().forEach(key ->{
                String[] keys = key.split(",");
                value.add(transformationResult.get(key));
                for(String k:keys){
                    // A lone-space name is treated as no field and skipped.
                    if(!k.equals(" ")) {
                        if (parentNode instanceof JSONObject && ((JSONObject) parentNode).has(k)) {
                            ((JSONObject) parentNode).remove(k);
                        } else if (parentNode instanceof org.json.JSONArray) {
                            for (int j = 0; j < ((org.json.JSONArray) parentNode).length(); j++) {
                                // For an array parent, each element is searched for the target
                                // node, and the source field is removed from that node.
                                Object node = getNodes(((org.json.JSONArray) parentNode).get(j), leafTargetNode, true);
                                if (node instanceof JSONObject && ((JSONObject) node).has(k)) {
                                    ((JSONObject) node).remove(k);
                                }
                            }
                        }
                    }
                }

            });

            // A first value of "DELETE" means the fields are only removed and nothing is written.
            if(!value.get(0).toString().equals("DELETE")) {
                // A target such as "(first,last)" has its parentheses stripped and is split. Each
                // absent field takes the next item of the Object[] held first in the List value,
                // so [["Ada","Lee"]] sets first to Ada and last to Lee.
                if (leafTargetNode.contains(",")) {
                    int count = 0;
                    for (String leafNode : leafTargetNode.replaceAll("\\(", "").replaceAll("\\)", "").split(",")) {
                        if (parentNode instanceof JSONObject && !((JSONObject) parentNode).has(leafNode) && value.get(0) instanceof List) {
                            ((JSONObject) parentNode).put(leafNode, ((Object[]) ((List) value.get(0)).get(0))[count]);
                            // Advances only when a field is written, so fields that already exist
                            // do not use up an item.
                            count++;
                        }
                    }
                } else if (parentNode instanceof JSONObject && !((JSONObject) parentNode).has(leafTargetNode)) {
                    ((JSONObject) parentNode).put(leafTargetNode, value.get(0));
                }
            }
        }
        catch (Exception e){
        // Wraps the original exception as the cause, keeping its stack trace.
        throw new RuntimeException(e);
        }
    }

    /**
     * Reads the node at the specified JSON Path
     * @param transformedJSON JSON Payload
     * @param path JSON Path to lookup
     * @return Node identified using the specified path, or null if it can't be read
     */
    private static Object readNode(String transformedJSON, String path){
        // Parses the JSON text again on every call.
        try{
            return JsonPath.read(transformedJSON,path);
        }
        catch (Exception e){
            // Any failure, such as a missing path or unparsable text, becomes null, which
            // buildJSON treats as "create the node".
            return null;
        }
    }

    /**
     * Identifies the node or list of nodes whose key matches the specified name, searching nested objects and arrays
     * @param json JSON Payload
     * @param parentPath Key name for which node lookup is being performed
     * @param isList Boolean whether the requested node is expected as a single node or list of nodes
     * @return An Object representing the JSON Node found for the specified key
     */
    static Object getNodes(Object json, String parentPath,boolean isList) {
        // Returns the first value found under the key, searching depth-first through nested
        // objects and arrays, or null if the key is absent.
        Object node = null;
        org.json.JSONArray jsonArray = new org.json.JSONArray();
        if (json instanceof JSONObject) {
            // Loop through all members of an object
            for (String key : ((JSONObject) json).keySet()) {
                // Node already found
                if(node != null && !isList){
                    // When a single node is wanted, the search stops at the first match; keys are
                    // visited in the JSONObject's own iteration order.
                    break;
                }
                else if (key.equals(parentPath)){
                    if(isList && jsonArray.length() > 0){
                        jsonArray.put(json);
                        node = jsonArray;
                    }
                    else{
                        // A direct key match returns that key's value and ends the scan of this
                        // object.
                        node = ((JSONObject) json).get(key);
                        break;
                    }
                }
                else if (((JSONObject) json).get(key) instanceof JSONObject) {
                    // Nested objects are searched for a single node. Each result replaces node, so
                    // when isList is true and the loop keeps going, a later key can reset it to
                    // null.
                    node = getNodes(((JSONObject) json).get(key),parentPath,false);
                }
                else if (((JSONObject) json).get(key) instanceof org.json.JSONArray) {
                    node = processJSONArray((org.json.JSONArray) ((JSONObject) json).get(key),parentPath,true);
                }
            }
        }
        else if (json instanceof org.json.JSONArray) {
            // Loop through all elements of an JSONArray
            for (int i = 0; i<((org.json.JSONArray) json).length() && node == null;i++) {
                node = getNodes(((org.json.JSONArray) json).get(i),parentPath,true);
            }
        }
        return node;
    }

    /**
     * Processes the JSON Array and identifies the node or list of nodes whose key matches the specified name
     * @param json JSON Payload
     * @param parentPath Key name for which node lookup is being performed
     * @param isList Boolean whether the requested node is expected as a single node or list of nodes
     * @return An Object representing the JSON Node found for the specified key
     */
    static Object processJSONArray(org.json.JSONArray json, String parentPath,boolean isList) {
        Object node = null;
        // Loop through all items in an JSONArray until a valid node is identified
        for (int i =0; i < json.length() && node == null;i++) {
            if(json.get(i) instanceof JSONObject) {
                node = getNodes(json.get(i), parentPath,isList);
            }
            else if(json.get(i) instanceof org.json.JSONArray) {
                node = processJSONArray((org.json.JSONArray) json.get(i), parentPath,isList);
            }
        }
        return node;
    }
}
