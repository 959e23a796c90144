package app.model;

// Addresses of a server set: IRM host and port, MAS (api) server and static content server
public class HostAddress {
    public String host;
    public int port;
    public String masServer;
    public String contentServer;

    public HostAddress(String host, int port, String masServer, String contentServer) {
        this.host = host;
        this.port = port;
        this.masServer = masServer;
        this.contentServer = contentServer;
    }

    /**
     * Copy constructor. The copy's fields can be changed without touching the original.
     */
    public HostAddress(HostAddress address) {
        this.host = address.host;
        this.port = address.port;
        this.masServer = address.masServer;
        this.contentServer = address.contentServer;
    }
}
