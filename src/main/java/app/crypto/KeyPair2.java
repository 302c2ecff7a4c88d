/*
 * Mutable holder that pairs a private Key with a PublicKey2; both stay null until their setters
 * run.
 */
package app.crypto;

public final class KeyPair2 {

  private Key privateKey;
  private PublicKey2 publicKey;

  public final Key getPrivateKey() {
    return privateKey;
  }

  public final PublicKey2 getPublicKey() {
    return publicKey;
  }

  public final void setPrivateKey(Key privateKey) {
    this.privateKey = privateKey;
  }

  public final void setPublicKey(PublicKey2 publicKey) {
    this.publicKey = publicKey;
  }
}
