package org.bellalia.common.tools.android;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tools package's JSON entry point; it shares the agent JsonTools' mapper.
 */
public class JsonTools {
    static Logger log = LoggerFactory.getLogger(JsonTools.class);
    // the agent's mapper, with its settings
    static ObjectMapper mapper = com.belrorel.agent.commons.tools.JsonTools.get().getMapper();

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

    public <T> T StrToObj(String json, Class<T> type) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(json, type);
    }

    public <T> T convertToObj(Object obj, Class<T> type) {
        return mapper.convertValue(obj, type);
    }

    public String toPrityJson(Object jsonObj) throws JsonProcessingException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObj);
    }

    public static class Holder {
        static final JsonTools INSTANCE = new JsonTools();
    }
}
