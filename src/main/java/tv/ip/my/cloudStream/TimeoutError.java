/*
 * A CloudStreamError preset as failed, with "timeout" as both its short and its detailed message.
 */
package tv.ip.my.cloudStream;

public class TimeoutError extends CloudStreamError {
    public TimeoutError() {
        super();
        this.setHasError(true);
        this.setMessage("timeout");
        this.setDetailedMessage("timeout");
    }
}
