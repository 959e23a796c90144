/*
 * Result callback for a cloud request: onSuccess receives a T, and onFailure receives a
 * CommandResponse, which covers timeouts as well.
 */
package app.cloud.command;

public interface ResponseCallback<T> {

  public void onSuccess(T object);

  public void onFailure(CommandResponse response);

}
