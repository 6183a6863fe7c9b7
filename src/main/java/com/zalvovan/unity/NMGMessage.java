package com.zalvovan.unity;

import org.json.JSONException;
import org.json.JSONObject;

/** An answer for a Unity handler: the handler's number and the values put under their keys. */
public class NMGMessage {
    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum) {
        // handlerNum goes in first, so every message names the handler it answers.
        put("handlerNum", handlerNum);
    }

    public void put(String key, Object value) {
        try {
            // An existing key is replaced. A value JSON rejects is printed and left out, and the
            // message is still sent without it.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
