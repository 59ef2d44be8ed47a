// Stand-in for the Presage SDK's relocated Gson (shared_presage.com.google.gson.Gson): hands on to the served
// com.google.gson.Gson.
package shared_presage.com.google.gson;

public final class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public JsonElement toJsonTree(Object src) {
        return JsonElement.wrap(gson.toJsonTree(src));
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json == null ? null : json.element, classOfT);
    }
}
