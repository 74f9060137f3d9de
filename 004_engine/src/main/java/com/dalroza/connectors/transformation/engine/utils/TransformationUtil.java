package com.dalroza.connectors.transformation.engine.utils;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Helpers for loading mapper YAML, applying field functions and comparing message structure.
 */
public class TransformationUtil {

    /**
     * SafeConstructor builds only standard YAML types. Mappings load as LinkedHashMap with their
     * key order kept, which the casts in buildJSON and the ordered function lists rely on.
     */
    static Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

    /**
     * Reads the content of the specified file
     * @param filePath File path
     * @return File content in String format
     * @throws IOException Thrown if there's an Exception encountered during read operation
     */
    public static String readFile (String filePath) throws IOException {
        // Decodes as UTF-8 whatever the platform default is.
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the content in specified Mapper File
     * @param filePath Mapper YAML file path
     * @return LinkedHashMap identified after loading the File contents
     * @throws IOException IOException Thrown if there's an Exception encountered during read operation
     */
    public static LinkedHashMap readMappingFile(String filePath) throws IOException {
        try (InputStream inputStream = new FileInputStream(filePath)) {
            // A file whose top level is a list fails the cast to LinkedHashMap.
            return yaml.load(inputStream);
        }
    }

    /**
     * Takes in the byte array representing the mapper content and converts to a LinkedHashMap of string to object keys and values
     * @param mapperFileBytes Contents of Mapper File specified during connector configuration
     * @return LinkedHashMap identified after loading the File contents
     */
    public static LinkedHashMap<String,Object> readMappingFile(byte[] mapperFileBytes) {
        InputStream inputStream = new ByteArrayInputStream(mapperFileBytes);
        return yaml.load(inputStream);
    }

    /**
     * Performs the Field level transformation using secondary input having the mutation, transformation information as a key, value pair
     * @param leafNodeData Primary input that needs to be mutated or transformed by replacing certain data as provided through anticipated transformation logic
     * @param functionList Input JSON Object carrying the mutation information
     * @return The result of the last applied transformation
     */
    public static Object doFunctionTransformation(Map<String, Object> leafNodeData,JsonObject functionList){
        // Functions run in key order. Each result but the last must be a Map, and its values are
        // written back into leafNodeData only for keys already there, so the next function sees
        // them. For example, {"name":"X","extra":1} updates name and drops extra. The last result
        // is returned as is, and no functions gives null. leafNodeData is changed in place.
        Object value = null;
        int i = 0;
        for(String key : functionList.keySet()){
            try {
                value = DataFormatters.formatData(functionList,key,leafNodeData);
                if(functionList.size() > 1 && i < functionList.size() - 1) {
                    Map<String,Object> result =  (Map<String, Object>) value;
                    result.keySet().forEach(leafNode->{
                        if (leafNodeData.containsKey(leafNode)) {
                            leafNodeData.put(leafNode, result.get(leafNode));
                        }
                    });
                }
                i++;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return value;
    }

    /**
     * Performs Recursive check to identify whether the same structure exists in the incoming message
     * @param currentMap The key , value structure representing the received message
     * @param previousMap The key, value structure representing the already accepted message
     * @param state Boolean value to represent intermediate state of update operation performed during recursive invocation
     * @return Boolean returning whether the incoming message structure differs from the previous one
     */
    public static boolean checkForDifference(Map<String, Object> currentMap, Map<String, Object> previousMap,boolean state) {
        // Once state is true, the difference carries through and the loop stops at once.
        boolean isDifferent = state || currentMap.size() != previousMap.size();
        for (Map.Entry<String, Object> entry : previousMap.entrySet()) {
            // Only structure is compared: {"a":1} against {"a":2} is not a difference. With equal
            // sizes, a key missing from currentMap is a difference.
            if(isDifferent || !currentMap.containsKey(entry.getKey()))      {
                isDifferent = true;
                break;
            }
            else if (entry.getValue() instanceof Map && currentMap.containsKey(entry.getKey()) && currentMap.get(entry.getKey()) instanceof Map) {
                if(((Map<?, ?>) currentMap.get(entry.getKey())).size() == ((Map<?, ?>) entry.getValue()).size()) {
                    isDifferent = checkForDifference((Map<String, Object>) currentMap.get(entry.getKey()), (Map<String, Object>) entry.getValue(), isDifferent);

                } else{
                    isDifferent = true;
                }
            } else if (entry.getValue() instanceof List && currentMap.containsKey(entry.getKey()) && currentMap.get(entry.getKey()) instanceof List) {
                // Lists must match in length. Only positions where both elements are maps are
                // compared further.
                if(((List<?>) currentMap.get(entry.getKey())).size() == ((List<?>) entry.getValue()).size()) {
                    for (int i = 0; i < ((List<?>) entry.getValue()).size() ; i++) {
                        if(((List<?>) currentMap.get(entry.getKey())).get(i) instanceof Map && ((List<?>) entry.getValue()).get(i) instanceof Map)
                        isDifferent = checkForDifference( (Map<String, Object>)((List<?>) currentMap.get(entry.getKey())).get(i), (Map<String, Object>) ((List<?>) entry.getValue()).get(i), isDifferent);
                    }
                }
                else{
                    isDifferent = true;
                    break;
                }
            }
        }
        return isDifferent;
    }
    /**
     * clazz is a sample instance, not a Class: pass any String to expect a String. The value's
     * class must be the sample's class or a subclass of it. A missing key throws, and a null value
     * throws NullPointerException.
     */
    public static <K,V> K getValue(LinkedHashMap<String , ?> map, String key, V clazz){
        if(map.containsKey(key)){
            if(clazz.getClass().isAssignableFrom(map.get(key).getClass())){
                return (K) map.get(key);
            }
            else{
                throw new RuntimeException("Invalid type specified: "+clazz.getClass().getTypeName());
            }
        }
        else{
            throw new RuntimeException("Invalid key specified: "+ key);
        }
    }
}
