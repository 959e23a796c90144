/*
 * Failure response for a request that expired, with timedOut true and the reason timeout.
 */
package app.cloud.command;

public class TimeoutResponse extends CommandResponse {

  public TimeoutResponse() {
    super();
    this.timedOut = true;
    this.reason = "timeout";
  }

}
