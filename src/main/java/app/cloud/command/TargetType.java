/*
 * Targets a cloud request can address. name holds the same text as the constant, and toString and
 * describe print it.
 */
package app.cloud.command;

public enum TargetType {

  FILES("FILES"), PLAYER("PLAYER"), PLAYLISTS("PLAYLISTS"), RECORDER("RECORDER");

  public final String name;

  private TargetType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

}
