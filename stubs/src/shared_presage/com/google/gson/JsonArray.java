// Stand-in for the Presage SDK's relocated Gson JsonArray (shared_presage.com.google.gson): a view over the
// served com.google.gson.JsonArray.
package shared_presage.com.google.gson;

import java.util.Iterator;

public final class JsonArray extends JsonElement implements Iterable<JsonElement> {

    private final com.google.gson.JsonArray array;

    JsonArray(com.google.gson.JsonArray array) {
        super(array);
        this.array = array;
    }

    @Override
    public Iterator<JsonElement> iterator() {
        // Its remove() throws; Gson's JsonArray iterator removes the element.
        final Iterator<com.google.gson.JsonElement> it = array.iterator();
        return new Iterator<JsonElement>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public JsonElement next() {
                return wrap(it.next());
            }
        };
    }
}
