package com.cyvodex.document;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * JSON objects.
 * 
 */

public class JSONObject extends Document {
    /**
     * A HashMap, so key order from the input is not kept. null values are allowed.
     */
    HashMap<String, Object> map;

    /**
     * An empty object is initialized.
     * To create one that has been populated, use {@link #JSONObject(Map)}.
     */
    public JSONObject() {
        this.map = new HashMap<>();
    }

    /**
     * Creates a new object using a map of values.
     * <code>
     *     JSONObject newObject = new JSONObject(new HashMap<>());
     * </code>
     * @param map A HashMap to populate the JSON object
     */
    public JSONObject(Map<String, Object> map) {
        this.map = new HashMap<>();
        // All values are checked before any is copied, so one bad value leaves the object empty.
        // Keys are not checked.
        map.values().stream().forEach(o -> Document.checkType(o));
        this.map.putAll(map);
    }

    /**
     * Inserts a string with the specified key in the object.
     * @param key Object key
     * @param value String value
     * @return     This object
     */
    public final JSONObject put(String key, String value) {
        // The typed put overloads skip the runtime check and overwrite any value already stored
        // under the key.
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a double with the specified key in the object.
     * @param key Object key
     * @param value Double value
     * @return     This object
     */
    public final JSONObject put(String key, Double value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a float with the specified key into the object.
     * @param key Object key
     * @param value Float value
     * @return     This object
     */
    public final JSONObject put(String key, Float value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a long with the specified key into the object.
     * @param key Object key
     * @param value Long value
     * @return     This object
     */
    public final JSONObject put(String key, Long value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts an integer with the specified key into the object.
     * @param key Object key
     * @param value Integer value
     * @return     This object
     */
    public final JSONObject put(String key, Integer value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a boolean with the specified key into the object.
     * @param key Object key
     * @param value Boolean value
     * @return     This object
     */
    public final JSONObject put(String key, Boolean value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a date with the specified key into the object.
     * @param key Object key
     * @param value Date value
     * @return     This object
     */
    public final JSONObject put(String key, Date value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a JSONObject with the specified key into the object.
     * @param key Object key
     * @param value JSONObject value
     * @return     This object
     */
    public final JSONObject put(String key, JSONObject value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a JSONArray with the specified key into the object.
     * @param key Object key
     * @param value JSONArray value
     * @return     This object
     */
    public final JSONObject put(String key, JSONArray value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Inserts a value with the specified key into the object.
     * Same as put, but avoids the explicit definition
     * of the type of the value to be stored.
     * @param key Object key
     * @param value The value to store
     * @return     This object
     */
    public final JSONObject put(String key, Object value) {
        // Runtime type check for values whose static type is Object. null is accepted.
        if (Document.isValidType(value)) {
            this.map.put(key, value);
        } else {
            throw new DriverException("Unsupported value type: "
                    + value.getClass().getName());
        }
        return this;
    }

    /**
     * Inserts a value with the specified key into the object.
     * @param key Object key
     * @param value InputStream value
     * @return     This object
     */
    public final JSONObject put(String key, InputStream value) {
        this.map.put(key, value);
        return this;
    }

    /**
     * Gets a value with the specified key from the object.
     * @param key Object key
     * @return     The value stored at specified key
     */
    public final Object get(String key) {
        // Returns null both for a missing key and for a key stored with null; use containsField()
        // to tell them apart.
        return this.map.get(key);
    }

    /**
     * Gets a Boolean from the object.
     * @param key Object key
     * @return     Boolean stored at specified key
     */
    public final Boolean getBoolean(String key) {
        return this.convertBoolean(this.map.get(key));
    }

    /**
     * Gets a string from the object.
     * @param key Object key
     * @return     String stored at specified key
     */
    public final String getString(String key) {
        // No conversion: a non-String value throws ClassCastException.
        return (String) this.map.get(key);
    }

    /**
     * Gets a Double from the object.
     * @param key Object key
     * @return     Double stored at specified key
     */
    public final Double getDouble(String key) {
        return this.convertDouble(this.map.get(key));
    }

    /**
     * Gets a Float from the object.
     * @param key Object key
     * @return     Float stored at specified key
     */
    public final Float getFloat(String key) {
        return this.convertFloat(this.map.get(key));
    }

    /**
     * Gets a Long from the object.
     * @param key Object key
     * @return     Long stored at specified key
     */
    public final Long getLong(String key) {
        return this.convertLong(this.map.get(key));
    }

    /**
     * Gets an Integer from the object.
     * @param key Object key
     * @return     Integer stored at specified key
     */
    public final Integer getInteger(String key) {
        return this.convertInteger(this.map.get(key));
    }

    /**
     * Gets a date from the object.
     * @param key Object key
     * @return     Date stored at specified key
     */
    public final Date getDate(String key) {
        return this.convertDate(this.map.get(key));
    }

    /**
     * Gets a JSONOBject from the object.
     * Increases code safety by flagging wrong casts.
     * @param key Object key
     * @return     JSONObject stored at specified key
     */
    public final JSONObject getJSONObject(String key) {
        return (JSONObject) this.map.get(key);
    }

    /**
     * Gets a JSONArray from the object.
     * Increases code safety by flagging wrong casts.
     * @param key Object key
     * @return     JSONArray stored at specified key
     */
    public final JSONArray getJSONArray(String key) {
        return (JSONArray) this.map.get(key);
    }

    /**
     * Gets an input stream from the object.
     * Increases code safety by flagging wrong casts.
     * @param key Object key
     * @return     InputStream stored at specified key
     */
    public final InputStream getInputStream(String key) {
        return (InputStream) this.map.get(key);
    }

    /**
     * Transforms the data stored in the hashmap that is incorporated into
     * an instance of the <code>JSONObject</code> class and returns a map
     * containing exactly the same values.
     * @return A map containing all data stored in the object
     */
    public final Map<String, Object> toMap() {
        // HashMap.clone() is shallow, so nested JSONObject and JSONArray values are shared with
        // this object.
        return (Map<String, Object>) this.map.clone();
    }

    /**
     * Pulls all the values from a map, and inserts them into the object.
     * If the key already exists in the object, the value is overwritten.
     * @param values The map whose values must be inserted
     * @return     This object
     */
    public final JSONObject putAll(Map<String, Object> values) {
        // All values are checked first, so a bad value throws before anything is inserted.
        values.values().stream()
                .forEach(o -> Document.checkType(o));
        Collection.toStream(values)
                .forEachOrdered(e -> this.put((String) e.getKey(), e.getValue()));
        return this;
    }

    /**
     * Merges everything that is present in the
     * passed object into the calling object.
     * (All keys must be unique between
     * the two objects, otherwise an exception is thrown).
     * @param values The object whose values must be merged in
     * @return     This object
     */
    public final JSONObject merge(JSONObject values) {
        // Every key is checked before anything is copied, so a collision leaves this object
        // unchanged. Merging a non-empty object into itself always throws.
        for (String key : values.keySet()) {
            if (this.map.containsKey(key)) {
                throw new DriverException("Unable to merge, "
                        + "key :" + key + " already present");
            }
        }
        this.map.putAll(values.map);
        return this;
    }

    /**
     * Checks if a specified key exists in the object.
     * @param key Object key
     * @return     True if present, false if not present
     */
    public final boolean containsField(String key) {
        return this.map.containsKey(key);
    }

    /**
     * Removes an existing field with the specified key from the object.
     * @param key Object key
     */
    public final void removeField(String key) {
        // Removing a key that is not present does nothing.
        this.map.remove(key);
    }

    /**
     * Removes existing fields with the specified keys from the object.
     * @param keys An array of keys to remove
     */
    public final void removeFields(String[] keys) {
        for (String p : keys) {
            this.map.remove(p);
        }
    }

    /**
     * Replaces the object stored at the specified key.
     * @param key Object key
     * @param o The new value to store
     * @return     This object
     */
    public final JSONObject replaceField(String key, Object o) {
        if (Document.isValidType(o)) {
            // HashMap.replace changes only existing keys; an absent key is left absent and nothing
            // is thrown.
            this.map.replace(key, o);
        } else {
            throw new DriverException("Unsupported value type: "
                    + o.getClass().getName());
        }
        return this;
    }

    /**
     * Checks if an object contains a specific value at any key.
     * @param o The object to check for
     * @return True if the object is present in this object, false otherwise
     */
    public final boolean containsValue(Object o) {
        // Compares with equals(), so nested documents match only the same instance.
        return this.map.containsValue(o);
    }

    /**
     * Gets the set of keys for this object.
     * @return Set of keys for this object
     */
    public final Set<String> keySet() {
        // A live view: removing keys through it removes fields from this object.
        return this.map.keySet();
    }

    /**
     * Gets the set of entries for this object.
     * @return Set of entries for this object
     */
    public final Set<Map.Entry<String, Object>> entrySet() {
        // A live view: Entry.setValue writes into this object without any type check.
        return this.map.entrySet();
    }

    /**
     * Gets the number of elements in this object.
     * @return Size of this object
     */
    public final int size() {
        return this.map.size();
    }
}
