package com.lanvotec.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The MIME data parser for JSON bodies: a JSONObject, or null for a body that is not one.
 */
public class KTNetJSONParser
{
    private static final KTNetJSONParser instance = new KTNetJSONParser();

    public static KTNetJSONParser getInstance() {
        return instance;
    }

    public Object parse(KTNetResponse response) {
        try {
            return new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
