package api.support;

import com.google.android.gms.common.api.Status;

/**
 * Exception carrying a {@link Status}; its message is built from the status code and message.
 */
public class StatusException extends Exception {
    protected final Status status;

    public StatusException(Status status) {
        // A null status fails here with NullPointerException, because buildMessage reads its code
        // before the field is set.
        super(buildMessage(status));
        this.status = status;
    }

    /**
     * Static because it runs inside the super() call; code 7 with no message gives "7: ".
     */
    private static String buildMessage(Status status) {
        // this will get the status code
        int statusCode = status.getStatusCode();

        // a missing status message is shown as empty text
        String strStatusMsg;
        if (status.getStatusMessage() != null)
            strStatusMsg = status.getStatusMessage();
        else
            strStatusMsg = "";

        // creating the error message
        // <status code>: <status message>
        return statusCode + ": " + strStatusMsg;
    }

    public Status getStatus() {
        return status;
    }
}
