package com.pelvador.ops;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watermark VHOPS puts on each document and board view it builds.
 */
public class WatermarkOption {
    public String text;
    public String color;
    public int size;

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("text", text);
            object.put("color", color);
            object.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
