package com.cyvodex.document;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvodex.document.internal.Helper;
import com.cyvodex.document.internal.JSONParser;
import com.cyvodex.document.internal.XMLParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract superclass for JSON objects and arrays.
 *
 */
public abstract class Document {
    /**
     * One Jackson factory is shared by all parsing, and Jackson factories are thread-safe once
     * configured.
     */
    static final    JsonFactory  jsonFactory = new JsonFactory();

    /**
     * id stays null and version stays 0 until the document is loaded from stored data.
     */
    String  id      = null;
    int     version = 0;

    Document() {
    }

    /**
     * Get the document id if already set, or null otherwise.
     * The document id has a predefined format and counter.
     * @return The generated ID
     */
    public final String getID() {
        return this.id;
    }

    /**
     * Get the document version if already set, or 0 otherwise.
     * The document version is incremented at each document update.
     * @return The generated version
     */
    public final int getVersion() {
        return this.version;
    }

    /**
     * Reconstructs a DocDB object or array from a JSON string
     * representation, opposite of toJSONString().
     * <code>
     *     Document json = JSONObject.fromJSONString(userInput);
     * </code>
     * @param JSONString json document as String
     * @return the resulting Document object
     */
    public static final Document fromJSONString(String JSONString) {
        try {
            return parseJSON(jsonFactory.createParser(JSONString));
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    /**
     * The id and version come from the stored record, not from the JSON text, so they are set
     * after parsing.
     */
    static Document processFlatDocument(Collection.FlatDocument flatDoc) {
        try {
            Document doc = parseJSON(jsonFactory.createParser(flatDoc.data));
            if(doc != null) {
                doc.id = flatDoc.id;
                doc.version = flatDoc.version;
            }
            return doc;
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    /**
     * Returns a JSON string representation of the doc.
     * Similar to fromJSONString(), for file use fromJSONFile().
     * @return The document in JSON format
     */
    public final String toJSONString() {
        // Only JSONObject and JSONArray extend Document here, so one of the two casts always
        // applies.
        if (this instanceof JSONObject)
            return serialize(((JSONObject) this).map);
        return serialize(((JSONArray) this).list);
    }

    /**
     * Write a JSON representation of this JSONObject/JSONArray to a file.
     * To write the string representation, see toJSONString().
     * @param fileName The target file
     */
    public final void toJSONFile(String fileName) {
        Writer writer = null;
        try {
            // Always written as UTF-8, whatever the platform's default charset.
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "UTF-8"));
            writer.write(this.toJSONString());
        } catch (Exception e) {
            throw new DriverException(e);
        } finally {
            // An exception from close() replaces any exception already thrown by the write.
            try{if (writer != null) writer.close();} catch(Exception ex) {
                throw new DriverException(ex);
            }
        }
    }

    /**
     * Reconstructs a DocDB object or array from a .json file.
     * It is opposite of toJSONFile() and equivalent to fromJSONString(),
     * however reading from the file system.
     * @param fileName The source file
     * @return The document in JSON format
     */
    public static final Document fromJSONFile(String fileName) {
        // The parser opened the file, so closing it closes the file.
        try (JsonParser parser = jsonFactory.createParser(new File(fileName))) {
            return parseJSON(parser);
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    /**
     * Reconstructs a DocDb object or array from a json file
     * represented by an inputStream. It allows to analyze
     * external data without saving it to disk.
     * @param fileStream The source file as InputStream object
     * @return The document in JSON format
     */
    public static final Document fromJSONFile(InputStream fileStream) {
        try {
            return parseJSON(jsonFactory.createParser(fileStream));
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    /**
     * Reconstructs a DocDB object or array from an object hosted on an url
     * represented as an object in java. Similar to: fromJSONString or fromJsonFile
     * uses URL
     * @param url url retrieved as string and turned into java object
     * @return The document object in JSON format
     */
    public static final Document fromURL(URL url){
        try (JsonParser parser = jsonFactory.createParser(url)) {
            return parseJSON(parser);
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    /**
     * Writes the JSONObject in XML format to a file.
     * The structure of the JSONObject is preserved,
     * only values are mapped to XML nodes.
     * @param fileName The target file
     */
    public final void toXMLFile(String fileName) {
        // XML export covers only objects; arrays throw.
        if (!(this instanceof JSONObject)) {
            throw new UnsupportedOperationException();
        }
        XMLParser.exportFile(fileName, ((JSONObject) this).map);
    }

    /**
     * Reconstructs a DocDB object and returns a JSONObject from an XML file.
     * The structure of the JSONObject is preserved,
     * only values are mapped to JSON values.
     * @param fileName The source file
     * @return The document in JSON format
     */
    public static final Document fromXMLFile(String fileName) {
        return new JSONObject(XMLParser.importFile(fileName));
    }

    /**
     * Returns an XML String representation of the JSONObject.
     * The structure of the JSONObject is preserved,
     * only values are mapped to XML nodes.
     * @return The document in XML format
     */
    public final String toXMLString() {
        if (!(this instanceof JSONObject)) {
            throw new UnsupportedOperationException();
        }
        return XMLParser.toString(((JSONObject) this).map);
    }

    /**
     * Reconstructs a DocDB object and returns a JSONObject
     * from an XML String representation of a JSONObject.
     * The structure of the JSONObject is preserved,
     * only values are mapped to JSON values.
     * @param xmlString The XML string
     * @return The document in JSON format
     */
    public static final Document fromXMLString(String xmlString) {
        return new JSONObject(XMLParser.fromString(xmlString));
    }

    // PRIVATES

    static boolean isValidType(Object value) {
        // Whitelist of storable value types. null is allowed. Jackson turns integers beyond the
        // long range into BigInteger, which is not on this list, so such input is rejected.
        return (value == null
                || value instanceof Boolean
                || value instanceof Integer
                || value instanceof Long
                || value instanceof Double
                || value instanceof Float
                || value instanceof Date
                || value instanceof String
                || value instanceof JSONObject
                || value instanceof JSONArray
                || value instanceof InputStream
                || value instanceof byte[]
        );
    }

    static void checkType(Object value) {
        if (!Document.isValidType(value))
            throw new DriverException("Unsupported value type: "
                    + value.getClass().getName());
    }

    /*
    Parse input JSON with Jackson parser.
    @param whole doc or docs array as input
    @return Document holding JSON
     */
    @SuppressWarnings("unchecked")
    static Document parseJSON(JsonParser parser) {
        try {
            // The first token decides the shape: a top-level scalar such as 42 or "x" is rejected.
            JsonToken token = parser.nextToken();

            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            if (token == JsonToken.START_ARRAY) {
                List<Object> list = mapper.readValue(parser, List.class);
                return (Document) wrapAsDocument(list);
            }
            if (token == JsonToken.START_OBJECT) {
                Map<String, Object> map = mapper.readValue(parser, Map.class);
                return (Document) wrapAsDocument(map);
            }
            // This is caught below and wrapped again, so the caller gets a DriverException whose
            // cause is a DriverException.
            throw new DriverException("Invalid JSON string enountered.");
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    // transforming flat representation fetched from db (id, version, data) back to java Document
    static Document reconstruct(List record, ObjectMapper mapper) {
        // The record layout is index 0 = id, 1 = version, 2 = data. The version must arrive boxed
        // as an Integer for the int cast.
        Document rootDoc = (Document) wrapAsDocument(record.get(2));
        Object element = record.get(0);
        if(element == null) rootDoc.id = null;
        else rootDoc.id = element.toString();
        rootDoc.version = (int) record.get(1);
        // The mapper goes back to its pool here, so the caller must not use it after this returns.
        JSONParser.recycleMapper(mapper);
        return rootDoc;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object wrapAsDocument(Object value) {
        // Nested maps and lists are converted recursively, so every level becomes JSONObject or
        // JSONArray.
        if (value instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            ((Map<String, Object>) value).entrySet().stream()
                    .forEach(e -> jsonObject.put(e.getKey(), wrapAsDocument(e.getValue())));
            return jsonObject;
        }
        if (value instanceof List) {
            JSONArray jsonArray = new JSONArray();
            ((List) value).stream()
                    .forEach(e -> jsonArray.add(wrapAsDocument(e)));
            return jsonArray;
        }
        // null passes isValidType, so getClass() below is never reached with null.
        if (!Document.isValidType(value))
            throw new DriverException("Not a valid type: " + value.getClass().getName());
        return value;
    }

    /**
     * Every value ends with a comma, and serialize() strips the last one: [1,"a"] is built as
     * [1,"a", and then trimmed to [1,"a"].
     */
    static String serializeValue(Object value) {
        if (value == null)
            return "null,";
        // Strings are escaped before quoting, so embedded quotes and control characters cannot end
        // the string early.
        if (value instanceof String)
            value = Helper.escapeString((String) value);
        if (value instanceof String) {
            return "\"" + value + "\",";
        } else if (value instanceof Integer) {
            return ((Integer) value).toString() + ",";
        } else if (value instanceof Long) {
            return ((Long) value).toString() + ",";
        } else if (value instanceof Double) {
            return ((Double) value).toString() + ",";
        } else if (value instanceof Float) {
            return ((Float) value).toString() + ",";
        } else if (value instanceof Boolean) {
            return ((Boolean) value).toString() + ",";
        } else if (value instanceof Date) {
            // Written as a quoted Date.toString() text, so parsing it back gives a String, not a
            // Date.
            return "\"" + ((Date) value).toString() + "\",";
        } else if (value instanceof InputStream) {
            // The stream is read to its end and written as its bytes are.
            try {
                return serializeValue(((InputStream) value).readAllBytes());
            } catch (IOException e) {
                throw new DriverException(e);
            }
        } else if (value instanceof byte[]) {
            // JSON has no bytes, so they are written as quoted base64 text.
            return "\"" + Base64.getEncoder().encodeToString((byte[]) value) + "\",";
        } else if (value instanceof JSONObject) {
            return Document.serialize(((JSONObject) value).map) + ",";
        } else if (value instanceof JSONArray) {
            return Document.serialize(((JSONArray) value).list) + ",";
        }
        throw new DriverException("Unsupported type: "
                + value.getClass() + " [value: " + value + "]");
    }

    private static String serialize(Map map) {
        // Needed because otherwise deleteCharAt would remove the opening brace instead of a
        // trailing comma.
        if (map.isEmpty())
            return "{}";

        StringBuffer sb = new StringBuffer("{");
        Collection.toStream(map).forEachOrdered(e
                -> sb.append("\"")
                .append(Helper.escapeString(String.valueOf(e.getKey())))
                .append("\":")
                .append(Document.serializeValue(e.getValue())));
        return sb.deleteCharAt(sb.length() - 1)
                .append("}")
                .toString();
    }

    private static String serialize(List list) {
        if (list.isEmpty())
            return "[]";
        StringBuffer sb = new StringBuffer("[");
        Collection.toStream(list).forEachOrdered(o
                -> sb.append(Document.serializeValue(o)));
        return sb.deleteCharAt(sb.length() - 1)
                .append("]")
                .toString();
    }

    /**
     * Any other type is converted through its text: Integer 3 becomes "3" and then 3.0f. Text that
     * does not parse throws NumberFormatException, which is not wrapped.
     */
    Float convertFloat(Object value) {
        if (value == null)
            return null;
        else if (value instanceof Float)
            return (Float) value;
        return Float.parseFloat(value.toString());
    }

    Double convertDouble(Object value) {
        if (value == null)
            return null;
        else if (value instanceof Double)
            return (Double) value;
        return Double.parseDouble(value.toString());
    }

    Integer convertInteger(Object value) {
        if (value == null)
            return null;
        else if (value instanceof Integer)
            return (Integer) value;
        // A Double such as 2.5 gives "2.5", which parseInt rejects, so decimals are never
        // truncated.
        return Integer.parseInt(value.toString());
    }

    Long convertLong(Object value) {
        if (value == null)
            return null;
        else if (value instanceof Long)
            return (Long) value;
        return Long.parseLong(value.toString());
    }

    Boolean convertBoolean(Object value) {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value;
        // Any nonzero number counts as true.
        if (value instanceof Integer)
            return !((Integer) value == 0);
        if (value instanceof Long)
            return !((Long) value == 0);
        if (value instanceof String) {
            String bstring = (String) value;
            // Only the exact lower-case strings "true" and "false" are accepted.
            if (bstring.equals("true"))
                return true;
            else if (bstring.equals("false"))
                return false;
            else
                throw new DriverException("Invalid Boolean value: " + bstring);
        }
        throw new DriverException("Invalid Boolean type: " + value.getClass().getName());
    }

    Date convertDate(Object value) {
        if (value == null)
            return null;
        else if (value instanceof Date)
            return (Date) value;
        try {
            // Reads the Date.toString() text that serializeValue writes for a date, or else
            // SimpleDateFormat's default pattern for the default locale. Any parse failure becomes
            // a DriverException.
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value.toString(), new ParsePosition(0));
            return date != null ? date : new SimpleDateFormat().parse(value.toString());
        } catch (Exception e) {
            throw new DriverException("Error parsing date: " + value.toString());
        }
    }

    @Override
    public String toString() {
        return this.toJSONString();
    }

}
