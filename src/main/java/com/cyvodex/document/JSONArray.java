package com.cyvodex.document;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JSON arrays.
 * 
 */
public class JSONArray extends Document {
    /**
     * Package-visible so Document can serialize the list directly. It holds only values that pass
     * isValidType.
     */
    List<Object> list;

    /**
     * An empty array is initialized.
     * To create one that has been populated, use {@link #JSONArray(List)}.
     */
    public JSONArray() {
        this.list = new ArrayList<>();
    }

    /**
     * Creates a new array using a list of values.
     * <code>
     *     JSONArray newArray = new JSONArray(new ArrayList<>());
     * </code>
     * @param list pre-populated List of values
     */
    public JSONArray(List<Object> list) {
        // Every element is checked before any is copied, so a bad element leaves the array empty.
        // Later changes to the caller's list do not affect it.
        this.list = new ArrayList<>();
        Collection.toStream(list).forEach(o -> Document.checkType(o));
        this.list.addAll(list);
    }

    /**
     * Appends the value to this array.
     * @param value String value
     * @return     This array
     */
    public final JSONArray add(String value) {
        // The typed add overloads skip the runtime check because their parameter type is already
        // allowed.
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Double value
     * @return     This array
     */
    public final JSONArray add(Double value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Float value
     * @return     This array
     */
    public final JSONArray add(Float value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Long value
     * @return     This array
     */
    public final JSONArray add(Long value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Integer value
     * @return     This array
     */
    public final JSONArray add(Integer value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Boolean value
     * @return     This array
     */
    public final JSONArray add(Boolean value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value Date value
     * @return     This array
     */
    public final JSONArray add(Date value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value JSONObject value
     * @return     This array
     */
    public final JSONArray add(JSONObject value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value The value to append
     * @return     This array
     */
    public final JSONArray add(Object value) {
        // Used when the static type is Object. null is accepted and stored as a JSON null.
        if (Document.isValidType(value)) {
            this.list.add(value);
        } else {
            throw new DriverException("Unsupported type: "
                    + value.getClass().getName());
        }
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value JSONArray value
     * @return     This array
     */
    public final JSONArray add(JSONArray value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the value to this array.
     * @param value InputStream value
     * @return     This array
     */
    public final JSONArray add(InputStream value) {
        this.list.add(value);
        return this;
    }

    /**
     * Appends the values to this array.
     * @param values List of Document objects to be added to the array
     * @return     This array
     */
    public final JSONArray addAll(List values) {
        values.stream().forEach(o -> Document.checkType(o));
        // All values are checked first, so a bad value throws before anything is appended.
        Collection.toStream(values).forEachOrdered(e -> this.add(e));
        return this;
    }

    /**
     * Gets a value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index
     */
    public final Object get(int index) {
        return this.list.get(index);
    }

    /**
     * Gets a boolean value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Boolean
     */
    public final Boolean getBoolean(int index) {
        // Integer 0 and Long 0 give false, and other numbers give true.
        return this.convertBoolean(this.list.get(index));
    }

    /**
     * Gets a string value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as String
     */
    public final String getString(int index) {
        // No conversion: a non-String element throws ClassCastException, and a null element
        // returns null.
        return (String) this.list.get(index);
    }

    /**
     * Gets a double value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Double
     */
    public final Double getDouble(int index) {
        return this.convertDouble(this.list.get(index));
    }

    /**
     * Gets a float value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Float
     */
    public final Float getFloat(int index) {
        return this.convertFloat(this.list.get(index));
    }

    /**
     * Gets a long value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Long
     */
    public final Long getLong(int index) {
        return this.convertLong(this.list.get(index));
    }

    /**
     * Gets an integer value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Integer
     */
    public final Integer getInteger(int index) {
        return this.convertInteger(this.list.get(index));
    }

    /**
     * Gets a date value from this array.
     * @param index The index of the element to get
     * @return     The element at the specified index as Date
     */
    public final Date getDate(int index) {
        return this.convertDate(this.list.get(index));
    }

    /**
     * Gets a JSONArray value from this array.
     * Increases code safety by flagging wrong casts.
     * @param index The index of the element to get
     * @return     The element at the specified index as JSONArray
     */
    public final JSONArray getJSONArray(int index) {
        return (JSONArray) this.list.get(index);
    }

    /**
     * Gets a JSONObject value from this array.
     * Increases code safety by flagging wrong casts.
     * @param index The index of the element to get
     * @return     The element at the specified index as JSONObject
     */
    public final JSONObject getJSONObject(int index) {
        return (JSONObject) this.list.get(index);
    }

    /**
     * Gets a input stream value from this array.
     * Increases code safety by flagging wrong casts.
     * @param index The index of the element to get
     * @return     The element at the specified index as InputStream
     */
    public final InputStream getInputStream(int index) {
        return (InputStream) this.list.get(index);
    }

    /**
     * Returns the equivalent of the current JSONArray,
     * using the list as internal representation.
     * @return     The current JSONArray as a List
     */
    public final List toList() {
        // Returns the live internal list: changes made through it change this array and skip the
        // type checks.
        return this.list;
    }

    /**
     * Removes the element at the specified index.
     * @param index The index of the element to remove
     */
    public final void remove(int index) {
        // Passing a boxed Integer selects remove(Object) and removes by value instead of by index.
        this.list.remove(index);
    }

    /**
     * Removes the first occurrence of the specified element.
     * @param o The object to be removed from this array
     */
    public final void remove(Object o) {
        this.list.remove(o);
    }

    /**
     * Replaces the object stored at the specified index.
     * @param index The index of the field to replace
     * @param o     The replacement object
     * @return     This array
     */
    public final JSONArray replaceField(int index, Object o) {
        if (Document.isValidType(o)) {
            // Replaces only an existing index and never appends; an index out of range throws
            // IndexOutOfBoundsException.
            this.list.set(index, o);
        } else {
            throw new DriverException("Unsupported value type: "
                    + o.getClass().getName());
        }
        return this;
    }

    /**
     * Checks if an array contains a specific value at any position.
     * @param o The object to check for
     * @return True if the object is present in this array, false otherwise
     */
    public final boolean contains(Object o) {
        // Compares with equals(). Nested documents do not override it, so they match only the same
        // instance.
        return this.list.contains(o);
    }

    /**
     * Gets the size of this array.
     * @return Size of this array
     */
    public final int size() {
        return this.list.size();
    }
}
