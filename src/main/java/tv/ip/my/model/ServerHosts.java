/*
 * Groups three host strings, labelled irm, mas and content, into one mutable holder that can be
 * copied field by field.
 */
package tv.ip.my.model;

public class ServerHosts {

	private String irmHost;
	private String masHost;
	private String contentHost;

	public ServerHosts(String irmHost, String masHost, String contentHost) {
		this.irmHost = irmHost;
		this.masHost = masHost;
		this.contentHost = contentHost;
	}

	/**
	 * Copies each host string from hosts, so later setters on either object leave the other
	 * unchanged; a null hosts argument throws NullPointerException.
	 */
	public ServerHosts(ServerHosts hosts) {

		this.irmHost = hosts.getIrmHost();
		this.masHost = hosts.getMasHost();
		this.contentHost = hosts.getContentHost();

	}

	public String getIrmHost() {
		return irmHost;
	}

	public void setIrmHost(String irmHost) {
		this.irmHost = irmHost;
	}

	public String getMasHost() {
		return masHost;
	}

	public void setMasHost(String masHost) {
		this.masHost = masHost;
	}

	public String getContentHost() {
		return contentHost;
	}

	public void setContentHost(String contentHost) {
		this.contentHost = contentHost;
	}

}
