/*
 * Stand-in for Gson's JsonParser (com.google.gson.JsonParser): hands parsing on to Gson 2.8.5.
 */
package com.google.a;

public class g {

    /** parse(String) */
    public JsonElement a(String json) {
        return JsonElement.wrap(new com.google.gson.JsonParser().parse(json));
    }
}
