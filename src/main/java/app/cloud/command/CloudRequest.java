/*
 * A command sent to the cloud service. Target, command and id identify it, timestamp lets the
 * timeout task age it, and handler receives its response, error or timeout. describe renders it as
 * one space-separated line for logging, and putParam fills the optional params map that describe
 * appends.
 */
package app.cloud.command;

import java.util.HashMap;
import java.util.Map;

public class CloudRequest {
  public long id;
  public TargetType target;
  public CommandType command;
  public String argument;
  public String state;
  public Map<String, Object> params;
  public long timestamp;
  public ResponseHandler handler;
  public String extra;

  public CloudRequest() {
    argument = "";
    state = "active";
    extra = "";
  }

  /**
   * Needs a non-null target and command. Example: PLAYER PLAY with id 7, argument x and the
   * default state gives PLAYER PLAY 7 x active, and a param n=1 adds :n=1 at the end. String
   * values are quoted and others use toString, so they must be non-null; keys come in HashMap
   * order.
   */
  public String describe() {
    String desc = "";
    desc = desc.concat(target.name).concat(" ").concat(command.name).concat(" ").concat(String.valueOf(id)).concat(" ").concat(argument).concat(" ");
    switch (target) {
      case FILES:
        switch (command) {
          case DELETE:
          case SET:
            desc = desc.concat(extra).concat(" ");
            break;
        }
        break;
      case PLAYER:
        if (command == CommandType.PLAY) {
          desc = desc.concat(state).concat(" ");
        }
        break;
      case PLAYLISTS:
        switch (command) {
          case ADDFILE:
          case ADDFILES:
          case DELETE:
          case GET:
          case LISTFILES:
          case SETFILE:
          case RMFILE:
          case RMFILES:
            desc = desc.concat(state).concat(" ");
            break;
        }
        break;
    }
    if (params != null) {
      desc = desc.concat(":");
      String params_desc = "";
      if (params != null) {
        for (String key : params.keySet()) {
          Object value = params.get(key);
          params_desc = params_desc.concat(key).concat("=");
          if (value instanceof String) {
            params_desc = params_desc.concat("\"").concat((String) value).concat("\"");
          } else {
            params_desc = params_desc.concat(value.toString());
          }
          params_desc = params_desc.concat(" ");
        }
      }
      desc = desc.concat(params_desc);
    }
    return desc;
  }

  /**
   * Creates the map on first use, so describe prints no colon until a param has been added; a
   * repeated key replaces its value.
   */
  public void putParam(String key, Object value) {
    if (params == null)
      params = new HashMap<String, Object>();
    params.put(key, value);
  }

}
