/*
 * Turns a nested map payload into an XML string driven by a mapper configuration, and also
 * validates XML against a schema and turns a DOM node back into nested maps. convertToXML first
 * builds a DOM template: for each mapping, createMap, createList, createLeafNode and
 * createChildren walk the source path and the target path together. They create elements through
 * createOrGetNode and getNodes, put "{path}" placeholders into leaf text and record each
 * placeholder in templateIDs. convertToXML then resolves every recorded path against the payload,
 * optionally through a configured function, serializes the DOM and splices the values over the
 * placeholders. The template, the placeholder list and the working templatePath are per-instance
 * fields shared by calls on one instance; when a runID is given and
 * TransformationUtil.checkForDifference on the flattened current and previous payloads returns
 * false, the template is reused instead of rebuilt.
 */
package com.dalroza.connectors.transformation.engine.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The parser factory, DocumentBuilder, Transformer and XPathFactory are static and shared by every
 * instance, while the build state below belongs to one instance, so two conversions on the same
 * instance work on one template.
 */
public class XMLUtil {
    static Logger log = LoggerFactory.getLogger(XMLUtil.class);
    final static String SLASH = "/";

    /**
     * Created once in the static block with the XML declaration turned off; convertToXML
     * synchronizes on it for the whole build and serialization.
     */
    final static Transformer transformer;
    static DocumentBuilderFactory factory;
    /**
     * Only used through newDocument, to start an empty document for each fresh template.
     */
    static DocumentBuilder builder;
    static TransformerFactory transformerFactory;
    static XPathFactory xpathFactory;
    /**
     * The DOM template being built or reused; the create methods append to it through this field
     * rather than a parameter, and it survives between calls so an unchanged payload can reuse it.
     */
    Document transformedDocument;
    static {
        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
            transformerFactory = TransformerFactory.newInstance();
            // Both access properties are set on the factory before newTransformer is called, so
            // the shared transformer is created with them.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            transformer = transformerFactory.newTransformer();
            // The serialized template therefore starts directly at the root element, with no
            // declaration before it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            xpathFactory = XPathFactory.newInstance();
        } catch (ParserConfigurationException | TransformerConfigurationException e) {
            // A configuration failure here makes class initialization fail, so the class cannot be
            // used at all.
            throw new RuntimeException(e);
        }
    }
    /**
     * Serialized template keyed by runID; it is only filled when a runID is given, and its being
     * non-empty is what enables the comparison with the previous payload in convertToXML.
     */
    Map<String, String> transformationTemplate = new HashMap<>();
    Map<String, String> nodeListMap = new HashMap<>();
    /**
     * Placeholder strings in the order they were placed in the template, such as {/orders/[0]/id}
     * or {function||m1||/orders/[0]/price}; convertToXML resolves each one.
     */
    List<String> templateIDs = new ArrayList<>();
    Document previousDocument = null;
    /**
     * Shallow copy of the last source payload, compared with the next one to decide whether the
     * template must be rebuilt.
     */
    Map<String, Object> previousMap = new HashMap<>();
    /**
     * Working source path used to build placeholder keys; convertToXML, createMap and
     * createLeafNode extend and reset it as they descend, so placeholder text depends on the order
     * of these calls.
     */
    String templatePath = "";
    /**
     * Namespace prefix and URI set by convertToXML when both are given; createOrGetNode reads them
     * when creating elements, and they keep their values across later calls that pass empty ones.
     */
    String attrName = "";
    String namespaceURI = "";


    /**
     * Drops the cached template, the placeholders and the previous payload, so the next
     * convertToXML rebuilds its template; transformedDocument itself stays in place until that
     * rebuild replaces it.
     */
    public void reset() {
        transformationTemplate = new HashMap<>();
        nodeListMap = new HashMap<>();
        previousDocument = null;
        previousMap = new HashMap<>();
        templateIDs = new ArrayList<>();
    }

    /**
     * Flattens nested maps into one level with dotted keys, keeping lists and scalars as values:
     * {a={b=1}, c=[x]} becomes {a.b=1, c=[x]}. A key whose value is a map never appears itself,
     * only its leaves do, and an empty nested map leaves nothing behind.
     */
    private Map<String, Object> flattenMap(Map<?, ?> _map) {
        Map<String, Object> convertedMap = new HashMap<>();
        for(Map.Entry<?, ?> entry: _map.entrySet()) {
            if(entry.getValue() instanceof Map) {
                flattenMap((Map) entry.getValue()).forEach((key, value) -> {
                    convertedMap.put(entry.getKey()+"."+key, value);
                });
            } else {
                convertedMap.put(entry.getKey().toString(), entry.getValue());
            }
        }

        return convertedMap;
    }

    /**
     * Walks a placeholder path through the payload and returns the deepest map or list it reaches;
     * scalars held in a map are never stepped into, so the caller reads the last key itself.
     * Example: /orders/[0]/id splits into "", orders, [0] and id; orders steps into the list, [0]
     * picks element 0, and id is a scalar, so element 0's map is returned.
     */
    private Object getLeafNodePayload(String _xPath, Object _sourcePayload) {
        Object currentPathObject = _sourcePayload;
        String[] paths = _xPath.split(SLASH);
        int index = 0;
        for(String path: paths) {
            if(path.contains("[")) {
                // Only a segment that is exactly [n] parses cleanly, since its first and last
                // characters are dropped; placeholder paths are built in that form, and the index
                // stays in force for later segments.
                index = Integer.parseInt(path.substring(1, path.length() - 1));
            }
            if(currentPathObject instanceof Map && ((Map) currentPathObject).containsKey(path)) {
                if(((Map) currentPathObject).get(path) instanceof Map || ((Map) currentPathObject).get(path) instanceof List)
                    currentPathObject = ((Map) currentPathObject).get(path);
            } else {
                // A segment that is not a key of the current map, such as [1], picks the element
                // at the current index when the current object is a list; otherwise the walk stays
                // where it is.
                if(currentPathObject instanceof List && (index < ((List) currentPathObject).size())) {
                    currentPathObject = ((List) currentPathObject).get(index);
                }
            }
        }

        return currentPathObject;
    }

    /**
     * Returns the element under which a function's target leaf belongs, creating any missing
     * ancestors of targetPath. Empty segments and segments equal to the last one are not resolved;
     * every other segment is resolved from the node reached so far.
     */
    private Node iterateDocument(String _xPath, Node _document, XPath xPath, List<String> indexes) throws XPathExpressionException {
        Node previousNode = _document;
        String[] paths = _xPath.split(SLASH);
        int position = 0;
        for(String path: paths) {
            if(!path.equals(paths[paths.length-1]) && path.length() > 0) {
                // Passing -1 returns every match, or a newly appended element when none exists, so
                // resultNodes is never empty.
                List<Node> resultNodes = createOrGetNode(transformedDocument, previousNode == null ? transformedDocument: previousNode, path, xPath, -1);
                // Source indexes are matched to target segments by position: the n-th resolved
                // segment uses the n-th index, and only when several elements match; otherwise the
                // first match is taken.
                if(resultNodes.size() > 1 && position < indexes.size()) {
                    previousNode = resultNodes.get(Integer.parseInt(indexes.get(position)));
                } else {
                    previousNode = resultNodes.get(0);
                }
                position = position + 1;
            }
        }

        return previousNode;
    }

    /**
     * Builds or reuses the template, resolves its placeholders and returns the filled XML; the
     * result is an empty string when the configuration lacks the top-level mapper key. An empty
     * runID always starts a fresh document and never caches, so comparisons only happen across
     * calls with a runID. rootNodeAttributes is a comma list of name=value pairs set on the root
     * element; attrName and namespaceURI, when both non-empty, give the elements createOrGetNode
     * creates a prefix and namespace.
     */
    public String convertToXML(LinkedHashMap<String, Object> _mapperConfiguration, Map<String, Object> _sourcePayload, String runID, String rootNodeAttributes, boolean escapeSpecialCharacters, String attrName, String namespaceURI) throws Exception {
        long startTime = System.currentTimeMillis();
        log.info("XMLUtil - Starting convert to XML");
        boolean isNewTransformation = true;
        // Clearing transformationTemplate here also forces the rebuild below, since the comparison
        // only runs when it is non-empty.
        if(runID.length() == 0 || transformedDocument == null) {
            transformationTemplate = new HashMap<>();
            transformedDocument = builder.newDocument();
            log.info("XMLUtil - Initialised new state");
        }

        XPath xpath = xpathFactory.newXPath();

        // The XPath gets the prefix mapping only when both values are given; otherwise the fields
        // keep whatever an earlier call set.
        if(!attrName.isEmpty() && !namespaceURI.isEmpty()) {
            this.attrName = attrName;
            this.namespaceURI = namespaceURI;
            xpath.setNamespaceContext(new SingleNamespaceContext(attrName, namespaceURI));
        }

        String transformedXMLTemplate = "";
        StringBuilder transformedXMLBuilder = new StringBuilder();
        // Without this key nothing is built and the returned string is empty, though previousMap
        // is still updated at the end.
        if(_mapperConfiguration.containsKey("solace-connector-mapper")) {

            // Mappings are processed in configured order because the configuration is a
            // LinkedHashMap; a missing payload-mapper gives an empty map and so an empty template.
            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper") ? (LinkedHashMap<String, Object>) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper") : new LinkedHashMap<>();

            // The static transformer doubles as the lock, so the template build, the document
            // creation below and both serializations run for one conversion at a time across all
            // instances.
            synchronized(transformer) {
                Map<String, Object> currentFlattenedMap = flattenMap(_sourcePayload);

                // The comparison needs both a cached template and a previous payload; otherwise
                // isNewTransformation stays true and the template is rebuilt.
                if(!transformationTemplate.isEmpty()) {
                    log.info("XMLUtil - Previous payload exists. Check if new payload matches with previous payload");
                    if(!previousMap.isEmpty()) {
                        log.info("XMLUtil - Started comparing with previous payload");
                        Map<String, Object> previousFlattenedMap = flattenMap(previousMap);
                        // Its result decides whether the template is rebuilt; when it is false,
                        // the existing transformedDocument and templateIDs are reused and only the
                        // values are read again from the new payload.
                        isNewTransformation = TransformationUtil.checkForDifference(currentFlattenedMap, previousFlattenedMap, false);
                        log.info("XMLUtil - Comparison completed with previous template with differences :: " +isNewTransformation);
                    }
                }

                if(isNewTransformation) {
                    log.info("XMLUtil - Starting to create template");
                    transformedDocument = builder.newDocument();

                    // Cleared together with the document, so every recorded placeholder refers to
                    // an element of the new template.
                    templateIDs = new ArrayList<>();
                    long templateStartTime = System.currentTimeMillis();
                    log.info("XMLUtil - Number of transformations defined :: {}", _mapPayloadMapper.size());
                    for(Map.Entry<String, Object> entry: _mapPayloadMapper.entrySet()) {
                        log.trace("JSONUtil - Current transformation :: {}", entry.getKey());
                        // Reset per mapping so each mapping's placeholder paths start from its own
                        // source root.
                        templatePath = "";
                        Node currentNode = null;
                        if(entry.getValue() != null) {
                            LinkedHashMap<String, Object> payloadMapperValue = ((LinkedHashMap) entry.getValue());
                            String targetPath = payloadMapperValue.get("target-xpath").toString();
                            String sourcePath = "";

                            // Default-value mappings never read source-xpath, so sourcePath stays
                            // empty for them.
                            if(!payloadMapperValue.containsKey("default-value")) {
                                sourcePath = payloadMapperValue.get("source-xpath").toString();
                                if(payloadMapperValue.containsKey("ignore-if-key-not-present")) {
                                    // Source paths use slashes while flattenMap keys use dots, so
                                    // order/id becomes order.id for the lookup.
                                    String updatedSourcePath = sourcePath.replaceAll("/", ".");
                                    if (!currentFlattenedMap.containsKey(updatedSourcePath)) {
                                        // A missing top-level key has no parent to inspect
                                        if (updatedSourcePath.lastIndexOf('.') < 0) {
                                            continue;
                                        }
                                        // The parent is everything before the last dot: items.sku
                                        // gives parent items and child sku.
                                        String parentPath = updatedSourcePath.substring(0, updatedSourcePath.lastIndexOf('.'));
                                        // A parent holding a nested map is never a key of the
                                        // flattened map, so a missing child under a map parent
                                        // also skips the mapping.
                                        if(!currentFlattenedMap.containsKey(parentPath)) {
                                            continue;
                                        }
                                        Object parent = currentFlattenedMap.get(parentPath);
                                        // For a list parent the mapping is kept only when every
                                        // element has the child key, and the filter treats every
                                        // element as a map; a parent holding a scalar falls
                                        // through and the mapping is processed.
                                        if(parent instanceof List<?>) {
                                            List<?> parentAsList = (List<?>) parent;
                                            String childPath = updatedSourcePath.substring(updatedSourcePath.lastIndexOf(".")+1);
                                            long count = parentAsList.stream().filter(parentMap -> !((Map<?, ?>) parentMap).containsKey(childPath)).count();
                                            if(count > 0) {
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }

                            log.trace("JSONUtil - source-xpath :: {}", sourcePath);
                            log.trace("JSONUtil - target-xpath :: {}", targetPath);

                            String[] splitSourcePath = sourcePath.split(SLASH);
                            String[] splitTargetPath = targetPath.split(SLASH);
                            // For source orders/id the leaf is id; an empty sourcePath yields one
                            // empty segment, which the default-value branch below replaces.
                            String leafSourceNode = splitSourcePath[splitSourcePath.length-1];
                            String leafTargetNode = splitTargetPath[splitTargetPath.length-1];

                            Object currentSourcePayload = null;
                            if(payloadMapperValue.containsKey("default-value")) {
                                Map<String, Object> defaultPayload = new HashMap<>();
                                // A default value is wrapped as a one-entry map keyed by the
                                // target leaf, and the source path is narrowed to that leaf, so
                                // createMap treats it as an ordinary leaf hit; default X for
                                // target Root/Header/Type gives {Type=X} and source path [Type].
                                defaultPayload.put(leafTargetNode, payloadMapperValue.get("default-value").toString());
                                currentSourcePayload = defaultPayload;
                                splitSourcePath = new String[]{leafTargetNode};
                                leafSourceNode = leafTargetNode;
                            } else {
                                // A one-segment source reads from the whole payload; a longer one
                                // starts from the value stored under its first segment.
                                currentSourcePayload = splitSourcePath.length == 1 ? _sourcePayload : _sourcePayload.get(splitSourcePath[0]);
                            }


                            int currentIndex = 0;

                            // The first target segment becomes a shared root element, found
                            // anywhere in the document or created on it, for default values,
                            // multi-segment sources and the * source; a one-segment source gets no
                            // root here and builds directly on the document.
                            currentNode = payloadMapperValue.containsKey("default-value") || splitSourcePath.length > 1 || sourcePath.equals("*") ? createOrGetNode(transformedDocument, transformedDocument, splitTargetPath[currentIndex], xpath, -1).get(0): null;

                            // Attributes are applied again on every mapping that has a root; each
                            // comma-separated pair must contain =, as in version=1,lang=en, or
                            // reading index 1 fails.
                            if(currentNode != null && rootNodeAttributes.length() > 0) {
                                Element currentNodeAsElement = (Element) currentNode;
                                String[] attributes = rootNodeAttributes.split(",");
                                for(String attribute: attributes) {
                                    String[] attributeKeyValuePair = attribute.split("=");
                                    currentNodeAsElement.setAttribute(attributeKeyValuePair[0], attributeKeyValuePair[1]);
                                }
                            }

                            // templatePath starts as the slash-joined first source segment, for
                            // example /orders.
                            templatePath = String.join(SLASH, templatePath, splitSourcePath[0]);
                            // A scalar sub-payload matches neither branch and adds nothing. Worked
                            // example: source orders/id, target Root/Orders/Order/Id, orders a
                            // list of two maps; createList calls createMap per element, id is the
                            // leaf, Orders is shared and Order is created per element index, so
                            // the two Order elements get <Id>{/orders/[0]/id}</Id> and
                            // <Id>{/orders/[1]/id}</Id>.
                            if(currentSourcePayload instanceof Map) {
                                log.trace("JSONUtil - Payload type :: Map");
                                createMap(currentSourcePayload, currentNode == null ? transformedDocument : currentNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, 0, xpath, payloadMapperValue, entry.getKey(), payloadMapperValue.containsKey("default-value"), payloadMapperValue.containsKey("ignore-if-value-is-null"));
                            } else if(currentSourcePayload instanceof List) {
                                log.trace("JSONUtil - Payload type :: List");
                                createList(currentSourcePayload, currentNode == null ? transformedDocument : currentNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, xpath, payloadMapperValue, entry.getKey(), payloadMapperValue.containsKey("default-value"), payloadMapperValue.containsKey("ignore-if-value-is-null"));
                            }
                        }
                    }

                    StringWriter sw = new StringWriter();
                    transformer.transform(new DOMSource(transformedDocument), new StreamResult(sw));
                    transformedXMLTemplate = sw.toString();
                    // Only a non-empty runID caches the template, which is what allows the next
                    // call to compare.
                    if(!runID.isEmpty()) {
                        transformationTemplate.put(runID, transformedXMLTemplate);
                    }

                    log.info("JSONUtil - Template creation completed. Total time taken in milliseconds :: {}", System.currentTimeMillis() - templateStartTime);
                }

                Map<String, Object> resultSet = new HashMap<>();
                log.info("JSONUtil - Iterate templateID's and replace with actual values, total templateIDs :: " +templateIDs.size());
                long resultSetStartTime = System.currentTimeMillis();
                // The loop variable hides the templatePath field; each entry still carries its
                // braces, which are stripped next.
                for(String templatePath: templateIDs) {
                    boolean isFunction = false;
                    Object currentSourcePayload = _sourcePayload;

                    // {function||m1||/orders/[0]/price} becomes function||m1||/orders/[0]/price.
                    String xPath = templatePath.substring(1, templatePath.length()-1);
                    String[] splitXPath;
                    String mapperID;
                    if(xPath.contains("function")) {
                        isFunction = true;
                        // Splitting on the quoted || yields the word function, the mapper ID and
                        // the source path, in that order.
                        mapperID = xPath.split(Pattern.quote("||"))[1];
                        splitXPath = xPath.split(Pattern.quote("||"))[2].split(SLASH);
                        xPath = xPath.split(Pattern.quote("||"))[2];
                    } else {
                        mapperID = "";
                        splitXPath = xPath.split(SLASH);
                    }
                    log.trace("JSONUtil - Extracted meta from templateID. mapperID :: " +mapperID+ ", isFunction :: " +isFunction+ ", xPath :: " +Arrays.toString(splitXPath));

                    // Returns the map or list holding the leaf; the leaf key itself is read
                    // further down.
                    Object sourceLeafPathPayload = getLeafNodePayload(xPath, _sourcePayload);

                    if(isFunction) {
                        String finalXPath = xPath;
                        // Map keys are unique, so this list holds at most the one mapping that
                        // registered the placeholder.
                        List<String> payloadMapperKeys = _mapPayloadMapper.keySet().stream().filter(mapperKey -> mapperKey.equals(mapperID)).collect(Collectors.toList());
                        for(String payloadMapperKey: payloadMapperKeys) {
                            log.trace("JSONUtil - Applying function transformation configured in mapper :: "+payloadMapperKey);
                            if(_mapPayloadMapper.get(payloadMapperKey) != null) {
                                LinkedHashMap<String, Object> payloadMapperValue = (LinkedHashMap) _mapPayloadMapper.get(payloadMapperKey);
                                String sourcePath = payloadMapperValue.get("source-xpath").toString();
                                String targetPath = payloadMapperValue.get("target-xpath").toString();
                                String[] splitSourcePath = sourcePath.split(SLASH);
                                String[] splitTargetPath = targetPath.split(SLASH);
                                String leafSourcePath = splitSourcePath[splitSourcePath.length-1];
                                String leafTargetPath = splitTargetPath[splitTargetPath.length-1];
                                log.trace("JSONUtil - Leaf source path :: "+leafSourcePath);
                                log.trace("JSONUtil - Leaf target path :: "+leafTargetPath);

                                // Bracket contents become target indexes in order:
                                // /orders/[1]/items/[0]/sku gives [1, 0], which iterateDocument
                                // uses to pick among repeated target elements.
                                Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                                Matcher matcher = pattern.matcher(finalXPath);
                                List<String> indexes = new ArrayList<>();

                                while (matcher.find()) {
                                    indexes.add(matcher.group(1));
                                }

                                Node transformedIterResult = null;
                                try {
                                    transformedIterResult = iterateDocument(targetPath, transformedDocument, xpath, indexes);
                                } catch (XPathExpressionException e) {
                                    throw new RuntimeException(e);
                                }

                                // The function runs only when the placeholder's last segment names
                                // the mapping's source leaf, and the whole map holding that leaf
                                // is passed to it.
                                if (splitXPath[splitXPath.length - 1].equals(leafSourcePath)) {
                                    Gson gson = new Gson();
                                    // The function configuration becomes a Gson JsonObject by
                                    // serializing it to JSON and parsing it back.
                                    JsonObject functions = gson.fromJson(gson.toJson(payloadMapperValue.get("function"), LinkedHashMap.class), JsonObject.class);
                                    if (sourceLeafPathPayload instanceof Map) {

                                        Object transformationResult = doFunctionTransformation((Map<String, Object>) sourceLeafPathPayload, functions);

                                        if (transformationResult instanceof Map) {
                                            // The DOM is edited only on a freshly built template;
                                            // a reused template already holds the function's
                                            // elements and their placeholder text.
                                            if(isNewTransformation) {
                                                processTransformationResult(transformedDocument, (Map<String, Object>) transformationResult, transformedIterResult, leafTargetPath, xpath, -1, templatePath);
                                            }
                                            // Only the first value is used; when it is a String[],
                                            // its items fill the comma-separated target leaves.
                                            List<Object> transformedResultAsString = ((Map<String, Object>) transformationResult).values().stream().collect(Collectors.toList());
                                            String[] results = new String[0];

                                            if (transformedResultAsString.get(0) instanceof String[]) {
                                                results = (String[]) transformedResultAsString.get(0);
                                            }

                                            // Result i is stored under the placeholder with [i]
                                            // inserted before the closing brace, such as
                                            // {function||m1||/a/[0]/b[0]}, which matches the text
                                            // processTransformationResult wrote into each split
                                            // target.
                                            if(leafTargetPath.contains(",")) {
                                                for (int i = 0; i < results.length; i++) {
                                                    currentSourcePayload = results[i];
                                                    String result = "";
                                                    if (currentSourcePayload != null) {
                                                        if (escapeSpecialCharacters) {
                                                            log.trace("JSONUtil - Escaped special characters from actual result");
                                                            result = StringEscapeUtils.escapeXml11(currentSourcePayload.toString());
                                                        } else {
                                                            result = currentSourcePayload.toString();
                                                        }
                                                    }
                                                    resultSet.put(templatePath.substring(0, templatePath.length()-1)+"["+i+"]}", result);
                                                }
                                            } else {
                                                // A single target takes the first value as text,
                                                // stored under the placeholder itself after this
                                                // branch.
                                                currentSourcePayload = transformedResultAsString.get(0).toString();
                                            }

                                        }
                                    }
                                } else {
                                    log.warn("JSONUtil - leaf source path :: {} is not equal to leaf path in template ID :: {}", leafSourcePath, splitXPath[splitXPath.length-1]);
                                }
                            } else {
                                log.warn("JSONUtil - Configured mapper :: {} is null or empty", payloadMapperKey);
                            }
                            log.trace("JSONUtil - Function transformation completed for mapper :: {}", payloadMapperKey);
                        }
                    } else {
                        // A plain placeholder takes the leaf key's value from the returned map, or
                        // the returned value itself when the walk ended on a scalar such as a list
                        // item.
                        if(sourceLeafPathPayload instanceof Map && ((Map) sourceLeafPathPayload).containsKey(splitXPath[splitXPath.length-1])) {
                            currentSourcePayload = ((Map) sourceLeafPathPayload).get(splitXPath[splitXPath.length-1]);
                            log.trace("JSONUtil - Extracted actual payload for path :: {}", splitXPath[splitXPath.length-1]);
                        } else if(!(sourceLeafPathPayload instanceof Map || sourceLeafPathPayload instanceof List)) {
                            currentSourcePayload = sourceLeafPathPayload;
                        }
                    }

                    // A null value becomes an empty string. Values are spliced into already
                    // serialized text, so the serializer never escapes them and escapeXml11 is the
                    // only escaping applied.
                    String result = "";
                    if(currentSourcePayload != null) {
                        if(escapeSpecialCharacters) {
                            log.trace("JSONUtil - Escaped special characters from actual result");
                            result = StringEscapeUtils.escapeXml11(currentSourcePayload.toString());
                        } else {
                            result = currentSourcePayload.toString();
                        }
                    }
                    // The placeholder string itself, braces included, is the key the splice loop
                    // looks up.
                    resultSet.put(templatePath, result);
                }

                log.info("JSONUtil - Final result set is prepared after parsing all templateIDs. Total time taken in milliseconds :: {}", System.currentTimeMillis() - resultSetStartTime);

                // Serialized again even when the template was reused, so any function edits made
                // during the loop are included.
                StringWriter sw = new StringWriter();
                transformer.transform(new DOMSource(transformedDocument), new StreamResult(sw));
                transformedXMLTemplate = sw.toString();

                log.info("JSONUtil - Replace template with actual values present in resultSet");
                transformedXMLBuilder = new StringBuilder(transformedXMLTemplate);
                long transformXMLBuilderStartTime = System.currentTimeMillis();
                // The non-greedy pattern finds each placeholder in the unmodified template, and
                // each is then replaced at its first remaining occurrence in the builder; a
                // placeholder without a resultSet entry becomes empty text. Example:
                // <Id>{/orders/[0]/id}</Id> with id 7 becomes <Id>7</Id>.
                Matcher matcher = Pattern.compile("\\{(.*?)}").matcher(transformedXMLTemplate);
                while (matcher.find()){
                    String key=matcher.group(1);
                    String paramName = "{"+key+"}";
                    log.trace("JSONUtil - Replacing key :: {} actual value", key);
                    int index = transformedXMLBuilder.indexOf(paramName);
                    if(index != -1) {
                        transformedXMLBuilder.delete(index, index+paramName.length());
                        if (resultSet.get(paramName) != null)
                            transformedXMLBuilder.insert(index, resultSet.get(paramName).toString());
                        else transformedXMLBuilder.insert(index, "");
                    }
                }
                log.trace("JSONUtil - Template is now converted to JSON string. Total time taken in milliseconds :: {}", System.currentTimeMillis() - transformXMLBuilderStartTime);
            }
        }
        // Recorded on every call, including calls without the mapper key, as a shallow copy for
        // the next comparison.
        previousMap = new HashMap<>(_sourcePayload);

        log.trace("JSONUtil - Returned converted XML. Total time taken in milliseconds :: {}", System.currentTimeMillis() - startTime);
        return transformedXMLBuilder.toString();
    }
    /**
     * Fans a list out to createMap, passing each element's position as the element index that
     * selects or creates repeated target elements; nested lists are walked again with their own
     * positions, and scalar elements add nothing. The constant false result is assigned to
     * checkKey in createMap, which stops that caller's own segment loop once this recursion has
     * taken over the rest of the path.
     */
    private boolean createList(Object currentSourcePayload, Node previousNode, String[] splitSourcePath, String[] splitTargetPath, String leafSourceNode, String leafTargetNode, String sourcePath, int currentIndex, XPath xpath, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        for(int i = 0; i < ((List) currentSourcePayload).size(); i++) {
            log.trace("JSONUtil - Iterating list of objects :: "+i);
            if(((List) currentSourcePayload).get(i) instanceof Map) {
                createMap(((List) currentSourcePayload).get(i), previousNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, i, xpath, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
            } else if(((List) currentSourcePayload).get(i) instanceof List) {
                createList(((List) currentSourcePayload).get(i), previousNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, xpath, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
            }
        }

        return false;
    }
    /**
     * Matches the source path against one map and builds target elements on the way. currentIndex
     * counts how far into the target path this level is and rises by one per level. A segment is
     * acted on when it is * or a key of the map: the leaf segment finishes through createLeafNode,
     * and any other key descends through createList.
     */
    private void createMap(Object currentSourcePayload, Node currentNode, String[] splitSourcePath, String[] splitTargetPath, String leafSourceNode, String leafTargetNode, String sourcePath, int currentIndex, int elementIndex, XPath xpath, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        boolean checkKey = true;
        currentIndex = currentIndex+1;
        for(String key: splitSourcePath) {
            if(checkKey) {
                int listIndex = -1;
                if(key.contains("[")) {
                    // A segment like items[2] walks only element 2 of that list, and the bare name
                    // items is used as the key.
                    listIndex = Integer.parseInt(key.substring(key.indexOf("[")+1, key.indexOf("]")));
                    key = key.substring(0, key.indexOf("["));
                }
                if (key.equals("*") || (((Map) currentSourcePayload).containsKey(key) && (splitSourcePath.length == 1 || currentIndex <= splitSourcePath.length || currentIndex >= splitSourcePath.length))) {
                    String updatedLeafSourceNode = leafSourceNode;
                    if(leafSourceNode.contains("[")) {
                        updatedLeafSourceNode = leafSourceNode.substring(0, leafSourceNode.indexOf("["));
                    }
                    if (key.equals(updatedLeafSourceNode)) {
                        log.trace("JSONUtil - Current key is equal leaf source node :: {}", leafSourceNode);
                        log.trace("JSONUtil - Check if target path has more paths compared to source and create nodes");
                        // Target segments from this depth down to the leaf's parent are created or
                        // reused; only the leaf's direct parent uses elementIndex, so each list
                        // element gets its own parent while higher ancestors are shared through
                        // index 0.
                        for(int rIndex=currentIndex;rIndex<splitTargetPath.length-1;rIndex++) {
                            log.trace("JSONUtil - Creating node with name :: {}", splitTargetPath[rIndex]);
                            currentNode = createOrGetNode(transformedDocument, currentNode, splitTargetPath[rIndex], xpath, rIndex == splitTargetPath.length-2 ? elementIndex: 0).get(0);
                        }
                        log.trace("JSONUtil - Creating leaf node :: {}", key);
                        createLeafNode(currentSourcePayload, key, currentNode, leafSourceNode, leafTargetNode, xpath, elementIndex, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
                    } else {
                        log.trace("JSONUtil - Current key is not equal leaf source node :: {}", leafSourceNode);
                        log.trace("JSONUtil - Create parents till we reach leaf node");
                        // Appends the element position and key to the shared templatePath, so
                        // /orders becomes /orders/[0]/items.
                        templatePath = String.join(SLASH, templatePath, "["+elementIndex+"]", key);
                        List<Object> objectList = new ArrayList<>();
                        if(((Map) currentSourcePayload).get(key) instanceof Map) {
                            // A nested map gets its target element at this depth unless that
                            // segment is the leaf target, which createLeafNode creates later.
                            if (currentIndex < splitTargetPath.length && !splitTargetPath[currentIndex].equals(leafTargetNode)) {
                                currentNode = createOrGetNode(transformedDocument, currentNode == null ? transformedDocument: currentNode, splitTargetPath[currentIndex], xpath, elementIndex).get(0);
                            }
                            objectList.add(((Map) currentSourcePayload).get(key));
                        } else {
                            // When this depth is the leaf's parent segment, nothing is created
                            // here and currentIndex steps back, so the next level's increment
                            // lands on the same depth and the leaf branch creates one parent per
                            // list element.
                            if(currentIndex != splitTargetPath.length-2) {
                                if (currentIndex < splitTargetPath.length && !splitTargetPath[currentIndex].equals(leafTargetNode)) {
                                    currentNode = createOrGetNode(transformedDocument, currentNode == null ? transformedDocument: currentNode, splitTargetPath[currentIndex], xpath, elementIndex).get(0);
                                }
                            } else {
                                currentIndex = currentIndex - 1;
                            }
                            // Any non-map value here is treated as a list; with a [n] index only
                            // that element is walked.
                            List<Object> children = (List<Object>) ((Map) currentSourcePayload).get(key);
                            if (listIndex > -1) {
                                objectList.add(children.get(listIndex));
                            } else {
                                objectList = children;
                            }
                        }
                        // checkKey turns false here, so the remaining segments are handled by the
                        // recursion and not matched again at this level.
                        checkKey = createList(objectList, currentNode, splitSourcePath, splitTargetPath, leafSourceNode, leafTargetNode, sourcePath, currentIndex, xpath, payloadMapperValue, mapperID, isDefaultValue, ignoreIfValueIsNull);
                    }

                }
            }
        }
    }
    /**
     * Places one source leaf into the target. leafSourcePath may carry an index such as prices[1],
     * which limits a list to that element and fixes the placeholder index. A function only
     * registers a function placeholder, a map is copied through createChildren or renames matching
     * elements, a list yields one target element per item, and a scalar yields a placeholder
     * element, or literal text for a default value. Returns the parent, replaced by the created
     * node in the map branch.
     */
    private Node createLeafNode(Object sourcePayload, String path, Node parentNode, String leafSourcePath, String leafTargetPath, XPath xpath, int index, LinkedHashMap<String, Object> payloadMapperValue, String mapperID, boolean isDefaultValue, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        String indexedPath = leafSourcePath;
        int indexedPathIndex = -1;
        if(leafSourcePath.contains("[")) {
            indexedPath = leafSourcePath.substring(0, leafSourcePath.indexOf("["));
            indexedPathIndex = Integer.parseInt(leafSourcePath.substring(leafSourcePath.indexOf("[")+1, leafSourcePath.indexOf("]")));
        }
        // Nothing happens unless the leaf key is present, or the source is *, whose whole map
        // becomes the leaf value.
        if(path.equals("*") || (((Map) sourcePayload).containsKey(indexedPath) && path.equals(indexedPath))) {
            log.trace("JSONUtil - Source payload contains leaf source path");
            Object leafSourceNodePayload = null;
            if(path.equals("*")) {
                leafSourceNodePayload = sourcePayload;
            } else {
                leafSourceNodePayload = ((Map) sourcePayload).get(indexedPath);
            }

            // templatePath /orders, element 1 and leaf id give /orders/[1]/id; an explicit leaf
            // index wins over the element index.
            String tempTemplatePath = String.join(SLASH, templatePath, "["+(indexedPathIndex > -1 ? indexedPathIndex : index)+"]", indexedPath);

            // No element is created here; processTransformationResult adds the function's target
            // elements when convertToXML resolves this placeholder. With ignore-if-value-is-null,
            // a null value or the text null registers nothing.
            if(payloadMapperValue.containsKey("function")) {
                log.trace("JSONUtil - Function is configured in payload mapper, configure template for function");
                if(ignoreIfValueIsNull) {
                    if (leafSourceNodePayload != null && !leafSourceNodePayload.toString().equalsIgnoreCase("null"))
                        templateIDs.add("{function||"+mapperID+"||"+tempTemplatePath+"}");
                } else {
                    templateIDs.add("{function||"+mapperID+"||"+tempTemplatePath+"}");
                }
            } else if(leafSourceNodePayload instanceof Map) {
                log.trace("JSONUtil - leafSourceNodePayload is of type :: Map");
                List<Node> existingNodes = new ArrayList<>();
                // When the names differ, elements under the parent already named after the source
                // leaf, such as those createChildren built from source keys, are renamed to the
                // target name rather than duplicated; with a null parent the search covers the
                // whole document.
                if(!leafSourcePath.equals(leafTargetPath) && !leafSourcePath.equals("*")) {
                    log.trace("JSONUtil - leaf source path is not equal to leaf target, get exisitng nodes");
                    existingNodes = getNodes(parentNode == null ? transformedDocument: parentNode, xpath, leafSourcePath);
                }

                if(!existingNodes.isEmpty()) {
                    for(Node node: existingNodes) {
                        log.trace("JSONUtil - renaming node :: {} to :: {}", node.getNodeName(), leafTargetPath);
                        transformedDocument.renameNode(node, node.getNamespaceURI(), leafTargetPath);
                    }
                } else {
                    log.trace("JSONUtil - adding leaf target path");
                    // templatePath is advanced to this leaf so createChildren's placeholders start
                    // from it, and it is not restored afterwards.
                    templatePath = tempTemplatePath;
                    parentNode = createOrGetNode(transformedDocument, parentNode == null ? transformedDocument : parentNode, leafTargetPath, xpath, index).get(0);
                    createChildren((Map) leafSourceNodePayload, parentNode, xpath, templatePath, "", false, ignoreIfValueIsNull);
                }

            } else if(leafSourceNodePayload instanceof List) {
                templatePath = tempTemplatePath;
                log.trace("JSONUtil - leafSourceNodePayload is of type :: List");
                int startIndex = 0;
                int endIndex = ((List) leafSourceNodePayload).size();

                // An explicit index limits the loop to that single element.
                if(indexedPathIndex > -1) {
                    startIndex = indexedPathIndex;
                    endIndex = indexedPathIndex+1;
                }
                for(int i=startIndex;i<endIndex;i++) {
                    // Each item appends its own [i], giving for example /orders/[0]/tags/[2], and
                    // templatePath goes back to the leaf path after every item.
                    templatePath = String.join(SLASH, templatePath, "["+i+"]");
                    // Index i picks the i-th existing target element or appends a new one past the
                    // end, so list items line up with elements.
                    Node subParentNode = createOrGetNode(transformedDocument, parentNode == null ? transformedDocument : parentNode, leafTargetPath, xpath, i).get(0);

                    Object childrenListObject = ((List) leafSourceNodePayload).get(i);

                    if (childrenListObject instanceof Map) {
                        createChildren((Map<String, Object>) childrenListObject, subParentNode, xpath, templatePath, "", false, ignoreIfValueIsNull);
                    } else {
                        subParentNode.setTextContent("{"+templatePath+"}");
                        templateIDs.add("{"+templatePath+"}");
                    }

                    templatePath = tempTemplatePath;
                }
            } else {
                log.trace("JSONUtil - leafSourceNodePayload is not of type :: List or map");
                List<Node> existingNodes = new ArrayList<>();
                // As in the map branch, existing elements named after the source leaf are renamed
                // instead of adding a new one; here parentNode must be non-null.
                if(!leafSourcePath.equals(leafTargetPath)) {
                    log.trace("JSONUtil - leaf source path is not equal to leaf target, get existing nodes");
                    existingNodes = getNodes(parentNode, xpath, leafSourcePath);
                }

                if(!existingNodes.isEmpty()) {
                    for(Node node: existingNodes) {
                        log.trace("JSONUtil - renaming node :: {} to :: {}", node.getNodeName(), leafTargetPath);
                        transformedDocument.renameNode(node, node.getNamespaceURI(), leafTargetPath);
                    }
                } else {
                    log.trace("JSONUtil - adding leaf target path");
                    // A default value is written as literal text, which the serializer escapes,
                    // and needs no placeholder.
                    if(isDefaultValue) {
                        Element childNode = transformedDocument.createElement(leafTargetPath);
                        childNode.setTextContent(leafSourceNodePayload.toString());
                        parentNode.appendChild(childNode);
                    } else {
                        // A placeholder element is added and recorded; with
                        // ignore-if-value-is-null, a null value or the text null adds neither.
                        if(ignoreIfValueIsNull) {
                            if (leafSourceNodePayload != null && !leafSourceNodePayload.toString().equalsIgnoreCase("null")) {
                                Element childNode = transformedDocument.createElement(leafTargetPath);
                                childNode.setTextContent("{"+tempTemplatePath+"}");
                                templateIDs.add("{"+tempTemplatePath+"}");
                                parentNode.appendChild(childNode);

                            }
                        } else {
                            Element childNode = transformedDocument.createElement(leafTargetPath);
                            childNode.setTextContent("{"+tempTemplatePath+"}");
                            templateIDs.add("{"+tempTemplatePath+"}");
                            parentNode.appendChild(childNode);
                        }
                    }
                }
            }
        }
        return parentNode;
    }

    /**
     * Copies a map's structure under parentNode, using source keys as element names and putting
     * placeholders in every scalar. rootPath is the placeholder prefix; recursive calls pass the
     * child path as currentPath with isRecursive set, which replaces rootPath. Example: rootPath
     * /o/[0]/c with {name=A, tags=[x, y]} gives <name>{/o/[0]/c/name}</name> and two tags elements
     * holding {/o/[0]/c/tags/[0]} and {/o/[0]/c/tags/[1]}.
     */
    private void createChildren(Map<String, Object> childMap, Node parentNode, XPath xPath, String rootPath, String currentPath, boolean isRecursive, boolean ignoreIfValueIsNull) throws XPathExpressionException {
        if(isRecursive) {
            rootPath = currentPath;
        }
        for (Map.Entry<String, Object> entry: childMap.entrySet()) {
            Object childMapObject = entry.getValue();
            if(childMapObject instanceof Map) {
                // A nested map gets a single element, the first existing one or a new one, and
                // recursion continues with the key appended to the path.
                Node subParentNode = createOrGetNode(transformedDocument, parentNode, entry.getKey(), xPath, -1).get(0);
                currentPath = String.join(SLASH, rootPath, entry.getKey());
                createChildren((Map<String, Object>) entry.getValue(), subParentNode, xPath, rootPath, currentPath, true, ignoreIfValueIsNull);
            } else if(childMapObject instanceof List) {
                // An empty list still yields one empty element, so the key appears in the output.
                if(((List) childMapObject).isEmpty()) {
                    createOrGetNode(transformedDocument, parentNode, entry.getKey(), xPath, -1);
                } else {
                    for (int i = 0; i < ((List) entry.getValue()).size(); i++) {
                        currentPath = String.join(SLASH, rootPath, entry.getKey(), "[" + i + "]");
                        // Each list item gets its own element by position: the existing one at
                        // that index or a new one appended.
                        Node subParentNode = createOrGetNode(transformedDocument, parentNode, entry.getKey(), xPath, i).get(0);
                        if (!(((List) entry.getValue()).get(i) instanceof Map)) {
                            subParentNode.setTextContent("{"+currentPath+"}");
                            templateIDs.add("{"+currentPath+"}");
                            continue;
                        }

                        createChildren((Map<String, Object>) ((List) entry.getValue()).get(i), subParentNode, xPath, rootPath, currentPath, true, ignoreIfValueIsNull);
                    }
                }
            } else {
                // A scalar becomes an element holding its placeholder; with
                // ignore-if-value-is-null, a null value or the text null is left out.
                if(ignoreIfValueIsNull) {
                    if (entry.getValue() != null && !entry.getValue().toString().equalsIgnoreCase("null")) {
                        Element childNode = transformedDocument.createElement(entry.getKey());
                        String tempPath = String.join(SLASH, rootPath, entry.getKey());
                        childNode.setTextContent("{"+tempPath+"}");
                        parentNode.appendChild(childNode);
                        templateIDs.add("{"+tempPath+"}");
                    }
                } else {
                    Element childNode = transformedDocument.createElement(entry.getKey());
                    String tempPath = String.join(SLASH, rootPath, entry.getKey());
                    childNode.setTextContent("{"+tempPath+"}");
                    parentNode.appendChild(childNode);
                    templateIDs.add("{"+tempPath+"}");
                }
            }
        }
    }

    /**
     * Hands the map holding the source leaf and the mapping's function configuration to
     * TransformationUtil; convertToXML reads only the first value of a map result.
     */
    private Object doFunctionTransformation(Map<String, Object> _mapNodeList, JsonObject _mapFunctionMapper) {
        return TransformationUtil.doFunctionTransformation(_mapNodeList, _mapFunctionMapper);
    }

    /**
     * Rewrites the template around a function result. Each result key lists source names separated
     * by commas, and the element for each name under parentNode is removed; createOrGetNode makes
     * one first if absent, so removing it leaves the parent as before. Unless the first value is
     * the text DELETE, target elements follow: a comma target such as (First,Last) gets one
     * element per name with text ending in [0]}, [1]} and so on, and a single target gets the
     * placeholder itself.
     */
    private void processTransformationResult(Document transformedDocument, Map<String, Object> transformationResult, Node parentNode, String leafTargetNode, XPath xpath, int i, String templatePath) {
        try {
            List<Object> value = new ArrayList<>();
            transformationResult.keySet().forEach(key -> {
                String[] keys = key.split(",");
                value.add(transformationResult.get(key));
                log.trace("JSONUtil - Remove keys from source payload :: " +Arrays.toString(keys));
                for (String k : keys) {
                    try {
                        // Blank names produced by splitting, such as a lone space, are skipped.
                        if(!k.equals(" ") && k.length() > 0) {
                            Node keyNode = createOrGetNode(transformedDocument, parentNode, k, xpath, -1).get(0);
                            parentNode.removeChild(keyNode);
                        }

                    } catch (XPathExpressionException e) {
                        log.error("JSONUtil - Exception while removing actual keys during function transformation", e);
                        throw new RuntimeException(e);
                    }
                }
            });

            if(!value.get(0).toString().equals("DELETE")) {
                if (leafTargetNode.contains(",")) {
                    log.trace("JSONUtil - Received comma delimiter in leafTargetNode, we need to split into multiple properties and assign outcome of split function to each property");
                    int count = 0;
                    // Parentheses are dropped before splitting, so (First,Last) gives First and
                    // Last.
                    for(String leafNode: leafTargetNode.replaceAll("\\(", "").replaceAll("\\)","").split(",")) {
                        Node newNode = createOrGetNode(transformedDocument, parentNode, leafNode, xpath, -1).get(0);
                        newNode.setTextContent(templatePath.substring(0, templatePath.length()-1)+"["+count+"]}");
                        count = count + 1;
                        // appendChild on an element already under parentNode moves it to the end,
                        // so split targets follow the order of the names.
                        parentNode.appendChild(newNode);
                    }
                } else {
                    Node newNode = createOrGetNodeWithPath(transformedDocument, parentNode, parentNode.getNodeName() + "[" + i + "]" + SLASH + leafTargetNode, leafTargetNode, xpath, -1).get(0);
                    // The text is the function placeholder itself, resolved through the resultSet
                    // entry convertToXML stores under it.
                    newNode.setTextContent(templatePath);
                    parentNode.appendChild(newNode);
                }
            }
        } catch (Exception e) {
            log.error("JSONUtil - Exception while processing transformation results", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the elements named el under branch, creating one when none exist; on a Document the
     * search covers the whole tree, on an element only its direct children. An index in range
     * gives that element, an index past the end and above 0 appends a new one, and -1 returns
     * every match. Example: with two Order children, index 1 gives the second, index 2 a new
     * third, and -1 both.
     */
    private List<Node> createOrGetNode(Document doc, Node branch, String el, XPath xpath, int index) throws XPathExpressionException {
        List<Node> nodes = getNodes(branch, xpath, el);
        // A name such as Order[1] keeps its index for the search but creates an element named
        // Order.
        if(el.contains("[")) {
            el = el.substring(0, el.indexOf("["));
        }

        if(!nodes.isEmpty()) {
            if (index > -1 && index < nodes.size() && nodes.get(index) != null) {
                return new ArrayList<>(Collections.singletonList(nodes.get(index)));
            }
            if(index > 0) {
                Node n = doc.createElement(el);
                branch.appendChild(n);
                return new ArrayList<>(Collections.singletonList(n));
            }
            return nodes;
        }

        Node n;
        // doc is a Document, whose owner document is null, so this branch applies whenever both
        // namespace fields are set.
        if(doc.getOwnerDocument() == null && !namespaceURI.isEmpty() && !attrName.isEmpty()) {
            n = doc.createElementNS(namespaceURI, el);
            n.setPrefix(attrName);
        } else {
            n = doc.createElement(el);
        }

        branch.appendChild(n);

        return new ArrayList<>(Collections.singletonList(n));
    }

    /**
     * Works like createOrGetNode but searches a full path such as Order[0]/Total while creating an
     * element named el, always without a namespace.
     */
    private List<Node> createOrGetNodeWithPath(Document doc, Node branch, String path, String el, XPath xpath, int index) throws XPathExpressionException {

        if(getNodes(branch, xpath, path).size() > 0) {
            List<Node> childNodes = getNodes(branch, xpath, path);
            if (index > -1 && index < childNodes.size() && childNodes.get(index) != null)
                return new ArrayList<>(Collections.singletonList(getNodes(branch, xpath, path).get(index)));
            if(index > 0) {
                Node n = doc.createElement(el);
                branch.appendChild(n);
                return new ArrayList<>(Collections.singletonList(n));
            }
            return getNodes(branch, xpath, path);
        }
        Node n = doc.createElement(el);
        branch.appendChild(n);

        return new ArrayList<>(Collections.singletonList(n));
    }

    /**
     * Evaluates exp as XPath from doc and returns the matches in document order. From a Document
     * the expression gets a // prefix and searches all descendants; from an element it is
     * relative. The first bracket index is converted from zero-based to XPath's one-based
     * position, so Order[0] becomes Order[1].
     */
    private List<Node> getNodes(Node doc, XPath xpath, String exp) throws XPathExpressionException {
        List<Node> list = new ArrayList<>();
        String expression = doc.getOwnerDocument() == null ? "//" + exp: exp;
        if(exp.indexOf("[") > -1) {
            int index = Integer.parseInt(exp.substring(exp.indexOf("[")+1, exp.indexOf("]")));
            expression = (doc.getOwnerDocument() == null ? "//" : "") + exp.substring(0, exp.indexOf("[")) + "[" + (index+1) + exp.substring(exp.indexOf("]"));
        }
        XPathExpression expr = xpath.compile(expression);
        NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        for(int i =0;i<nodes.getLength();i++) {
            list.add(nodes.item(i));
        }
        return list;
    }
    /**
     * Compiles the XSD stream into a Schema and validates the XML stream against it; a normal
     * return means the document passed, and any parse, schema or validation failure is rethrown as
     * an unchecked RuntimeException.
     */
    public void validateXmlSchema(InputStream root, InputStream xsd){
        try {
            Source source = new StreamSource(xsd);
            Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(source);
            Validator validator = schema.newValidator();
            // block external entities and schemas referenced by the validated document
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(root));
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns a DOM node's children into nested maps keyed by element name, ignoring attributes. An
     * element whose content is text becomes that string, repeated names are gathered into a list,
     * and an element with no children becomes an empty map. Example:
     * <a><b>1</b><b>2</b><c>x</c></a> read from a gives {b=[1, 2], c=x}.
     */
    public Object createMap(Node node){
        Map<String, Object> map = new HashMap<>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            String name = currentNode.getNodeName();
            // Node types other than element, text and CDATA, such as comments, keep this null
            // value and are stored under their DOM name, such as #comment.
            Object value = null;

            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                // recursion
                value = createMap(currentNode);
            }
            else if (currentNode.getNodeType() == Node.TEXT_NODE) {
                // text node; whitespace between child elements is skipped
                if (nodeList.getLength() > 1 && currentNode.getTextContent().isBlank()) {
                    continue;
                }
                // The first text child not skipped makes the whole node a string and discards any
                // element children; a single whitespace-only child is kept, since the skip needs
                // more than one child.
                return currentNode.getTextContent();
            }
            else if (currentNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                // cdata node
                return currentNode.getTextContent();
            }

            // handle already existing name
            if (map.containsKey(name)) {
                // A second occurrence turns the single value into a LinkedList holding both; later
                // occurrences are appended to it.
                Object os = map.get(name);
                if (os instanceof List) {
                    ((List) os).add(value);
                } else {
                    List<Object> objs = new LinkedList<>();
                    objs.add(os);
                    objs.add(value);
                    map.put(name, objs);
                }
            } else {
                // first child of name
                map.put(name, value);
            }

        }
        return map;
    }

}
