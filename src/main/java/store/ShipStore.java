package store;

import com.zallalix.boatwatch.ShipAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * Ships received on the device, keyed by shipKey, merged into every batch from the server.
 * Callers hold lock while they walk or change the map.
 */
public class ShipStore {
    public final Object lock = new Object();
    private final Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();

    public Map<String, ShipAnnotation> getShips() {
        return ships;
    }

    /** The stored ships whose name, MMSI or "BB" id contains the text, ignoring case. */
    public Map<String, ShipAnnotation> findByText(String text) {
        String wanted = text.trim().toLowerCase();
        Map<String, ShipAnnotation> found = new HashMap<String, ShipAnnotation>();
        synchronized (lock) {
            for (ShipAnnotation ship : ships.values()) {
                if (matches(ship.shipName, wanted) || matches(ship.mmsi, wanted)
                        || (ship.bbsiId != null && matches("bb" + ship.bbsiId, wanted))) {
                    found.put(ship.shipKey, ship);
                }
            }
        }
        return found;
    }

    private static boolean matches(String field, String wanted) {
        return field != null && field.toLowerCase().contains(wanted);
    }
}
