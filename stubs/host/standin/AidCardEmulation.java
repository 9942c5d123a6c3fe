/*
 * Stand-in for host behaviour Robolectric lacks: CardEmulation keeps the AIDs
 * an app registers for its HCE service at run time (registerAidsForService, getAidsForService,
 * removeAidsForService), as a device does. Installed for every run and test through
 * src/test/resources/robolectric.properties (shadows=...).
 */
package standin;

import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCardEmulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(CardEmulation.class)
public class AidCardEmulation extends ShadowCardEmulation {

    /** service and category -> its registered AIDs */
    private static final Map<String, List<String>> AIDS = new HashMap<>();

    /** The AIDs registered for a service in a category, or null. */
    public static synchronized List<String> aidsOf(ComponentName service, String category) {
        List<String> aids = AIDS.get(service.flattenToString() + "|" + category);
        return aids == null ? null : new ArrayList<>(aids);
    }

    @Implementation
    protected List<String> getAidsForService(ComponentName service, String category) {
        return aidsOf(service, category);
    }

    @Implementation
    protected boolean registerAidsForService(ComponentName service, String category, List<String> aids) {
        synchronized (AidCardEmulation.class) {
            for (String aid : aids) {
                // Unlike Android, which also accepts an AID ending in '*' (prefix) or '#'
                // (subset), this stub refuses such AIDs and registers nothing.
                if (aid == null || !aid.matches("([0-9A-Fa-f]{2}){5,16}")) {
                    return false;
                }
            }
            AIDS.put(service.flattenToString() + "|" + category, new ArrayList<>(aids));
            return true;
        }
    }

    @Implementation
    protected boolean removeAidsForService(ComponentName service, String category) {
        synchronized (AidCardEmulation.class) {
            return AIDS.remove(service.flattenToString() + "|" + category) != null;
        }
    }

    @Resetter
    public static synchronized void clear() {
        AIDS.clear();
        ShadowCardEmulation.reset();
    }
}
