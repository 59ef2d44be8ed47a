// Stand-in for the Presage SDK's Parameter (io.presage.model): one value of an ad format's parameters.
package io.presage.model;

import com.google.gson.JsonElement;

public final class Parameter {

    private final JsonElement value;

    public Parameter(JsonElement value) {
        this.value = value;
    }

    public boolean getAsBoolean() {
        return value.getAsBoolean();
    }
}
