// Stand-in for the Presage SDK's relocated Gson JsonParser (shared_presage.com.google.gson): the served
// com.google.gson.JsonParser parses.
package shared_presage.com.google.gson;

public final class JsonParser {

    public JsonElement parse(String json) {
        return JsonElement.wrap(com.google.gson.JsonParser.parseString(json));
    }
}
