/*
 * Plain mutable holder for one file-transfer session; the constructor sets addressFamily to 2 and
 * localAddress to an empty string.
 */
package tv.ip.irm.filetransfer;

import java.io.File;

public class SessionData {
   public int    port;
   public String protocol;
   public String remoteAddress;
   public long   fileSize;
   public long   mediaId;
   public int    addressFamily;
   public String localAddress;
   public int    packetSize;

   public File file;

   public SessionData () {
      this.addressFamily = 2;
      this.localAddress = "";
   }
}
