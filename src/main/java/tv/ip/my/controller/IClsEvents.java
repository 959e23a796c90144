/*
 * Declares three callbacks to set up, lock and unlock cloud-stream controls.
 */
package tv.ip.my.controller;

public interface IClsEvents {

	public void setupClsControls();
	public void lockClsControls();
	public void unlockClsControls();
}
