/*
 * Stand-in for Gson's JsonObject (com.google.gson.JsonObject; the code also names it
 * com.google.a.e). It wraps a real Gson 2.8.5 object and hands every call on to it.
 */
package com.google.a;

public class JsonObject extends JsonElement {

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
    }

    private com.google.gson.JsonObject object() {
        return (com.google.gson.JsonObject) element;
    }

    /** addProperty(String, String) */
    public void a(String key, String value) {
        object().addProperty(key, value);
    }

    /** addProperty(String, Number) */
    public void a(String key, Number value) {
        object().addProperty(key, value);
    }

    /** addProperty(String, Boolean) */
    public void a(String key, Boolean value) {
        object().addProperty(key, value);
    }

    /** add(String, JsonElement) */
    public void a(String key, JsonElement value) {
        object().add(key, value == null ? null : value.element);
    }

    /** remove */
    public JsonElement a(String key) {
        return wrap(object().remove(key));
    }

    /** has */
    public boolean b(String key) {
        return object().has(key);
    }

    /** get */
    public JsonElement c(String key) {
        return wrap(object().get(key));
    }

    /** getAsJsonArray(String) */
    public JsonArray d(String key) {
        com.google.gson.JsonArray array = object().getAsJsonArray(key);
        return array == null ? null : new JsonArray(array);
    }
}
