/*
 * Holds only a template index, which is zero by default.
 */
package app.cloud.command;

public class StreamConfig {

  public int index;
  
  public StreamConfig() {
    index = 0;
  }

  /**
   * Only the index is kept; the name, value and dirty flag are ignored.
   */
  public StreamConfig(String paramName, String paramValue, int paramTemplateIndex, boolean paramDirty) {
    index = paramTemplateIndex;
  }
  
}
