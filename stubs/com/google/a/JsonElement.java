/*
 * Stand-in for Gson's JsonElement (com.google.gson.JsonElement) under the member names the app
 * calls. It wraps the real Gson 2.8.5 element and hands every call on to it.
 */
package com.google.a;

public class JsonElement {

    final com.google.gson.JsonElement element;

    JsonElement(com.google.gson.JsonElement element) {
        this.element = element;
    }

    /** Wraps a Gson element in the stand-in of its kind; null stays null. */
    static JsonElement wrap(com.google.gson.JsonElement element) {
        if (element == null) return null;
        if (element.isJsonObject()) return new JsonObject(element.getAsJsonObject());
        if (element.isJsonArray()) return new JsonArray(element.getAsJsonArray());
        return new JsonElement(element);
    }

    /** getAsString */
    public String c() {
        return element.getAsString();
    }

    /** getAsLong */
    public long d() {
        return element.getAsLong();
    }

    /** getAsInt */
    public int e() {
        return element.getAsInt();
    }

    /** getAsBoolean */
    public boolean f() {
        return element.getAsBoolean();
    }

    /** getAsJsonObject */
    public JsonObject k() {
        return new JsonObject(element.getAsJsonObject());
    }

    /** getAsJsonArray */
    public JsonArray l() {
        return new JsonArray(element.getAsJsonArray());
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
