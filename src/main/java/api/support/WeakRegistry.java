package api.support;

import internal.BaseConnectionListener;
import internal.BaseFailureListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class WeakRegistry {

    /**
     * Members are held weakly, so each vanishes once nothing else references it.
     */
    private static final Set registry = Collections.newSetFromMap(new WeakHashMap<>());
    public interface ConnectionListener extends BaseConnectionListener {
    }
    public interface FailureListener extends BaseFailureListener {
    }
}
