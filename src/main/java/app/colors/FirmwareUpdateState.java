/*
 * The states a firmware update can be in, from up to date through error.
 */
package app.colors;

public enum FirmwareUpdateState
{ UpToDate, UpdateAvailable, Downloading, Installing, Error;}
