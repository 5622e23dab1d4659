/*
 * Stand-in for Gson's JsonArray (com.google.gson.JsonArray; the code also names it
 * com.google.a.a_2). It wraps a real Gson 2.8.5 array and hands every call on to it.
 */
package com.google.a;

public class JsonArray extends JsonElement {

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray array) {
        super(array);
    }

    private com.google.gson.JsonArray array() {
        return (com.google.gson.JsonArray) element;
    }

    /** size */
    public int a() {
        return array().size();
    }

    /** get(int) */
    public JsonElement a(int index) {
        return wrap(array().get(index));
    }

    /** add(JsonElement) */
    public void a(JsonElement value) {
        array().add(value == null ? null : value.element);
    }
}
