package utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * A JSON object as a map: a primitive member is put as its string, any other member (array,
     * object) as its Gson element.
     */
    public static HashMap convertirJsonToHashMap(String json) {
        HashMap mapa = new HashMap();
        // Throws unless json is an object. Primitives become strings: {"id":3} gives "3".
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement valor = entry.getValue();
            mapa.put(entry.getKey(), valor.isJsonPrimitive() ? valor.getAsString() : valor);
        }
        return mapa;
    }
}
