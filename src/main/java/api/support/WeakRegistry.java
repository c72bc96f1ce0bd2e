/*
 * Abstract holder of a static weakly keyed set, plus two marker interfaces over Play services
 * connection and failure callbacks.
 */
package api.support;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class WeakRegistry {

    /**
     * Being backed by WeakHashMap, entries drop out once nothing else strongly references them.
     */
    private static final Set registry = Collections.newSetFromMap(new WeakHashMap<>());
    public interface ConnectionListener extends ConnectionCallbacks {
    }
    public interface FailureListener extends OnConnectionFailedListener {
    }
}
