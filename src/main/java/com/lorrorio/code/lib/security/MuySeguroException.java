/*
 * Checked exception holding only a message. MuySeguroKeyPair throws it when a private key is null
 * or the public key does not match it.
 */
package com.lorrorio.code.lib.security;

/**
 * Exception de consistencia para todos aquellos que estan tratando de
 * utilizar mal la informacion criptografica de un MuySeguro
 *
 */
public class MuySeguroException extends Exception {

  private static final long serialVersionUID = -4916309026536507782L;

  public MuySeguroException(String message) {
    super(message);
  }

}
