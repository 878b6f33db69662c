/*
 * Codes passed to onListCertificateFailed and onSignFailed; the negative-timeout code is 0 and the
 * others run from 1 to 8.
 */
package com.aldarex.c2sio.signer;

public class AldaRexC2SReaderSigner_StatusCodes {
  public static final int CANNOT_CONFIGURE_SIGNING_DEVICE = 1;
  public static final int CANNOT_RETRIVE_CERTIFICATES = 2;
  public static final int CERTIFICATE_LIST_NULL = 3;
  public static final int CERTIFICATE_LIST_EMPTY = 4;
  public static final int UNKNOWN = 5;
  public static final int SIGNATURE_IS_NULL = 6;
  public static final int CARD_BLOCKED = 7;
  public static final int CANNOT_SIGN_WITH_PKCS1 = 8;
  public static final int TIMEOUT_MS_OUT_OF_RANGE = 0;
}
