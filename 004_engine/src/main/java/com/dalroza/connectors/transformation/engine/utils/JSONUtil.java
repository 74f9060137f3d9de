/*
 * Builds a JSON string from a nested source payload map by following the "payload-mapper" section
 * of a connector configuration; it also searches org.json trees for a key and validates documents
 * against JSON Schema draft 7. convertToJSON first builds an output tree (transformedDocument)
 * whose leaves are marker strings such as "(/order/[-1]/id)", and records each marker in
 * templateIDs. createMap, createList, createLeafNode and createChildren build that tree by walking
 * the source and target paths together while extending the shared templatePath cursor.
 * convertToJSON then resolves every marker against the payload with getLeafNodePayload, applies
 * configured functions to the tree, serializes it with Gson and splices the resolved values into
 * the text. The tree and marker list persist on the instance, so a later call with a non-empty
 * runID and an unchanged payload can skip rebuilding them; reset clears that state.
 */
package com.dalroza.connectors.transformation.engine.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtil {
    static Logger log = LoggerFactory.getLogger(JSONUtil.class);
    /**
     * Separator for the configured xpaths and for the generated template paths; paths are split
     * and joined on it throughout.
     */
    static final String SLASH = "/";

    /**
     * Holds the serialized template under each non-empty runID. convertToJSON only checks whether
     * this map is empty, to decide whether to compare the payload with previousMap, so it is
     * cleared on every call made with an empty runID.
     */
    Map<String, String> transformationTemplate = new HashMap<>();
    /**
     * Output tree under construction: nested HashMaps and ArrayLists whose leaves are marker
     * strings, literal default values or copied arrays. Function transformations edit it in place
     * before it is serialized, and it survives between calls so an unchanged payload can reuse it.
     */
    Map<String, Object> transformedDocument = new HashMap<>();

    /**
     * Shallow copy of the last payload given to convertToJSON; it is flattened and compared with
     * the next payload to decide whether the template must be rebuilt.
     */
    Map<String, Object> previousMap = new HashMap<>();

    /**
     * Markers in creation order: "(path)" for values copied from the source and
     * "{function||mapperID||path}" for fields that a mapper function fills in. Every marker is
     * resolved on each call, including calls that reuse the template.
     */
    List<String> templateIDs = new ArrayList<>();

    /**
     * Cursor holding the source path reached so far, with list positions written as "[n]"
     * segments, e.g. "/order/[0]/items". It is cleared for each mapper entry and extended, not
     * restored, as the create methods descend, so each method reads whatever value its caller left
     * behind.
     */
    String templatePath = "";

    /**
     * Sets transformedDocument to null rather than emptying it, which makes the next convertToJSON
     * call start from fresh state whatever runID it receives.
     */
    public void reset(){
        transformationTemplate = new HashMap<>();
        transformedDocument =  null;
        previousMap = new HashMap<>();
        templateIDs = new ArrayList<>();
        log.info("JSONUtil - Finished reset to empty state");
    }

    /**
     * True when both xpaths are single segments; convertToJSON then maps straight into the
     * document root instead of first creating a target node.
     */
    private boolean isRootNodeTransformation(String[] sourceXPath, String[] targetXPath) {
        return sourceXPath.length == 1 && targetXPath.length == 1;
    }

    /**
     * Returns an empty string when the configuration has no "solace-connector-mapper" key. Returns
     * the payload serialized unchanged when "payload-mapper" is missing or empty. Otherwise, phase
     * one builds or reuses the template, phase two resolves each templateID into resultSet, and
     * phase three serializes transformedDocument and replaces each quoted marker with its result.
     * Phase two must run before serialization, because function results are written into
     * transformedDocument during it.
     */
    public String convertToJSON(LinkedHashMap<String, Object> _mapperConfiguration, Map<String, Object> sourcePayload, String runID, boolean escapeSpecialCharacters) throws Exception {
        long startTime = System.currentTimeMillis();
        log.info("JSONUtil - Starting convert to JSON");
        boolean isNewTransformation = true;
        // An empty runID turns reuse off: the template map is emptied on every call, so the
        // comparison below never runs. A null document, as left by reset, also forces fresh state.
        if(runID.length() == 0 || transformedDocument == null) {
            transformationTemplate = new HashMap<>();
            transformedDocument =  new HashMap<>();
            log.info("JSONUtil - Initialised new state");
        }
        StringBuilder transformedJSONBuilder = new StringBuilder();
        if (_mapperConfiguration.containsKey("solace-connector-mapper")) {
            // Each payload-mapper entry is expected to be a LinkedHashMap with "target-xpath" and
            // either "source-xpath" or "default-value". Its optional flag keys change behavior by
            // being present, whatever value they hold.
            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper") ? (LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper") : new LinkedHashMap<>();

            // Without mapping rules the payload is serialized as it is, and only previousMap is
            // updated.
            if (_mapPayloadMapper.size() == 0) {
                Gson gson = new Gson();
                transformedJSONBuilder.append(gson.toJson(sourcePayload, Map.class));
            } else {
                // Nested map keys are joined with dots, e.g. {"a":{"b":1}} becomes {"a.b":1}, so
                // presence checks and comparisons can work on single-level keys.
                Map<String, Object> currentFlattenedMap = flattenMap(sourcePayload);
                // The comparison runs only when an earlier call stored a template under a
                // non-empty runID and a previous payload exists; otherwise isNewTransformation
                // stays true and the template is rebuilt.
                if (!transformationTemplate.isEmpty()) {
                    log.info("JSONUtil - Previous payload exists. Check if new payload matches with previous payload");
                    if (!previousMap.isEmpty()) {
                        log.info("JSONUtil - Started comparing with previous payload");
                        Map<String, Object> previousFlattenedMap = flattenMap(previousMap);
                        // This result alone decides whether the template is rebuilt. When it is
                        // false, transformedDocument and templateIDs from the previous call are
                        // kept as they are, and only the values are resolved again.
                        isNewTransformation = TransformationUtil.checkForDifference(currentFlattenedMap, previousFlattenedMap, false);
                        log.info("JSONUtil - Comparison completed with previous template with differences :: {}", isNewTransformation);
                    }
                }

                if(isNewTransformation) {
                    log.info("JSONUtil - Starting to create template");
                    // Load template into memory
                    transformedDocument = new HashMap<>();
                    // Starting with an empty tree and an empty marker list keeps markers from the
                    // previous template from being resolved again.
                    templateIDs = new ArrayList<>();
                    long templateStartTime = System.currentTimeMillis();
                    log.info("JSONUtil - Number of transformations defined :: "+ _mapPayloadMapper.size());
                    for (Map.Entry<String, Object> entry : _mapPayloadMapper.entrySet()) {
                        log.trace("JSONUtil - Current transformation :: "+ entry.getKey());
                        // Each mapper entry starts its template path from scratch, and the create
                        // methods extend it from here; a null entry produces no output.
                        templatePath = "";
                        if(entry.getValue() != null) {
                            LinkedHashMap<String, Object> payloadMapperValue = (LinkedHashMap<String, Object>) entry.getValue();
                            String targetPath = payloadMapperValue.get("target-xpath").toString();
                            String sourcePath = "";

                            // Entries with a default value have no source path to check, so
                            // sourcePath stays empty here and is replaced further down.
                            if(!payloadMapperValue.containsKey("default-value")) {
                                sourcePath = payloadMapperValue.get("source-xpath").toString();

                                // With "ignore-if-key-not-present", the entry is skipped when its
                                // source key is absent. For source-xpath "a/b/c" the flattened key
                                // "a.b.c" is looked up. If it is missing and "a.b" holds
                                // [{"c":1},{"d":2}], one element lacks "c", so the entry is
                                // skipped. A missing parent key also skips the entry, while a
                                // parent that exists but is not a list lets mapping go on.
                                if(payloadMapperValue.containsKey("ignore-if-key-not-present")) {
                                    // Slashes become dots so the path matches the keys produced by
                                    // flattenMap.
                                    String updatedSourcePath = sourcePath.replaceAll("/", ".");

                                    if (!currentFlattenedMap.containsKey(updatedSourcePath)) {
                                        int lastDotIndex = updatedSourcePath.lastIndexOf('.');
                                        // A missing top-level key has no parent to inspect
                                        if (lastDotIndex < 0) {
                                            continue;
                                        }
                                        String parentPath = updatedSourcePath.substring(0, lastDotIndex);

                                        if (!currentFlattenedMap.containsKey(parentPath)) {
                                            continue;
                                        }

                                        Object parent = currentFlattenedMap.get(parentPath);
                                        if (parent instanceof List<?> parentAsList) {
                                            String childPath = updatedSourcePath.substring(updatedSourcePath.lastIndexOf(".") + 1);
                                            // Counts the list elements that lack the child key;
                                            // each element is cast to a map, so the list is
                                            // expected to hold only maps.
                                            long count = parentAsList.stream().filter(parentMap -> ((Map<String, Object>) parentMap).containsKey(childPath) == false).count();
                                            if (count > 0) {
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }

                            log.trace("JSONUtil - source-xpath :: "+ sourcePath);
                            log.trace("JSONUtil - target-xpath :: "+ targetPath);

                            String[] splitSourcePath = sourcePath.split(SLASH);
                            String[] splitTargetPath = targetPath.split(SLASH);

                            // A leaf name may carry an index such as "tags[2]"; later code strips
                            // that index for lookups or uses it to select one element.
                            String leafSourceNode = splitSourcePath[splitSourcePath.length - 1];
                            String leafTargetNode = splitTargetPath[splitTargetPath.length - 1];
                            Object currentSourcePayload;

                            // A default value is turned into a one-key payload named after the
                            // target leaf, with a one-segment source path, so the normal mapping
                            // code writes it. For target "status" with default "X",
                            // createOrGetNode gets rootNode true and returns the document root.
                            // createLeafNodeAsString then stores "status":"X" literally, with no
                            // marker.
                            if(payloadMapperValue.containsKey("default-value")) {
                                Map<String, Object> defaultPayload = new HashMap<>();
                                defaultPayload.put(leafTargetNode, payloadMapperValue.get("default-value").toString());
                                currentSourcePayload = defaultPayload;
                                splitSourcePath = new String[] { leafTargetNode };
                                leafSourceNode = leafTargetNode;
                            } else {
                                // A one-segment source path starts from the whole payload; a
                                // longer path starts from the value of its first segment. If that
                                // value is neither a Map nor a List, the entry adds nothing.
                                currentSourcePayload = splitSourcePath.length == 1 ? sourcePayload : sourcePayload.get(splitSourcePath[0]);

                            }
                            int currentIndex = 0;
                            // Joining onto the empty cursor adds a leading slash, e.g. "/order",
                            // so every templateID path begins with a slash.
                            templatePath = String.join(SLASH, templatePath, splitSourcePath[0]);

                            if (currentSourcePayload instanceof Map) {
                                log.trace("JSONUtil - Payload type :: Map");
                                // For a Map payload the first target segment is created or fetched
                                // as a plain node (index -1). Worked example: payload
                                // {"order":{"id":5}}, source "order/id" and target "out/orderId"
                                // create "out":{} here, and createMap then puts
                                // "orderId":"(/order/[-1]/id)" inside it.
                                Object currentNode = (payloadMapperValue.containsKey("default-value")) || !isRootNodeTransformation(splitSourcePath, splitTargetPath) ? createOrGetNode(transformedDocument, splitTargetPath[currentIndex], -1, (payloadMapperValue.containsKey("default-value") && splitTargetPath.length == 1)) : null;
                                createMap(currentSourcePayload, currentNode == null ? transformedDocument : currentNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, 0, payloadMapperValue, entry.getKey(), false, payloadMapperValue.containsKey("default-value"), payloadMapperValue.containsKey("ignore-if-value-is-null"));
                            } else if (currentSourcePayload instanceof List) {
                                log.trace("JSONUtil - Payload type :: List");
                                // For a List payload the first target segment is created or
                                // fetched as a list, and its element 0 becomes the starting node;
                                // createList then handles each source element.
                                Object currentNode = (payloadMapperValue.containsKey("default-value")) || !isRootNodeTransformation(splitSourcePath, splitTargetPath) ? createOrGetNode(transformedDocument, splitTargetPath[currentIndex], 0, (payloadMapperValue.containsKey("default-value") && splitTargetPath.length == 1)) : null;
                                createList(currentSourcePayload, currentNode == null ? transformedDocument : currentNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, payloadMapperValue, entry.getKey(), payloadMapperValue.containsKey("default-value"), payloadMapperValue.containsKey("ignore-if-value-is-null"));
                            }
                        }
                    }
                    log.info("JSONUtil - Template creation completed. Total time taken in milliseconds :: " + (System.currentTimeMillis() - templateStartTime));
                }
                Map<String, Object> resultSet = new HashMap<>();
                log.info("JSONUtil - Iterate templateID's and replace with actual values, total templateIDs :: {}", templateIDs.size());
                long resultSetStartTime = System.currentTimeMillis();

                // Phase two turns every marker into a value in resultSet, keyed by the full marker
                // text including its brackets.
                for (String templateID : templateIDs) {
                    String mapperID;
                    boolean isFunction = false;
                    String[] splitXPath;
                    // Dropping the first and last characters removes either the parentheses or the
                    // braces. For "{function||m1||/order/[-1]/id}", splitting on "||" gives
                    // mapperID "m1" and the path "/order/[-1]/id".
                    String xPath = templateID.substring(1, templateID.length() - 1);
                    if (xPath.contains("function")) {
                        isFunction = true;
                        mapperID = xPath.split(Pattern.quote("||"))[1];
                        splitXPath = xPath.split(Pattern.quote("||"))[2].split(SLASH);
                    } else {
                        splitXPath = xPath.split(SLASH);
                        mapperID = "";
                    }

                    log.trace("JSONUtil - Extracted meta from templateID. mapperID :: "+ mapperID + ", isFunction :: " + isFunction + ", xPath :: " + Arrays.toString(splitXPath));

                    // For a plain marker this usually returns the map that contains the leaf
                    // rather than the leaf itself, because getLeafNodePayload only steps into maps
                    // and lists. For "/order/[-1]/id" it returns {"id":5}, and the leaf value is
                    // taken from that map below.
                    Object sourceLeafPathPayload = getLeafNodePayload(xPath, sourcePayload);
                    // Walks the output tree with the same segments; missing segments leave the
                    // position unchanged, so the result is the deepest output node that matched.
                    Object targetLeafPathPayload = getLeafNodePayload(xPath, transformedDocument);

                    if (isFunction) {
                        Object finalTargetLeafPathPayload = targetLeafPathPayload;
                        // Mapper keys are unique, so this yields either the single entry whose key
                        // equals the ID in the marker, or nothing.
                        List<String> payloadMapperKeys = _mapPayloadMapper.keySet().stream().filter((String mapperKey) -> mapperKey.equals(mapperID)).collect(Collectors.toList());
                        for (String payloadMapperKey : payloadMapperKeys) {
                            log.trace("JSONUtil - Applying function transformation configured in mapper :: {}", payloadMapperKey);
                            if (_mapPayloadMapper.get(payloadMapperKey) != null) {
                                LinkedHashMap<String, Object> payloadMapperValue = (LinkedHashMap<String, Object>) _mapPayloadMapper.get(payloadMapperKey);
                                String sourcePath = payloadMapperValue.get("source-xpath").toString();
                                String targetPath = payloadMapperValue.get("target-xpath").toString();

                                String[] splitSourcePath = sourcePath.split(SLASH);
                                String[] splitTargetPath = targetPath.split(SLASH);

                                String leafSourcePath = splitSourcePath[splitSourcePath.length - 1];
                                String leafTargetPath = splitTargetPath[splitTargetPath.length - 1];
                                log.trace("JSONUtil - Leaf source path :: {}", leafSourcePath);
                                log.trace("JSONUtil - Leaf target path :: {}", leafTargetPath);

                                // The function applies only when the marker's last segment equals
                                // the leaf of this entry's source-xpath.
                                if (splitXPath[splitXPath.length - 1].equals(leafSourcePath)) {
                                    // Descends further through the output node along the target
                                    // path to find the node the function writes into. That node
                                    // belongs to transformedDocument, so the changes show up in
                                    // the serialized result.
                                    Object targetPayload = getLeafNodePayload(targetPath, finalTargetLeafPathPayload);
                                    Gson gson = new Gson();
                                    // The configured "function" value becomes a Gson JsonObject by
                                    // serializing it to JSON and parsing it back.
                                    JsonObject functions = gson.fromJson(gson.toJson(payloadMapperValue.get("function"), LinkedHashMap.class), JsonObject.class);

                                    // The function receives the whole source map that contains the
                                    // leaf; index -1 marks a single object rather than a list
                                    // element.
                                    if (sourceLeafPathPayload instanceof Map) {
                                        doFunctionTransformation((Map<String, Object>) sourceLeafPathPayload, targetPayload, functions, leafTargetPath, -1);
                                    } else if (sourceLeafPathPayload instanceof Map && ((Map<String, Object>) sourceLeafPathPayload).get(splitXPath[splitXPath.length - 1]) instanceof List) {
                                        for (int i = 0; i < ((List<Object>) (((Map<String, Object>) sourceLeafPathPayload).get(splitXPath[splitXPath.length - 1]))).size(); i++) {
                                            doFunctionTransformation((Map<String, Object>) ((List<Object>) (((Map<String, Object>) sourceLeafPathPayload).get(splitXPath[splitXPath.length - 1]))).get(i), ((List<Object>) ((Map<String, Object>) targetPayload).get(splitXPath[splitXPath.length - 1])).get(i), functions, leafTargetPath, i);
                                        }
                                    }
                                } else {
                                    log.warn("JSONUtil - leaf source path :: " + leafSourcePath + " is not equal to leaf path in template ID :: " + splitXPath[splitXPath.length - 1]);
                                }
                            } else {
                                log.warn("JSONUtil - Configured mapper :: " + payloadMapperKey + " is null or empty");
                            }
                            log.trace("JSONUtil - Function transformation completed for mapper :: {}", payloadMapperKey);
                        }

                    } else {
                        // The leaf is read from its containing map. A list result is turned into a
                        // String array, and a scalar result is used as it is. A map that lacks the
                        // leaf key leaves the value that was found in the output tree.
                        if (sourceLeafPathPayload instanceof Map && ((Map<String, String>) sourceLeafPathPayload).containsKey(splitXPath[splitXPath.length - 1])) {
                            targetLeafPathPayload = ((Map<String, Object>) sourceLeafPathPayload).get(splitXPath[splitXPath.length - 1]);
                            log.trace("JSONUtil - Extracted actual payload for path :: {}", splitXPath[splitXPath.length - 1]);
                        } else if (sourceLeafPathPayload instanceof List) {
                            targetLeafPathPayload = ((List<String>) sourceLeafPathPayload).toArray(new String[0]);
                        } else if (!(sourceLeafPathPayload instanceof Map)) {
                            targetLeafPathPayload = sourceLeafPathPayload;
                        }
                    }

                    Object result = null;
                    // A null value stays null in resultSet and later becomes the JSON literal
                    // null. With escaping on, every value, numbers included, becomes an XML 1.1
                    // escaped string, so it is later written as a quoted JSON string.
                    if (targetLeafPathPayload != null) {
                        if (escapeSpecialCharacters) {
                            result = StringEscapeUtils.escapeXml11(targetLeafPathPayload.toString());
                            log.trace("JSONUtil - Escaped special characters from actual result");
                        } else {
                            result = targetLeafPathPayload;
                        }
                    }

                    resultSet.put(templateID, result);
                }

                log.info("JSONUtil - Final result set is prepared after parsing all templateIDs. Total time taken in milliseconds :: {}", (System.currentTimeMillis() - resultSetStartTime));

                GsonBuilder gsonBuilder = new GsonBuilder();
                // Phase three: the tree is serialized with function results already applied, so
                // markers appear as quoted JSON strings such as "(/order/[-1]/id)" inside double
                // quotes.
                String transformedJSONTemplate = gsonBuilder.create().toJson(transformedDocument, Map.class);

                // Only a non-empty runID stores the template, and the stored template is what lets
                // the next call run the reuse check.
                if (!runID.isEmpty()) {
                    transformationTemplate.put(runID, transformedJSONTemplate);
                }
                log.info("JSONUtil - Replace template with actual values present in resultSet");

                long transformJSONBuilderStartTime = System.currentTimeMillis();
                transformedJSONBuilder = new StringBuilder(transformedJSONTemplate);

                // A non-greedy match from an opening parenthesis to the next closing one captures
                // a marker path whole, as long as the path contains no closing parenthesis.
                Pattern pattern = Pattern.compile("\\((.*?)\\)");
                Matcher matcher = pattern.matcher(transformedJSONTemplate);

                // Matches come from the unchanged template text, while edits go to the builder.
                // indexOf finds the first remaining occurrence of the quoted marker, so a marker
                // that appears twice is replaced once per match. A marker is replaced only if Gson
                // wrote it verbatim.
                while (matcher.find()) {
                    String key = matcher.group(1);
                    String paramName = "\"(" + key + ")\"";
                    log.trace("JSONUtil - Replacing key :: {} actual value", key);

                    int index = transformedJSONBuilder.indexOf(paramName);
                    if (index != -1) {
                        // The quotes around the marker are deleted along with it. A String result
                        // is JSON-escaped and quoted again; any other result is inserted through
                        // its text form, so 5 becomes the number 5 and the worked example gives
                        // {"out":{"orderId":5}}.
                        transformedJSONBuilder.delete(index, index + paramName.length());
                        if (resultSet.get(paramName.substring(1, paramName.length() - 1)) != null) {
                            if (resultSet.get(paramName.substring(1, paramName.length() - 1)) instanceof String) {
                                transformedJSONBuilder.insert(index, "\"" + StringEscapeUtils.escapeJson((String) resultSet.get(paramName.substring(1, paramName.length() - 1))) + "\"");
                            } else {
                                transformedJSONBuilder.insert(index, resultSet.get(paramName.substring(1, paramName.length() - 1)));
                            }
                        } else {
                            // Inserting a null Object writes the text null, so values that did not
                            // resolve become JSON null.
                            transformedJSONBuilder.insert(index, resultSet.get(paramName.substring(1, paramName.length() - 1)));
                        }
                    }
                }
                log.trace("JSONUtil - Template is now converted to JSON string. Total time taken in milliseconds :: {}", (System.currentTimeMillis() - transformJSONBuilderStartTime));
            }
        }

        // Runs on every branch and keeps a shallow copy of the payload for the next comparison;
        // the nested maps are still shared with the caller.
        previousMap = new HashMap<>(sourcePayload);

        log.trace("JSONUtil - Returned converted JSON. Total time taken in milliseconds :: {}", (System.currentTimeMillis() - startTime));
        return transformedJSONBuilder.toString();
    }

    /**
     * Recursively flattens nested maps into dotted keys. Lists and scalars are kept as values, and
     * an empty nested map contributes no key. Example: {"a":{"b":{"c":1}},"d":[2]} gives
     * {"a.b.c":1,"d":[2]}.
     */
    private Map<String, Object> flattenMap(Map<String, Object> source) {
        var map = new HashMap<String, Object>();
        for (var entry : source.entrySet()) {
            if (entry.getValue() instanceof Map) {
                flattenMap((Map<String, Object>) entry.getValue()).forEach((key, value) ->
                        map.put(entry.getKey() + "." + key, value));
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    /**
     * Iterate each element of a list with index
     * <p>
     * eg: [0,2,4,5]
     * Became easy to read each item of a list
     *
     * @param currentSourcePayload
     * @param previousNode
     * @param splitSourcePath
     * @param splitTargetPath
     * @param leafSourceNode
     * @param leafTargetNode
     * @param sourcePath
     * @param currentIndex
     * @param payloadMapperValue
     * @param mapperID
     * @throws XPathExpressionException
     */
    @SuppressWarnings("unchecked")
    private void createList(Object currentSourcePayload, Object previousNode, String[] splitSourcePath, String[] splitTargetPath, String leafSourceNode, String leafTargetNode, String sourcePath, int currentIndex, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        // Passes each map element to createMap, with its position as elementIndex and isList true.
        // Nested lists are handled recursively with the same arguments, and scalar elements are
        // ignored.
        for (int i = 0; i < ((List<Object>) currentSourcePayload).size(); i++) // NOSONAR
        {
            log.trace("JSONUtil - Iterating list of objects :: " + i);
            if (((List<Object>) currentSourcePayload).get(i) instanceof Map) {
                createMap(((List<Object>) currentSourcePayload).get(i), previousNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, i, payloadMapperValue, mapperID, true, isDefaultValue, ignoreIfValueIsNull);

            } else if (((List<Object>) currentSourcePayload).get(i) instanceof List) {
                createList(((List<Object>) currentSourcePayload).get(i), previousNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
            }
        }
    }

    /**
     * Create Map transform done easily for complex scenarios
     *
     * @param currentSourcePayload
     * @param currentNode
     * @param splitSourcePath
     * @param splitTargetPath
     * @param leafSourcePath
     * @param leafTargetPath
     * @param sourceXPath
     * @param currentIndex
     * @param elementIndex
     * @param payloadMapperValue
     * @param mapperID
     * @throws XPathExpressionException
     */
    @SuppressWarnings("unchecked")
    private void createMap(Object currentSourcePayload, Object currentNode, String[] splitSourcePath, String[] splitTargetPath, String leafSourcePath, String leafTargetPath, String sourceXPath, int currentIndex, int elementIndex, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isList, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        // Advancing currentIndex makes it point at the target segment below the node that was
        // passed in; e.g. 0 becomes 1, the segment after "out" in "out/lines/amount".
        currentIndex++;
        // Every source segment is tested against the same current map rather than walked one level
        // at a time, so only segments present as keys here take effect. A segment such as
        // "items[1]" is split into the key and a list index that selects one element.
        for (String key : splitSourcePath) {
            int listIndex = -1;
            if (key.contains("[")) {
                listIndex = Integer.parseInt(key.substring(key.indexOf("[") + 1, key.indexOf("]")));
                key = key.substring(0, key.indexOf("["));
            }
            // A "*" segment matches whatever keys the map holds.
            if (key.equals("*") || (((Map<String, Object>) currentSourcePayload).containsKey(key) && (splitSourcePath.length == 1 || (currentIndex <= splitSourcePath.length || currentIndex >= splitSourcePath.length)))) {
                String updatedLeafSourceNode = leafSourcePath;
                if (leafSourcePath.contains("[")) {
                    updatedLeafSourceNode = leafSourcePath.substring(0, leafSourcePath.indexOf("["));
                }
                // At the leaf, any target segments between currentIndex and the last one are
                // created first. In a list context the last of them gets elementIndex, so each
                // source element gets its own output element; the others get 0 in a list context
                // and -1 otherwise. Example: for target "out/lines/amount" and list element 1,
                // "lines" becomes a list whose element 1 is the parent for "amount".
                if (key.equals(updatedLeafSourceNode)) {
                    log.trace("JSONUtil - Current key is equal leaf source node :: {}", leafSourcePath);
                    log.trace("JSONUtil - Check if target path has more paths compared to source and create nodes");
                    for (int rIndex = currentIndex; rIndex < splitTargetPath.length - 1; rIndex++) {
                        log.trace("JSONUtil - Creating node with name :: {}", splitTargetPath[rIndex]);
                        if (splitTargetPath[rIndex].contains("[")) {
                            elementIndex = Integer.parseInt(splitTargetPath[rIndex].substring(splitTargetPath[rIndex].indexOf("[") + 1, splitTargetPath[rIndex].indexOf("]")));
                        }
                        currentNode = createOrGetNode(currentNode, splitTargetPath[rIndex], rIndex == splitTargetPath.length - 2 ? (isList ? elementIndex : -1) : (isList ? 0 : -1), false);
                    }
                    // Outside a list the indexes become -1, so the marker path reads "[-1]" and
                    // the leaf is written into a plain map.
                    if (!isList) {
                        currentIndex = -1;
                        elementIndex = -1;
                    }
                    log.trace("JSONUtil - Creating leaf node :: " + key);
                    createLeafNode(currentSourcePayload, key, currentNode, leafSourcePath, leafTargetPath, elementIndex, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
                } else {
                    log.trace("JSONUtil - Current key is not equal leaf source node :: " + leafSourcePath);
                    log.trace("JSONUtil - Create parents till we reach leaf node");

                    // An intermediate key extends the shared path with the current element index
                    // and the key, e.g. "/order" becomes "/order/[0]/items"; the path is not
                    // restored afterwards.
                    templatePath = String.join(SLASH, templatePath, "[" + elementIndex + "]", key);
                    List<Object> objectList = new ArrayList<>();
                    // A map child is wrapped in a one-element list so createList can handle maps
                    // and lists alike. A target node is created at currentIndex unless that
                    // segment is the target leaf.
                    if (((Map<String, Object>) currentSourcePayload).get(key) instanceof Map) {
                        if (currentIndex < splitTargetPath.length && !splitTargetPath[currentIndex].equals(leafTargetPath)) {
                            currentNode = createOrGetNode(currentNode == null ? transformedDocument : currentNode, splitTargetPath[currentIndex], elementIndex, false);
                        }
                        objectList.add(((Map<String, Object>) currentSourcePayload).get(key));
                    } else {
                        // Any non-map child is treated as a list. When currentIndex points at the
                        // segment just before the target leaf, no node is created and currentIndex
                        // steps back, so the leaf branch creates that segment for each element.
                        // Example: "order/items/price" to "out/lines/amount" reaches items with
                        // currentIndex 1, which equals 3 - 2; it drops to 0, and each element
                        // later creates "lines" at its own index.
                        if (currentIndex != splitTargetPath.length - 2) {
                            if (currentIndex < splitTargetPath.length && !splitTargetPath[currentIndex].equals(leafTargetPath)) {
                                currentNode = createOrGetNode(currentNode == null ? transformedDocument : currentNode, splitTargetPath[currentIndex], elementIndex, false);
                            }
                        } else {
                            currentIndex -= 1;
                        }
                        List<Object> children = ((List<Object>) (((Map<String, Object>) currentSourcePayload).get(key)));
                        // With an index such as "items[1]" only that element is mapped, and
                        // createList still sees it at position 0.
                        if (listIndex > -1) {
                            objectList.add(children.get(listIndex));
                        } else {
                            objectList = children;
                        }
                    }

                    createList(objectList, currentNode, splitSourcePath, splitTargetPath, leafSourcePath, leafTargetPath, sourceXPath, currentIndex, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
                }
            }
        }
    }

    /**
     * add leaf node here
     *
     * @param sourcePayload
     * @param path
     * @param parentNode
     * @param leafSourcePath
     * @param leafTargetPath
     * @param index
     * @param payloadMapperValue
     * @param mapperID
     * @return
     * @throws XPathExpressionException
     */
    @SuppressWarnings("unchecked")
    private Object createLeafNode(Object sourcePayload, String path, Object parentNode, String leafSourcePath, String leafTargetPath, int index, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {


        // An index on the leaf, as in "tags[2]", is split off: the bare name is used for lookup,
        // and the index limits list handling to that one element.
        String indexedPath = leafSourcePath;
        int indexedPathIndex = -1;

        if (leafSourcePath.contains("[")) {
            indexedPath = leafSourcePath.substring(0, leafSourcePath.indexOf("["));
            indexedPathIndex = Integer.parseInt(leafSourcePath.substring(leafSourcePath.indexOf("[") + 1, leafSourcePath.indexOf("]")));
        }

        // Nothing is written unless path is "*" or is the leaf key present in this map; for "*"
        // the whole map becomes the leaf value.
        if (path.equals("*") || (((Map<String, Object>) sourcePayload).containsKey(indexedPath) && path.equals(indexedPath))) {
            log.trace("JSONUtil - Source payload contains leaf source path");
            Object leafSourceNodePayload = null;
            if (path.equals("*")) {
                leafSourceNodePayload = sourcePayload;
            } else {
                leafSourceNodePayload = ((Map<String, Object>) sourcePayload).get(indexedPath);
            }
            // Marker path for this leaf: for example "/order/[0]/items" plus element 1 and "price"
            // gives "/order/[0]/items/[1]/price".
            String tempTemplatePath = String.join(SLASH, templatePath, "[" + index + "]", indexedPath);

            // When a function is configured, only a function templateID is recorded, and the value
            // is produced during resolution. If the parent node is still empty and the leaf value
            // is a map, that map's entries are copied into the parent under the leaf name, so the
            // function has fields to work on.
            if (payloadMapperValue.containsKey("function")) {
                log.trace("JSONUtil - Function is configured in payload mapper, configure template for function");
                // With "ignore-if-value-is-null", a null value, or one whose text is "null" in any
                // letter case, records no templateID.
                if (ignoreIfValueIsNull) {
                    if (leafSourceNodePayload != null && !leafSourceNodePayload.toString().equalsIgnoreCase("null")) {
                        templateIDs.add("{function||" + mapperID + "||" + tempTemplatePath + "}");
                        if (parentNode != null && parentNode instanceof Map && ((Map) parentNode).size() == 0 && ((Map<String, Object>) sourcePayload).get(path) instanceof Map) {
                            Map<String, Object> values = new HashMap<>();
                            if (((Map<String, Object>) sourcePayload).get(path) instanceof Map) {
                                for (String k : (((Map<String, Object>) ((Map<String, Object>) sourcePayload).get(path)).keySet())) {
                                    values.put(k, ((Map<String, Object>) ((Map<String, Object>) sourcePayload).get(path)).get(k));
                                }
                            }
                            ((Map) parentNode).put(path, values);
                            parentNode = ((Map<String, Object>) parentNode).get(path);
                        }
                    }
                } else {
                    templateIDs.add("{function||" + mapperID + "||" + tempTemplatePath + "}");
                    if (parentNode != null && parentNode instanceof Map && ((Map) parentNode).size() == 0 && ((Map<String, Object>) sourcePayload).get(path) instanceof Map) {
                        Map<String, Object> values = new HashMap<>();
                        if (((Map<String, Object>) sourcePayload).get(path) instanceof Map) {
                            for (String k : (((Map<String, Object>) ((Map<String, Object>) sourcePayload).get(path)).keySet())) {
                                values.put(k, ((Map<String, Object>) ((Map<String, Object>) sourcePayload).get(path)).get(k));
                            }
                        }
                        ((Map) parentNode).put(path, values);
                        parentNode = ((Map<String, Object>) parentNode).get(path);
                    }
                }
            } else if (leafSourceNodePayload instanceof Map) {
                // A map leaf becomes a subtree. When the source and target leaf names differ and
                // the parent already holds the source name, that entry is removed and its value
                // used instead, so the output keeps only the target name.
                log.trace("JSONUtil - leafSourceNodePayload is of type :: Map");
                if (!leafSourcePath.equals(leafTargetPath)) {
                    if (parentNode instanceof Map && ((Map<String, Object>) parentNode).containsKey(leafSourcePath)) {
                        log.trace("JSONUtil - leaf source path is not equal to leaf target, delete the source path reference");
                        leafSourceNodePayload = ((Map<String, Object>) parentNode).get(leafSourcePath);
                        ((Map<String, Object>) parentNode).remove(leafSourcePath);
                    }

                }
                log.trace("JSONUtil - adding leaf target path");
                // templatePath moves down to this leaf, so createChildren builds the child marker
                // paths beneath it.
                templatePath = tempTemplatePath;
                parentNode = createOrGetNode(parentNode == null ? transformedDocument : parentNode, leafTargetPath, index, false);

                // Example: leaf "customer" holding {"name":"A","addr":{"city":"B"}} yields markers
                // ending in "customer/name" and "customer/addr/city".
                createChildren((Map<String, Object>) leafSourceNodePayload, parentNode, templatePath, "", false, ignoreIfValueIsNull);
            } else if (leafSourceNodePayload instanceof List) {
                templatePath = tempTemplatePath;
                log.trace("JSONUtil - leafSourceNodePayload is of type :: List");
                // With target-datatype "string-array", the list is written directly rather than as
                // markers, so it takes no part in the resolution phase.
                if (payloadMapperValue.get("target-datatype") != null && payloadMapperValue.get("target-datatype").toString().equalsIgnoreCase("string-array")) {
                    createLeafNodeAsString(leafSourcePath, leafTargetPath, parentNode, isDefaultValue, ignoreIfValueIsNull, leafSourceNodePayload, tempTemplatePath, true);
                } else {
                    // Otherwise every element is mapped, or only the element selected by an index
                    // on the leaf name; e.g. "tags[2]" maps element 2 alone.
                    int startIndex = 0;
                    int endIndex = ((List<Object>) leafSourceNodePayload).size();
                    if (indexedPathIndex > -1) {
                        startIndex = indexedPathIndex;
                        endIndex = indexedPathIndex + 1;
                    }
                    for (int i = startIndex; i < endIndex; i++) {
                        // Each element gets the leaf path plus "[i]". templatePath is set back to
                        // the leaf path after every element, so indexes do not pile up.
                        templatePath = String.join(SLASH, templatePath, "[" + i + "]");
                        // Scalar elements become markers appended to a list under the target name,
                        // e.g. ".../tags/[0]" and ".../tags/[1]" in parentheses.
                        if (!(((List<Object>) leafSourceNodePayload).get(i) instanceof Map)) {
                            ((List<Object>) ((Map<String, Object>) (parentNode == null ? transformedDocument : parentNode)).computeIfAbsent(leafTargetPath, k -> new ArrayList<>())).add("(" + templatePath + ")");
                            templateIDs.add("(" + templatePath + ")");
                            templatePath = tempTemplatePath;
                            continue;
                        }
                        // Each map element gets its own output map at position i of the target
                        // list, and createChildren fills it.
                        Object subParentNode = createOrGetNode(parentNode == null ? transformedDocument : parentNode, leafTargetPath, i, false);

                        Map<String, Object> childrenListObject = (Map<String, Object>) ((List<Object>) leafSourceNodePayload).get(i);
                        createChildren(childrenListObject, subParentNode, templatePath, "", false, ignoreIfValueIsNull);
                        templatePath = tempTemplatePath;
                    }
                }
            } else {
                // Any other value, scalar or null, becomes a single marker or a literal.
                createLeafNodeAsString(leafSourcePath, leafTargetPath, parentNode, isDefaultValue, ignoreIfValueIsNull, leafSourceNodePayload, tempTemplatePath, false);
            }
        }

        // Returns the parent node as the branches above left it; createMap does not use the
        // result.
        return parentNode;
    }

    /**
     * Writes one leaf into parentNode in this order of precedence: a default value as literal
     * text, a string array as a literal, otherwise a marker "(tempTemplatePath)" that is also
     * added to templateIDs. With ignoreIfValueIsNull, a null or "null" value writes nothing. When
     * the source and target names differ, an entry under the source name is removed first so that
     * name does not stay in the output.
     */
    private void createLeafNodeAsString(String leafSourcePath, String leafTargetPath, Object parentNode, boolean isDefaultValue, boolean ignoreIfValueIsNull, Object leafSourceNodePayload, String tempTemplatePath, boolean isStringArray) {
        if (!leafSourcePath.equals(leafTargetPath)) {
            log.trace("JSONUtil - leafSourceNodePayload is not of type :: List or map");
            log.trace("JSONUtil - leaf source path is not equal to leaf target, delete the source path reference");
            if (parentNode instanceof Map && ((Map<String, Object>) parentNode).containsKey(leafSourcePath)) {
                ((Map<String, Object>) parentNode).remove(leafSourcePath);
            }
            if (isDefaultValue) {
                ((Map<String, Object>) parentNode).put(leafTargetPath, leafSourceNodePayload.toString());
            } else if (isStringArray) {
                ((Map<String, Object>) parentNode).put(leafTargetPath, leafSourceNodePayload);
            } else if (ignoreIfValueIsNull) {
                if (leafSourceNodePayload != null && !leafSourceNodePayload.toString().equalsIgnoreCase("null")) {
                    ((Map<String, Object>) parentNode).put(leafTargetPath, "(" + tempTemplatePath + ")");
                    templateIDs.add("(" + tempTemplatePath + ")");
                }
            } else {
                ((Map<String, Object>) parentNode).put(leafTargetPath, "(" + tempTemplatePath + ")");
                templateIDs.add("(" + tempTemplatePath + ")");
            }

        } else {
            // With equal names the same precedence applies, except that a string array is copied
            // into a String array instead of being stored as the list itself.
            log.trace("JSONUtil - leafSourceNodePayload is not of type :: List or map");
            log.trace("JSONUtil - adding leaf target path");
            if (isDefaultValue) {
                ((Map<String, Object>) parentNode).put(leafTargetPath, leafSourceNodePayload.toString());
            } else if (isStringArray) {
                ((Map<String, Object>) parentNode).put(leafTargetPath, ((List<String>) leafSourceNodePayload).toArray(new String[0]));
            } else if (ignoreIfValueIsNull) {
                if (leafSourceNodePayload != null && !leafSourceNodePayload.toString().equalsIgnoreCase("null")) {
                    ((Map<String, Object>) parentNode).put(leafTargetPath, "(" + tempTemplatePath + ")");
                    templateIDs.add("(" + tempTemplatePath + ")");
                }
            } else {
                ((Map<String, Object>) parentNode).put(leafTargetPath, "(" + tempTemplatePath + ")");
                templateIDs.add("(" + tempTemplatePath + ")");
            }
        }
    }

    /**
     * Create child flow,  easier way to write
     * <p>
     * Child can be both list and map,
     * can be inner of map also inside list map
     *
     * @param childMap
     * @param parentNode
     * @param rootPath
     * @param currentPath
     * @param isRecursive
     * @throws XPathExpressionException
     */
    @SuppressWarnings("unchecked")
    private void createChildren(Map<String, Object> childMap, Object parentNode, String rootPath, String currentPath, boolean isRecursive, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        // On recursive calls the container's path becomes the base, so a child's marker path is
        // its container's path plus its own key.
        if (isRecursive) {
            rootPath = currentPath;
        }
        // Mirrors the source map into parentNode: nested maps become nested output maps, lists
        // become output lists, and scalars become markers.
        for (Map.Entry<String, Object> entry : childMap.entrySet()) {
            Object childMapObject = entry.getValue();
            if (childMapObject instanceof Map) {
                Object subParentNode = createOrGetNode(parentNode, entry.getKey(), -1, false);
                currentPath = String.join(SLASH, rootPath, entry.getKey());
                createChildren((Map<String, Object>) entry.getValue(), subParentNode, rootPath, currentPath, true, ignoreIfValueIsNull);
            } else if (childMapObject instanceof List) {
                // An empty list is kept as an empty output list, so the key still appears in the
                // JSON.
                if (((List<Object>) childMapObject).isEmpty()) {
                    ((Map<String, Object>) parentNode).put(entry.getKey(), new ArrayList<>());
                } else {
                    for (int i = 0; i < ((List<Object>) entry.getValue()).size(); i++) {
                        // Element paths carry their index, e.g. "/c/tags/[1]"; getLeafNodePayload
                        // later follows that index into the source list.
                        currentPath = String.join(SLASH, rootPath, entry.getKey(), "[" + i + "]");
                        // Scalar elements are appended as markers; map elements get an output map
                        // at index i through createOrGetNode and are filled recursively.
                        if (!(((List<Object>) entry.getValue()).get(i) instanceof Map)) {
                            ((List<Object>) ((Map<String, Object>) parentNode).computeIfAbsent(entry.getKey(), k -> new ArrayList<>())).add("(" + currentPath + ")");
                            templateIDs.add("(" + currentPath + ")");
                            continue;
                        }
                        Object subParentNode = createOrGetNode(parentNode, entry.getKey(), i, false);
                        createChildren((Map<String, Object>) ((List<Object>) entry.getValue()).get(i), subParentNode, rootPath, currentPath, true, ignoreIfValueIsNull);
                    }
                }
            } else {
                // Scalar values become markers named after their path. With ignoreIfValueIsNull,
                // null and "null" values are left out, so their key is absent from the output.
                if (ignoreIfValueIsNull) {

                    if (entry.getValue() != null && !entry.getValue().toString().equalsIgnoreCase("null")) {
                        String tempPath = String.join(SLASH, rootPath, entry.getKey());
                        ((Map<String, Object>) parentNode).put(entry.getKey(), "(" + tempPath + ")");
                        templateIDs.add("(" + tempPath + ")");
                    }
                } else {
                    String tempPath = String.join(SLASH, rootPath, entry.getKey());
                    ((Map<String, Object>) parentNode).put(entry.getKey(), "(" + tempPath + ")");
                    templateIDs.add("(" + tempPath + ")");
                }
            }
        }
    }

    /**
     * Applying all function transformation from here
     *
     * @param _mapNodeList
     * @param parentNode
     * @param _mapFunctionMapper
     * @param leafTargetPath
     * @param index
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object doFunctionTransformation(Map<String, Object> _mapNodeList, Object parentNode,
                                            JsonObject _mapFunctionMapper, String leafTargetPath, int index) {
        // TransformationUtil evaluates the function on the source map. Only a Map result is
        // applied to the output node, and the raw result is returned in every case.
        Object transformationResult = TransformationUtil.doFunctionTransformation(_mapNodeList, _mapFunctionMapper);

        if (transformationResult instanceof Map) {
            processTransformationResult((Map<String, Object>) transformationResult, parentNode, leafTargetPath, index);
        }
        return transformationResult;
    }

    /**
     * process transformation results after function transformation
     *
     * @param transformationResult
     * @param parentNode
     * @param leafTargetNode
     * @param i
     */
    @SuppressWarnings("unchecked")
    private void processTransformationResult(Map<String, Object> transformationResult, Object parentNode,
                                             String leafTargetNode, int i) {
        // Each key in the result names one or more output fields separated by commas, e.g.
        // "first,last". Those fields are removed from the parent node, or from every map element
        // when the parent is a list, and the key's value is collected. A field name of a single
        // space is skipped.
        try {
            List<Object> value = new ArrayList<>();
            transformationResult.keySet().forEach(key -> {
                String[] keys = key.split(",");
                value.add(transformationResult.get(key));
                log.trace("JSONUtil - Remove keys from source payload :: " + Arrays.toString(keys));
                for (String k : keys) {
                    try {
                        if (!k.equals(" ")) {
                            if (parentNode instanceof Map && ((Map<String, Object>) parentNode).containsKey(k)) {
                                ((Map<String, Object>) parentNode).remove(k);
                            } else if (parentNode instanceof List) {
                                for (int index = 0; index < ((List<Object>) parentNode).size(); index++) {
                                    // Remove the key from each element of the list
                                    if (((List<Object>) parentNode).get(index) instanceof Map) {
                                        ((Map<String, Object>) ((List<Object>) parentNode).get(index)).remove(k);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // A failure while removing fields is logged and rethrown unchecked, and
                        // the outer handler wraps it once more.
                        log.error("JSONUtil - Exception while removing actual keys during function transformation", e);
                        throw new RuntimeException(e);
                    }
                }

            });
            // Only the first collected value is written; a value whose text is "DELETE" writes
            // nothing, so only the removals take effect. An empty result map makes value.get(0)
            // fail, which reaches the caller as a RuntimeException.
            if (!value.get(0).toString().equals("DELETE")) {
                // A comma-separated target name is split into several fields after its parentheses
                // are removed. If the value is a String array and the parent is a map, elements
                // are assigned in order: target "(first,last)" with value {"x","y"} gives first
                // "x" and last "y". An array shorter than the list of names makes the indexing
                // fail, which is wrapped as a RuntimeException.
                if (leafTargetNode.contains(",")) {
                    log.trace("JSONUtil - Received comma delimiter in leafTargetNode, we need to split into multiple properties and assign outcome of split function to each property");
                    int count = 0;
                    for (String leafNode : leafTargetNode.replaceAll("\\(", "").replaceAll("\\)", "").split(",")) {
                        if (value.get(0) instanceof String[] && parentNode instanceof Map) {
                            ((Map<String, Object>) parentNode).put(leafNode, ((String[]) value.get(0))[count]);
                            count++;
                        }
                    }
                } else {
                    // For a list parent the value goes into element i + 1; with the -1 passed for
                    // a single map, that is element 0.
                    if (parentNode instanceof List) {
                        log.trace("JSONUtil - Updating leafTargetNode with parent at index :: " + (i + 1) + " with result of function transformation");
                        ((Map<String, Object>) ((List<Object>) parentNode).get(i + 1)).put(leafTargetNode, value.get(0));
                    } else if (parentNode instanceof Map) {
                        log.trace("JSONUtil - Updating leafTargetNode with result of function transformation");
                        ((Map<String, Object>) parentNode).put(leafTargetNode, value.get(0));
                    }
                }
            }
        } catch (Exception e) {
            log.error("JSONUtil - Exception while processing transformation results", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the leaf node payload values
     *
     * @param xPath
     * @param sourcePayload
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object getLeafNodePayload(String xPath, Object sourcePayload) {
        // Follows the slash-separated segments from the given object, stepping only into maps and
        // lists. A segment "[n]" or "name[n]" selects element n, either of the list under the name
        // or of the current list. Segments that are missing or name a scalar leave the position
        // unchanged, so "/order/[-1]/id" against {"order":{"id":5}} returns {"id":5}, not 5.
        Object currentPathObject = sourcePayload;
        String[] paths = xPath.split(SLASH);
        int index = -1;
        for (String path : paths) {
            if (path.contains("[")) {
                index = Integer.parseInt(path.substring(path.indexOf("[") + 1, path.indexOf("]")));
                path = path.substring(0, path.indexOf("["));
            }

            if (currentPathObject instanceof Map && ((Map<String, Object>) currentPathObject).containsKey(path)) {
                if (((Map<String, Object>) currentPathObject).get(path) instanceof Map) {
                    currentPathObject = ((Map<String, Object>) currentPathObject).get(path);

                } else if (((Map<String, Object>) currentPathObject).get(path) instanceof List) {
                    if (index > -1) {
                        currentPathObject = ((List<Object>) ((Map<String, Object>) currentPathObject).get(path)).get(index);
                    } else {
                        currentPathObject = ((Map<String, Object>) currentPathObject).get(path);
                    }

                }
            } else if (index > -1 && currentPathObject instanceof List && index < ((List<Object>) currentPathObject).size()) {
                currentPathObject = ((List<Object>) currentPathObject).get(index);
            }
            // An index applies to one segment only and is cleared before the next one.
            index = -1;
        }
        return currentPathObject;
    }

    /**
     * Returns the node stored under the given path in the transformed JSON, creating it if it is not present yet
     * <p>
     * This create node for every Map/List/Array
     *
     * @param transformedJSON
     * @param path
     * @param index
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object createOrGetNode(Object transformedJSON, String path, int index, boolean rootNode) {
        // Strips any "[n]" from path, then returns the existing node or creates one. For an
        // existing list it returns the element at index, first adding a new map there when index
        // equals the size; an existing non-list value is returned as it is. A missing key with
        // index > -1 gets a new list holding a map at index. With -1 a new empty map is stored and
        // returned, or the parent itself is returned when rootNode is true. A list parent returns
        // its element at index, and any exception, such as an index out of range, yields null.
        try {
            if (path.contains("[")) {
                path = path.substring(0, path.indexOf("["));
            }
            if (transformedJSON instanceof Map) {
                if (((Map<?, ?>) transformedJSON).containsKey(path)) {
                    if (((Map<String, Object>) transformedJSON).get(path) instanceof List) {
                        if (index < ((List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path)).size()) {
                            return ((List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path)).get(index);
                        } else {
                            ((List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path)).add(index, new HashMap<>());
                            return ((List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path)).get(index);
                        }
                    } else {
                        return ((Map<String, Object>) transformedJSON).get(path);
                    }
                } else if (index > -1) {
                    if (((Map<?, ?>) transformedJSON).containsKey(path)) {
                        List<Map<String, Object>> existingNode = (List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path);
                        existingNode.add(index, new HashMap<>());
                    } else {
                        List<Map<String, Object>> newNode = new ArrayList<>();
                        newNode.add(index, new HashMap<>());
                        ((Map<String, Object>) transformedJSON).put(path, newNode);
                    }
                    return ((List<Map<String, Object>>) ((Map<String, Object>) transformedJSON).get(path)).get(index);
                } else {
                    ((Map<String, Object>) transformedJSON).put(path, new HashMap<>());
                    if (!rootNode) {
                        return ((Map<String, Object>) transformedJSON).get(path);
                    }
                    return transformedJSON;
                }
            } else if (transformedJSON instanceof List) {
                return ((List<Map<String, Object>>) transformedJSON).get(index);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Searches an org.json tree depth first for an object holding a key equal to parentPath, and
     * returns that key's value or null. Non-matching keys are searched inside nested objects and
     * arrays; an array is scanned element by element until one yields a non-null node.
     */
    Object getNodes(Object json, String parentPath, boolean isList) {
        Object node = null;
        JSONArray jsonArray = new JSONArray();

        if (json instanceof JSONObject) {
            for (String key : ((JSONObject) json).keySet()) {
                // Outside list mode, the scan of keys stops once a nested search has found
                // something. In list mode it goes on, so node ends up holding the result for the
                // last key examined, unless a direct match breaks the loop first.
                if (node != null && !isList) {
                    break;
                }
                if (key.equals(parentPath)) {
                    if (isList && jsonArray.length() > 0) {
                        jsonArray.put(json);
                        node = jsonArray;
                    } else {
                        node = ((JSONObject) json).get(key);
                        break;
                    }

                } else {
                    if (((JSONObject) json).get(key) instanceof JSONObject) {
                        node = getNodes(((JSONObject) json).get(key), parentPath, false);
                    } else if (((JSONObject) json).get(key) instanceof JSONArray) {
                        node = readJSONArray((JSONArray) ((JSONObject) json).get(key), parentPath, true);
                    }
                }
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length() && node == null; i++) {
                node = getNodes(((JSONArray) json).get(i), parentPath, true);
            }
        }
        return node;
    }

    /**
     * Searches each element in order, objects through getNodes and nested arrays recursively, and
     * stops at the first non-null result; scalar elements are skipped.
     */
    Object readJSONArray(JSONArray json, String parentPath, boolean isList) {
        Object node = null;
        for (int i = 0; i < json.length() && node == null; i++) {
            if (json.get(i) instanceof JSONObject) {
                node = getNodes(json.get(i), parentPath, isList);
            } else if (json.get(i) instanceof JSONArray) {
                node = readJSONArray((JSONArray) json.get(i), parentPath, isList);
            }
        }
        return node;
    }

    /**
     * Validates the document against a draft 7 schema read from the stream and returns normally
     * when there are no violations. Otherwise the first message the result set yields is thrown.
     * Because it is raised inside the try, it reaches the caller wrapped in another
     * RuntimeException, and failures to load the schema are wrapped the same way.
     */
    public void validateJsonSchema(JsonNode jsonObject, InputStream jsonSchema) {
        try {
            JsonSchemaFactory schemaFactory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
            JsonSchema schema = schemaFactory.getSchema(jsonSchema);
            Set<ValidationMessage> validationResult = schema.validate(jsonObject);

            if (!validationResult.isEmpty()) {
                validationResult.forEach(vm -> {
                    RuntimeException ex = new RuntimeException(vm.getMessage());
                    throw ex;
                });
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
