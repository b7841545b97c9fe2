package com.zaltator.messages;

import com.google.gson.JsonObject;

/**
 * The backend's configuration answer: {"dictionary": {...}}.
 */
public class GetConfigResponse
{
    private JsonObject dictionary;

    /**
     * The dictionary as JSON text ("null" when the answer held none).
     */
    public String getDictionary()
    {
        return String.valueOf(dictionary);
    }
}
