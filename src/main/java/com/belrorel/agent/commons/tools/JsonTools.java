/*
 * Wraps one Jackson ObjectMapper, configured once in the static block, behind a singleton reached
 * through get(). The mapper tolerates beans with no properties, unknown JSON properties and
 * unresolvable subtypes. Every method shares it, including the deep clone, which is a JSON round
 * trip.
 */
package com.belrorel.agent.commons.tools;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonTools {
    static Logger log = LoggerFactory.getLogger(Holder.class);
    /**
     * Shared process-wide; changing its configuration through getMapper affects every conversion
     * made through this class.
     */
    static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.configure((DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES), false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
    }

    /**
     * Copies by serializing and then deserializing into the runtime class, so only what Jackson
     * writes and reads survives, and that class must be constructible by Jackson.
     */
    public Object clone(Object obj) throws IOException {
        String json = ObjToString(obj);
        return StrToObj(json, obj.getClass());
    }

    private JsonTools() {
    }

    public static JsonTools get() {
        return Holder.INSTANCE;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public String ObjToString(Object obj) throws JsonGenerationException, JsonMappingException, IOException {
        return mapper.writeValueAsString(obj);
    }

    public <T> T StrToObj(String json, Class<T> type)
            throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(json, type);
    }

    public <T> T convertToObj(Object obj, Class<T> type) {
        // Converts in memory without producing a JSON string, for example a Map into a bean.
        return mapper.convertValue(obj, type);
    }

    public String toPrityJson(String json) throws IOException {
        try {
            // Parsing into a Map means only JSON objects are pretty-printed; arrays, scalars and
            // malformed text fail here.
            Object jsonObj = get().StrToObj(json, Map.class);
            json = get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObj);
        } catch (Exception e) {
        }
        // On any failure the input is returned unchanged instead of raising an exception.
        return json;
    }

    public String toPrityJson(Object jsonObj) throws JsonProcessingException {
        return get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObj);
    }

    public static class Holder {
        /**
         * Created by JVM class initialization when get() first touches Holder.
         */
        static final JsonTools INSTANCE = new JsonTools();
    }
}
