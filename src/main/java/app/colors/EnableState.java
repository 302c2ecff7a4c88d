/*
 * Two states, Enabling then Enabled, in that declaration order.
 */
package app.colors;

public enum EnableState {

  Enabling,
  Enabled;

}
