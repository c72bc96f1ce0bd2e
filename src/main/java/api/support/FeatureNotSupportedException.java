/*
 * Unchecked exception for a Play services Feature that is unavailable; its message is built each
 * time it is read.
 */
package api.support;

import com.google.android.gms.common.Feature;

/**
 * Exception thrown for an unsupported {@link Feature}.
 */
public final class FeatureNotSupportedException extends UnsupportedOperationException {

    private final Feature feature;

    public FeatureNotSupportedException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        // String.valueOf turns a null feature into the text "null" instead of failing.
        return "Missing ".concat(String.valueOf(this.feature));
    }
}
