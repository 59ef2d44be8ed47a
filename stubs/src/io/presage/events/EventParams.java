// Stand-in for the Presage SDK's EventParams (io.presage.events): an event's fields.
package io.presage.events;

import java.util.HashMap;

public final class EventParams extends HashMap<String, String> {
}
