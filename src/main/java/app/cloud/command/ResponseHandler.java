/*
 * Receives the outcome of one request: a raw string response, an error response or a timeout, and
 * a subclass must handle all three.
 */
package app.cloud.command;

public abstract class ResponseHandler<T> {

  public abstract void handleResponse(CloudRequest req, String response);

  public abstract void handleError(CloudRequest req, CommandResponse response);

  public abstract void handleTimeout();

}
