package com.dalroza.connectors.transformation.engine.utils;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Static helpers that apply one configured transformation to a record's leaf values. Every helper
 * except formatData returns a new map from column name to result. A helper returns an empty map
 * when its configuration entry has no "input" object. The entry named by transformationName must
 * exist as a JSON object, because its has("input") call is made before any check.
 */
@SuppressWarnings("unchecked")
class DataFormatters {
	static Logger log = LoggerFactory.getLogger(DataFormatters.class);
	
	final static String MERGER = "CONCAT";
	final static String SPLITTER = "SPLIT";
	final static String LOWERCASE = "LOWERCASE";
	final static String UPPERCASE = "UPPERCASE";
	final static String DELETE = "DELETE";
	final static String REPLACE = "REPLACE";
	final static String SUBSTRING = "SUBSTRING";
	final static String BYTEARRAY_TO_STRING = "BYTEARRAY_TO_STRING";
	final static String ADD = "ADD";
	final static String SUM = "SUM";
	final static String SUBTRACT = "SUBTRACT";
	final static String MULTIPLY = "MULTIPLY";
	final static String DIVISION = "DIVISION";
	final static String PERCENTAGE = "PERCENTAGE";
	final static String MODULUS = "MODULUS";
	final static String DATE = "DATE";
	
	/**
	 * Formats the data for configured destination.
	 *
	 * @param transformations The list of transformation jsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Object after the data transformations were performed. 
	 */
	static Object formatData(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		// The name is matched by case-insensitive substring, and the first keyword found wins, so
		// the order of these branches decides ambiguous names. For example, "ADD_DATE" runs add
		// rather than date, and "address_concat" runs concat.
		if(transformationName.toUpperCase().contains(MERGER)) {
			log.info("DataFormatters - Starting concat function");
			return concat(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(SPLITTER)) {
			log.info("DataFormatters - Starting split function");
			return split(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(LOWERCASE)) {
			log.info("DataFormatters - Starting lowercase function");
			return lower(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(UPPERCASE)) {
			log.info("DataFormatters - Starting uppercase function");
			return upper(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(DELETE)) {
			log.info("DataFormatters - Starting delete function");
			return delete(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(REPLACE)) {
			log.info("DataFormatters - Starting replace function");
			return replace(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(SUBSTRING)) {
			log.info("DataFormatters - Starting substring function");
			return substring(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(BYTEARRAY_TO_STRING)) {
			log.info("DataFormatters - Starting bytearray_to_string function");
			return byteArrayToString(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(ADD)) {
			log.info("DataFormatters - Starting add function");
			return add(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(SUM)) {
			log.info("DataFormatters - Starting sum function");
			return sum(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(SUBTRACT)) {
			log.info("DataFormatters - Starting subtract function");
			return subtract(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(MULTIPLY)) {
			log.info("DataFormatters - Starting multiply function");
			return multiply(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(DIVISION)) {
			log.info("DataFormatters - Starting division function");
			return division(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(MODULUS)) {
			log.info("DataFormatters - Starting modulus function");
			return modulus(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(PERCENTAGE)) {
			log.info("DataFormatters - Starting percentage function");
			return percentage(transformations, transformationName, leafNodeData);
		} else if(transformationName.toUpperCase().contains(DATE)) {
			log.info("DataFormatters - Starting date function");
			return date(transformations, transformationName, leafNodeData);
		} else {
			// Names that contain none of the keywords fail the whole call instead of being
			// skipped.
			log.error("DataFormatters - Unknown transformation function configured");
			throw new RuntimeException("DataFormatters - Unknown transformation function configured");
		}
	}
	
	/**
	 * Method to merge two columns from current record and create new column.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> concat(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			// The delimiter is required; the prefix and suffix default to empty.
			String delimiter = parameters.get("delimiter").getAsString();
			String prefix = parameters.has("prefix") ? parameters.get("prefix").getAsString() : "";
			String suffix = parameters.has("suffix") ? parameters.get("suffix").getAsString() : "";
			// All input keys are passed on, including delimiter, prefix and suffix. Their values
			// are only used if they also name a leaf column.
			Object[] parameterKeys = parameters.keySet().stream().toList().toArray();
			// String ordering sets the join order, so "param10" comes before "param2". For
			// example, with param1="first", param2="last", delimiter " " and leaf values Jo and
			// Ng, the result is "Jo Ng".
			Arrays.sort(parameterKeys);
			
			List<Object> values = new ArrayList<>();
			getValues(values, parameterKeys, leafNodeData, parameters);
			
			String transformedValue = values.stream().map(object -> object.toString())
									    .collect(Collectors.joining(delimiter));
			if(!prefix.isEmpty()) {
				transformedValue = prefix+transformedValue;
			}
			
			if(!suffix.isEmpty()) {
				transformedValue = transformedValue+suffix;
			}
			
			// The joined value belongs to no single source column, so it is stored under an empty
			// key.
			transformationResult.put("", transformedValue);
		}
		log.info("DataFormatters - Completed concat function");
		return transformationResult;
	}

	/**
	 * Method to get the values to be embedded before transforming.
	 *
	 * @param values The list for all the extracted values.
	 * @param parameterKeys The keys for all the parameters received in transformation event.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @param parameters The JsonObject of all the parameter keys and values configured.
	 */
	static void getValues(List<Object> values, Object[] parameterKeys, Map<String, Object> leafNodeData, JsonObject parameters) {
		// Each parameter's value is read as a leaf column name. Columns absent from the record are
		// skipped silently, so they leave no empty slot in the join.
		for(Object parameter: parameterKeys) {
			if(leafNodeData.containsKey(parameters.get(parameter.toString()).getAsString())) {
				Object otherfield = leafNodeData.get(parameters.get(parameter.toString()).getAsString());
				if(otherfield instanceof Node) {
					Node n = (Node)otherfield;
					String value = n.getNodeValue();
					// Only Node values are trimmed; String values are added unchanged.
					values.add(value.trim());
				} else if (otherfield instanceof String) {
					String value = leafNodeData.get(parameters.get(parameter.toString()).getAsString()).toString();
					values.add(value);
				} else {
					// Other types are added as objects and turned into text by the caller's
					// toString.
					values.add(leafNodeData.get(parameters.get(parameter.toString()).getAsString()));
				}
			}
		}
	}
	
	/**
	 * Method to split columns into two or more columns based on the delimiters given by user.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> split(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String delim = parameters.get("delimiter").getAsString();
			String param1 = parameters.get("param1").getAsString();
			if(leafNodeData.containsKey(param1)) {
				String[] splitValues = new String[]{};
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					String value = n.getNodeValue();
					// A backslash is put before the delimiter so that a regex metacharacter splits
					// literally. For example, "|" becomes the pattern \| and "a|b|c" gives [a, b,
					// c]. String.split drops trailing empty pieces.
					splitValues = value.split(String.format("%s%s","\\", delim));
				} else if (leafNodeData.get(param1) instanceof String) {
					String value = leafNodeData.get(param1).toString();
					splitValues = value.split(String.format("%s%s","\\", delim));
				}
				// Values that are neither Node nor String store an empty array under the column.
				transformationResult.put(param1, splitValues);
			}
		}
		log.info("DataFormatters - Completed split function");
		return transformationResult;
	}
	
	/**
	 * Method to transform the value of given column to lower case format.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> lower(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		String transformedValue = "";
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					transformedValue = n.getNodeValue().toLowerCase();
				} else if(leafNodeData.get(param1) instanceof String) {
					transformedValue = leafNodeData.get(param1).toString().toLowerCase();
				}
				// Values that are neither Node nor String store an empty string.
				transformedResult.put(param1,transformedValue);
			}
		}
		log.info("DataFormatters - Completed lowercase function");
		return transformedResult;
	}
	
	/**
	 * Method to transform the value of given column to upper case format.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> upper(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		String transformedValue = "";
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					transformedValue = n.getNodeValue().toUpperCase();
				} else if(leafNodeData.get(param1) instanceof String) {
					transformedValue = leafNodeData.get(param1).toString().toUpperCase();
				}
				transformedResult.put(param1,transformedValue);
			}
		}
		log.info("DataFormatters - Completed uppercase function");
		return transformedResult;
	}
	
	/**
	 * Method to delete the specific columns from each record.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> delete(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			// Every input value names a column to remove.
			Object[] parameterKeys = parameters.keySet().stream().toList().toArray();
			Arrays.sort(parameterKeys);
			String deletedFields = "";
			for(Object parameter: parameterKeys) {
				if(leafNodeData.containsKey(parameters.get(parameter.toString()).getAsString())) {
					// This removes the column from the caller's map itself, not from a copy.
					leafNodeData.remove(parameters.get(parameter.toString()).getAsString());
					// String.join is called with the running list as its first element, so the
					// list starts with a comma. Deleting a and b gives the key ",a,b".
					deletedFields = String.join(",", deletedFields, parameters.get(parameter.toString()).getAsString());
				}
			}
			// When no configured column was present, the key is empty but the entry is still
			// returned.
			transformedResult.put(deletedFields,"DELETE");
		}
		log.info("DataFormatters - Completed delete function");
		return transformedResult;
	}
	
	/**
	 * Method to replace the value of given column.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> replace(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {

		Map<String, Object> transformedResult = new HashMap<>();
		String transformedValue = "";
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			// By default every character, newlines included because of (?s), is replaced with "*".
			// For example, "abc" becomes "***".
			String expression = "(?s).";
			String value = "*";
			if(parameters.has("type")) {
				// A named mask type supplies both the pattern and the substitution. Explicit
				// "expression" or "value" entries below override them, so they must be read after
				// it.
				DataMaskers dataMaskers = getDataMasker(parameters.get("type").getAsString());
				expression = dataMaskers.getMaskExpression();
				value = dataMaskers.getMaskSubstitution();
			}
			if(parameters.has("expression")) {
				expression = parameters.get("expression").getAsString();
			}
			if(parameters.has("value")) {
				// The value is a regex replacement string, so "$" and "\" in it have special
				// meaning.
				value = parameters.get("value").getAsString();
			}
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					transformedValue = n.getNodeValue().replaceAll(expression, value);
				} else {
					// Any non-Node value is converted through toString, not only String values.
					transformedValue = leafNodeData.get(param1).toString().replaceAll(expression, value);
				}
			}
			// Unlike the other helpers, this stores an empty string under param1 even when the
			// column is missing.
			transformedResult.put(param1, transformedValue);
		}
		log.info("DataFormatters - Completed replace function");
		return transformedResult;
	}
	
	/**
	 * Method to create substring for the data of a column.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> substring(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		String transformedValue = "";
		String value;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			// The start index defaults to 0, but the end index is mandatory.
			int startIndex = 0;
			int endIndex;
			if(parameters.has("startIndex")) {
				startIndex = parameters.get("startIndex").getAsInt();
			}
			
			if(parameters.has("endIndex")) {
				endIndex = parameters.get("endIndex").getAsInt();
			} else {
				throw new RuntimeException("End index out of bounds");
			}
			
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					value = n.getNodeValue();
					// The end index is clamped to the length and the start is capped at the end.
					// For example, "abcdef" with start 2 and end 10 gives "cdef", and start 8 with
					// end 3 gives "". A negative start still throws.
					if(endIndex > value.length()) {
						endIndex = value.length();
					}
					transformedValue = value.substring(Math.min(startIndex, endIndex),endIndex);
				} else if (leafNodeData.get(param1) instanceof String) {
					value = leafNodeData.get(param1).toString();
					if(endIndex > value.length()) {
						endIndex = value.length();
					}
					transformedValue = value.substring(Math.min(startIndex, endIndex),endIndex);
				}
				transformedResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed substring function");
		return transformedResult;
	}
	
	/**
	 * Method to convert bytearray to string for the data of a column.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> byteArrayToString(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		String transformedValue = "";
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					// The value is decoded with the basic Base64 alphabet and the bytes are read
					// as UTF-8. Input that is not Base64 throws IllegalArgumentException.
					transformedValue = new String(Base64.getDecoder().decode(n.getNodeValue()), StandardCharsets.UTF_8);
				} else if(leafNodeData.get(param1) instanceof String) {
					transformedValue = new String(Base64.getDecoder().decode(leafNodeData.get(param1).toString()), StandardCharsets.UTF_8);
				}
				transformedResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed byteArrayToString function");
		return transformedResult;
	}
	
	/**
	 * Method to increment the numeric value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> add(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformedResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			int incrementBy = parameters.get("incrementBy").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					// The value must be a plain integer string; "1.5" or an empty value throws
					// NumberFormatException.
					parameterValue = Integer.parseInt(n.getNodeValue());
					// The addition is done in int, so it wraps before widening. Integer.MAX_VALUE
					// plus 1 gives Integer.MIN_VALUE.
					parameterValue = parameterValue + incrementBy;
					transformedValue = parameterValue;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					parameterValue = parameterValue + incrementBy;
					transformedValue = parameterValue;
				}
				// The result is stored as a Long.
				transformedResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed add function");
		return transformedResult;
	}
	
	/**
	 * Method to add multiple columns and create new column with sum of all the columns.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> sum(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			Object[] parameterKeys = parameters.keySet().stream().toList().toArray();
			Arrays.sort(parameterKeys);
	
			// Every input entry is treated as a column to add, so the input may hold nothing but
			// column names.
			for(Object parameter: parameterKeys) {
				if(leafNodeData.containsKey(parameters.get(parameter.toString()).getAsString())) {
					Object field = leafNodeData.get(parameters.get(parameter.toString()).getAsString());
					parameterValue = Integer.parseInt(field instanceof Node ? ((Node) field).getNodeValue() : field.toString());
					// The total is kept in a long, so the sum of many ints does not wrap, although
					// each value must fit an int.
					transformedValue += parameterValue;
				}
			}
	
			// The key lists every configured column in sorted key order, even those missing from
			// the record, which add 0. For example, a=3 and b=4 give {"a,b": 7}.
			List<String> keys = new ArrayList<>();
			for(Object key: parameterKeys) {
				keys.add(parameters.get(key.toString()).getAsString());
			}
			transformationResult.put(keys.stream().collect(Collectors.joining(",")), transformedValue);
		}
		log.info("DataFormatters - Completed sum function");
		return transformationResult;
	}
	
	/**
	 * Method to subtract the numeric value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> subtract(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			int decrementBy = parameters.get("decrementBy").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					parameterValue = Integer.parseInt(n.getNodeValue());
					// The subtraction is done in int and wraps just like add.
					parameterValue = parameterValue - decrementBy;
					transformedValue = parameterValue;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					parameterValue = parameterValue - decrementBy;
					transformedValue = parameterValue;
				}
				transformationResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed subtract function");
		return transformationResult;
	}
	
	/**
	 * Method to multiply the numeric value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> multiply(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			int multiplyBy = parameters.get("multiplyBy").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					parameterValue = Integer.parseInt(n.getNodeValue());
					// The cast to long comes before the multiply, so 100000 * 100000 gives
					// 10000000000 without wrapping.
					transformedValue = (long) parameterValue * multiplyBy;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					transformedValue = (long) parameterValue * multiplyBy;
				}
				transformationResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed multiply function");
		return transformationResult;
	}
	
	/**
	 * Method to divide the numeric value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> division(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			int divideBy = parameters.get("divideBy").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					parameterValue = Integer.parseInt(n.getNodeValue());
					// Integer division truncates toward zero, so -7 / 2 gives -3. A divideBy of 0
					// throws ArithmeticException.
					parameterValue = parameterValue / divideBy;
					transformedValue = parameterValue;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					parameterValue = parameterValue / divideBy;
					transformedValue = parameterValue;
				}
				transformationResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed division function");
		return transformationResult;
	}
	
	/**
	 * Method to perform modulus operation to the numeric value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> modulus(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			// The divisor uses the same "divideBy" key as division.
			int divideBy = parameters.get("divideBy").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					parameterValue = Integer.parseInt(n.getNodeValue());
					// The sign follows the column value, so -7 % 3 gives -1. A divideBy of 0
					// throws ArithmeticException.
					parameterValue = parameterValue % divideBy;
					transformedValue = parameterValue;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					parameterValue = parameterValue % divideBy;
					transformedValue = parameterValue;
				}
				transformationResult.put(param1, transformedValue);
			}
		}
		log.info("DataFormatters - Completed modulus function");
		return transformationResult;
	}
	
	/**
	 * Method to calculate percentage of the value of the column by a given value.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> percentage(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		long transformedValue = 0;
		int parameterValue;

		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			// partValue is the rate in percent, applied to the column value.
			int partValue = parameters.get("partValue").getAsInt();
			if(leafNodeData.containsKey(param1)) {
				if(leafNodeData.get(param1) instanceof Node) {
					Node n = (Node)leafNodeData.get(param1);
					parameterValue = Integer.parseInt(n.getNodeValue());
					// The product is taken in long and the division truncates. For example,
					// partValue 15 on 250 gives 3750 / 100 = 37.
					transformedValue = ((long) partValue * parameterValue)/100;
				} else {
					parameterValue = Integer.parseInt(leafNodeData.get(param1).toString());
					transformedValue = ((long) partValue * parameterValue)/100;
				}
				// The result is stored under an empty key, not under param1.
				transformationResult.put("", transformedValue);
			}
		}
		log.info("DataFormatters - Completed percentage function");
		return transformationResult;
	}
	
	/**
	 * Method to parse date for the column for a given date format.
	 *
	 * @param transformations The list of transformation JsonObject configured in the connector.
	 * @param transformationName The name of transformation to perform.
	 * @param leafNodeData The extracted leaf nodes map.
	 * @return The Map, updated with transformation result.
	 */
	static Map<String, Object> date(JsonObject transformations, String transformationName, Map<String, Object> leafNodeData) {
		Map<String, Object> transformationResult = new HashMap<>();
		if(transformations.getAsJsonObject(transformationName).has("input")) {
			JsonObject parameters = transformations.getAsJsonObject(transformationName).getAsJsonObject("input");
			String param1 = parameters.get("param1").getAsString();
			// Without a source format the value is read as epoch milliseconds
			String dateFormat = parameters.has("sourceFormat") ? parameters.get("sourceFormat").getAsString() : null;
			String destinationFormat = parameters.get("destinationFormat").getAsString();
	
			// SimpleDateFormat objects are created on each call, so no instance is shared between
			// threads.
			SimpleDateFormat parsedDateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			
			if(dateFormat != null) {
				// An invalid pattern throws here, outside the try block, so it is not wrapped with
				// the format in the message.
				parsedDateFormat = new SimpleDateFormat(dateFormat);
			}
			SimpleDateFormat destinationFormatToDateFormat = new SimpleDateFormat(destinationFormat);
	
			try {
				// A missing, null or literal "null" value yields the string "null" instead of a
				// parse error.
				if(leafNodeData.containsKey(param1) && leafNodeData.get(param1) != null && !leafNodeData.get(param1).equals("null")) {
					Object transformedValue;
					if(leafNodeData.get(param1) instanceof Node) {
						Node n = (Node)leafNodeData.get(param1);
						Date parsedDate;
						if(dateFormat == null) {
							// The epoch value is formatted in the JVM's default time zone. For
							// example, "0" prints as 1970-01-01 only when that zone is UTC.
							parsedDate = new Date(Long.parseLong(n.getNodeValue()));
						} else {
							// parse(String) reads from the start of the text and ignores any
							// trailing characters after a match.
							parsedDate = parsedDateFormat.parse(n.getNodeValue());
						}
						transformedValue = destinationFormatToDateFormat.format(parsedDate);
					} else {
						
						Date parsedDate;
						if(dateFormat == null) {
							parsedDate = new Date(Long.parseLong(leafNodeData.get(param1).toString()));
						} else {
							parsedDate = parsedDateFormat.parse(leafNodeData.get(param1).toString());
						}
						transformedValue = destinationFormatToDateFormat.format(parsedDate);
					}
					transformationResult.put(param1, transformedValue);
				} else {
					transformationResult.put(param1, "null");
				}
			} catch (Exception e) {
				log.error("DataFormatters - Error parsing date format, dateFormat :: "+dateFormat);
				throw new RuntimeException("Error parsing date format, dateFormat :: "+dateFormat, e);
			}
		}
		log.info("DataFormatters - Completed date function");
		return transformationResult;
	}
	
	/**
	 * Method to get the data masker for the type of data masking requested.
	 *
	 * @param maskType The name of the mask type to look up.
	 * @return The matching DataMaskers entry.
	 */
	static DataMaskers getDataMasker(String maskType) {
		log.info("DataFormatters - Fetching data masker for type :: "+maskType);
		// Mask names match case-insensitively and the first match in list order is used.
		DataMaskers returnedDataMasker = DataMaskers.getDataMaskers().stream().filter(dataMaskers -> dataMaskers.getMaskName().equalsIgnoreCase(maskType)).findFirst().orElse(null);
		if(returnedDataMasker == null) {
			log.error("DataFormatters - Unknown data masker :: "+maskType);
			// An unknown mask type fails the call instead of falling back to the default mask.
			throw new RuntimeException("DataFormatters - Unknown data masker :: "+maskType);
		}
		log.info("DataFormatters - Fetched data masker expression :: "+returnedDataMasker.getMaskExpression());
		return returnedDataMasker;
	}
}
