// Stand-in for the Presage SDK's relocated Gson JsonObject (shared_presage.com.google.gson): a view over the
// served com.google.gson.JsonObject.
package shared_presage.com.google.gson;

public final class JsonObject extends JsonElement {

    private final com.google.gson.JsonObject object;

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
        this.object = object;
    }

    public boolean has(String name) {
        return object.has(name);
    }

    /**
     * A new wrapper each call; Gson returns the stored element.
     */
    public JsonElement get(String name) {
        return wrap(object.get(name));
    }

    public JsonObject getAsJsonObject(String name) {
        return (JsonObject) wrap(object.getAsJsonObject(name));
    }

    public JsonArray getAsJsonArray(String name) {
        return (JsonArray) wrap(object.getAsJsonArray(name));
    }

    public JsonElement remove(String name) {
        return wrap(object.remove(name));
    }

    public void add(String name, JsonElement value) {
        object.add(name, value == null ? null : value.element);
    }
}
