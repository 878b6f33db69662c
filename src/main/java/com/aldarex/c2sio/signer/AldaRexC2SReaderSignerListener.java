/*
 * Callbacks for certificate listing and signing: a failure with a status code, a timeout, or
 * success with the certificates or the Base64 signature.
 */
package com.aldarex.c2sio.signer;

import com.quarivik.aldarex.certs.ArkX509Certificate;

import java.util.List;

public interface AldaRexC2SReaderSignerListener {
  public void onListCertificateFailed(int statusCode);
  public void onListCertificateTimeout();
  public void onCertificateReadSuccessfully(List<ArkX509Certificate> certificates);
  public void onSignFailed(int statusCode);
  public void onSignTimeout();
  public void onSignSuccessfully(String base64SignedData);
}
