/*
 * Exception type for VMware calls; when it is built from another exception, its message is turned
 * into short user-facing text.
 */
package net.garnelia.vmware;

public class VMwareException extends Exception {
    public VMwareException(Exception cause) {
        super(getFormatedMessage(cause));
    }

    public VMwareException(String message) {
        super(message);
    }

    /**
     * A null cause gives a generic text, and a null or empty message falls back to toString(). For
     * example, a message containing "timed out" becomes the timeout text.
     */
    public static String getFormatedMessage(Exception cause) {
        if (cause == null)
            return "VMware Error";
        if (cause.getMessage() == null)
            return cause.toString();
        else if (cause.getMessage().length() > 0) {
            if (cause.getMessage().contains("refused"))
                return "The VMware server refused the connection, please try again.";
            else if (cause.getMessage().contains("timed out"))
                return "The connection to the VMware server timed out, please try again later.";
            return cause.getMessage();
        }
        return cause.toString();
    }
}
