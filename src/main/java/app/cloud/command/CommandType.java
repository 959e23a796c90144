/*
 * Commands a cloud request can carry. Each constant's name field holds the same text as the
 * constant, and both toString and CloudRequest.describe print it.
 */
package app.cloud.command;

public enum CommandType {

  COUNT("COUNT"), COUNTFILES("COUNTFILES"), CREATE("CREATE"), ADDFILE("ADDFILE"), ADDFILES("ADDFILES"), DELETE("DELETE"), GET("GET"), LIST("LIST"), LISTFILES("LISTFILES"), NEXT("NEXT"), PAUSE("PAUSE"), PLAY("PLAY"), PREV("PREV"), RESUME("RESUME"), RMFILE("RMFILE"), RMFILES("RMFILES"), SET("SET"), SETFILE("SETFILE"), START("START"), STOP("STOP");

  public final String name;

  private CommandType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
