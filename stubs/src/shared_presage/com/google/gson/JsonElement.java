// Stand-in for the Presage SDK's relocated Gson JsonElement (shared_presage.com.google.gson): a view over the
// served com.google.gson tree, which does all the work.
package shared_presage.com.google.gson;

public class JsonElement {

    final com.google.gson.JsonElement element;

    JsonElement(com.google.gson.JsonElement element) {
        this.element = element;
    }

    /**
     * Unlike Gson, primitives and nulls stay plain JsonElement, not JsonPrimitive/JsonNull.
     */
    static JsonElement wrap(com.google.gson.JsonElement e) {
        if (e == null) {
            return null;
        }
        if (e.isJsonObject()) {
            return new JsonObject(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            return new JsonArray(e.getAsJsonArray());
        }
        return new JsonElement(e);
    }

    public JsonObject getAsJsonObject() {
        return new JsonObject(element.getAsJsonObject());
    }

    public String getAsString() {
        return element.getAsString();
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
