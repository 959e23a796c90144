/*
 * Three orientation values: AUTO, LANDSCAPE and PORTRAIT.
 */
package app.camera.overlay;

public enum Orientation {AUTO, LANDSCAPE, PORTRAIT}
