// Stand-in for the Presage SDK's AdResult (io.presage.utils.response): a response's status and fields.
package io.presage.utils.response;

import java.util.Map;

public final class AdResult {

    public final String status;

    public final Map<String, String> fields;

    private AdResult(String status, Map<String, String> fields) {
        this.status = status;
        this.fields = fields;
    }

    public static AdResult create(String status, Map<String, String> fields) {
        return new AdResult(status, fields);
    }
}
