/*
 * Stateless singleton reached only through INSTANCE, since its constructor is private.
 */
package app.json;

import java.util.Map;

import org.json.JSONObject;

/**
 * 将 Map 转换为 JSON 字符串。
 */
public final class JsonConverter {

    private JsonConverter() {
    }

    public String toJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    public static final JsonConverter INSTANCE = new JsonConverter();
}
