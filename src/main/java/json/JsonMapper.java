/*
 * Wraps one Gson instance. serialize, deserialize and readValue only delegate to toJson and
 * fromJson, so every method uses the same Gson settings.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * Maps objects to JSON text and back, through Gson.
 */
public class JsonMapper {

    final Gson gson;

    public JsonMapper() {
        // The default is a GsonBuilder with no custom adapters or settings.
        this(new GsonBuilder().create());
    }

    public JsonMapper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String serialize(Object value) {
        return toJson(value);
    }

    public <T> T deserialize(String json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T readValue(String json, Class<T> type) {
        return fromJson(json, type);
    }
}
