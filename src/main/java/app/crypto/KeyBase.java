/*
 * Package-private empty base shared by the key classes in this package.
 */
package app.crypto;

abstract class KeyBase {

}
