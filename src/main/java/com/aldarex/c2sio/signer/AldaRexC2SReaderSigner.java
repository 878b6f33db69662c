/*
 * Lists a reader's certificates, or signs data with a chosen certificate, over a Bluetooth
 * connection held in a SignManager. listCertificate and startSign store the request, set one of
 * two flags and initialize the connection. This object is the connection's listener, so
 * onInitialized connects to the reader's address and onConnected wraps the link in a BleCardReader
 * and an AndroidSigningDevice. onConnected then runs the listing or the signing on a new thread,
 * chosen by the flag that is set. The worker threads and onError end a request by clearing its
 * fields, releasing the connection and calling the listener.
 */
package com.aldarex.c2sio.signer;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.quarivik.aldarex.android.context.AndroidSigningContext;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException;
import com.quarivik.aldarex.exceptions.CardReaderIsLockedException;
import com.aldarex.c2sio.ConnectionListener;
import com.aldarex.c2sio.structs.C2SReader;

import java.util.List;

public class AldaRexC2SReaderSigner implements ConnectionListener {

  private Context context;
  /**
   * Created in the constructor with this object as its listener, so its initialize and connect
   * steps call back into onInitialized, onConnected and onError.
   */
  public SignManager connection;
  /**
   * Replaced on each onConnected and used by the worker threads to list certificates or sign.
   */
  private AndroidSigningDevice signingDevice;
  /**
   * Target of the pending request. Its address is used to connect, and it is set to null when a
   * request ends.
   */
  public C2SReader reader;
  public AldaRexC2SReaderSignerListener listener;

  /**
   * Base64 text, decoded to bytes just before signing.
   */
  private String dataToSign;
  private ArkX509Certificate certificate;
  private String pin;

  private String TAG = "ArkSignerC2SReaderSigner";

  /**
   * A negative value fails a request when it starts; the value is also passed on to the
   * connection.
   */
  private int timeoutDurationMs = 0;

  public Handler listTimeoutHandler;
  public Thread listThread;
  public Handler signTimeoutHandler;
  public Thread signThread;

  /**
   * A new request sets one flag and clears the other. onConnected acts only when exactly one is
   * set, and each end path clears them.
   */
  private boolean listCertificateRequested = false;
  private boolean signRequested = false;

  /**
   * Ends a listing that is still running: it interrupts listThread, clears the request, releases
   * the connection and reports onListCertificateTimeout. If listThread is unset or has finished,
   * it does nothing.
   */
  public Runnable listTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (AldaRexC2SReaderSigner.this.listThread != null && AldaRexC2SReaderSigner.this.listThread.isAlive()) {
        AldaRexC2SReaderSigner.this.listThread.interrupt();

        AldaRexC2SReaderSigner.this.listCertificateRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onListCertificateTimeout();
      }
    }
  };

  /**
   * Does the same as listTimeoutRunnable for signThread and ends with onSignTimeout.
   */
  public Runnable signTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (AldaRexC2SReaderSigner.this.signThread != null && AldaRexC2SReaderSigner.this.signThread.isAlive()) {
        AldaRexC2SReaderSigner.this.signThread.interrupt();

        AldaRexC2SReaderSigner.this.signRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onSignTimeout();
      }
    }
  };

  public AldaRexC2SReaderSigner(Context context){
    this.context = context;
    this.connection = new SignManager();
    this.connection.setListener(this);
  }

  /**
   * PRIVATE SECTION
   */
  private void startListingCertificates() {
    // Runs off the calling thread, so every listener callback in this block comes from that worker
    // thread.
    Runnable run = () -> {
      try {
        List<ArkX509Certificate> certificates = null;

        try {
          // The outcomes map to codes: an exception here gives CANNOT_RETRIVE_CERTIFICATES, a null
          // list gives CERTIFICATE_LIST_NULL, an empty list gives CERTIFICATE_LIST_EMPTY, and any
          // other exception gives UNKNOWN.
          certificates = signingDevice.listCertificates();
        }
        catch (Exception ignore) {
          AldaRexC2SReaderSigner.this.reader = null;
          AldaRexC2SReaderSigner.this.listCertificateRequested = false;
          AldaRexC2SReaderSigner.this.connection.disconnect();
          AldaRexC2SReaderSigner.this.connection.uninitialize();

          if(AldaRexC2SReaderSigner.this.listener != null)
            AldaRexC2SReaderSigner.this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_RETRIVE_CERTIFICATES);

          return;
        }

        if (certificates == null) {
          AldaRexC2SReaderSigner.this.connection.disconnect();
          AldaRexC2SReaderSigner.this.connection.uninitialize();
          AldaRexC2SReaderSigner.this.listCertificateRequested = false;
          AldaRexC2SReaderSigner.this.reader = null;

          if(AldaRexC2SReaderSigner.this.listener != null)
            AldaRexC2SReaderSigner.this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.CERTIFICATE_LIST_NULL);

          return;
        }
        else if (certificates.size() == 0) {
          AldaRexC2SReaderSigner.this.connection.disconnect();
          AldaRexC2SReaderSigner.this.connection.uninitialize();
          AldaRexC2SReaderSigner.this.listCertificateRequested = false;
          AldaRexC2SReaderSigner.this.reader = null;

          if(AldaRexC2SReaderSigner.this.listener != null)
            AldaRexC2SReaderSigner.this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.CERTIFICATE_LIST_EMPTY);

          return;
        }

        // The request is cleared and the connection released before the listener receives the
        // certificates.
        AldaRexC2SReaderSigner.this.listCertificateRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onCertificateReadSuccessfully(certificates);

        return;
      }
      catch (Exception e) {
        AldaRexC2SReaderSigner.this.listCertificateRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.UNKNOWN);

        return;
      }
    };

    new Thread(run).start();
  }

  private void startSigning() {
    // The PIN is set on the device before the worker starts, and the data is decoded here on the
    // caller's thread.
    this.signingDevice.setUserPIN(this.pin);
    byte[] dataToSignBytes = Base64.decode(this.dataToSign, Base64.DEFAULT);

    Runnable run = () -> {
      try {
        byte[] signed = this.signingDevice.signPKCS1InSession(certificate, dataToSignBytes);
        // NO_WRAP keeps the signature as one Base64 string with no line breaks.
        String signedB64 = Base64.encodeToString(signed, Base64.NO_WRAP);

        if(signed == null) {
          AldaRexC2SReaderSigner.this.signRequested = false;
          AldaRexC2SReaderSigner.this.reader = null;
          AldaRexC2SReaderSigner.this.dataToSign = null;
          AldaRexC2SReaderSigner.this.certificate = null;
          AldaRexC2SReaderSigner.this.connection.disconnect();
          AldaRexC2SReaderSigner.this.connection.uninitialize();

          if(AldaRexC2SReaderSigner.this.listener != null)
            AldaRexC2SReaderSigner.this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.SIGNATURE_IS_NULL);

          return;
        }

        // dataToSign and certificate are cleared on every exit path, together with the flag and
        // the reader.
        AldaRexC2SReaderSigner.this.signRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.dataToSign = null;
        AldaRexC2SReaderSigner.this.certificate = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onSignSuccessfully(signedB64);

        return;
      }
      catch (AldaRexException ex) {
        AldaRexC2SReaderSigner.this.signRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.dataToSign = null;
        AldaRexC2SReaderSigner.this.certificate = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        // Only CardReaderIsLockedException maps to CARD_BLOCKED. Every other AldaRexException,
        // including a login failure, reports CANNOT_SIGN_WITH_PKCS1.
        if(AldaRexC2SReaderSigner.this.listener != null) {
          if (ex instanceof CardReaderIsLockedException)
            AldaRexC2SReaderSigner.this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.CARD_BLOCKED);
          else if (ex instanceof CannotLoginToSigningDeviceException)
            AldaRexC2SReaderSigner.this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_SIGN_WITH_PKCS1);
          else
            AldaRexC2SReaderSigner.this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_SIGN_WITH_PKCS1);
        }

        return;
      }
      catch (Exception ex) {
        // Any exception that is not an AldaRexException also reports CANNOT_SIGN_WITH_PKCS1.
        AldaRexC2SReaderSigner.this.signRequested = false;
        AldaRexC2SReaderSigner.this.reader = null;
        AldaRexC2SReaderSigner.this.dataToSign = null;
        AldaRexC2SReaderSigner.this.certificate = null;
        AldaRexC2SReaderSigner.this.connection.disconnect();
        AldaRexC2SReaderSigner.this.connection.uninitialize();

        if(AldaRexC2SReaderSigner.this.listener != null)
          AldaRexC2SReaderSigner.this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_SIGN_WITH_PKCS1);

        return;
      }
    };

    // Kept in signThread so signTimeoutRunnable can find and interrupt it.
    this.signThread = new Thread(run);
    this.signThread.start();
  }

  /**
   * PUBLIC SECTION
   */
  public void listCertificate(C2SReader reader) throws AldaRexException {
    // The flags and reader are set before the listener check, so a missing listener throws
    // AldaRexException with the request fields already overwritten.
    this.listCertificateRequested = true;
    this.signRequested = false;
    this.reader = reader;

    if(this.listener == null)
      throw new AldaRexException("Listener should be initialized to sign");

    //check timeoutDurationMs to be in range
    if (this.timeoutDurationMs < 0) {
      // A negative timeout is reported through onListCertificateFailed, and the connection is
      // never initialized.
      if (this.listener != null) {
        this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.TIMEOUT_MS_OUT_OF_RANGE);
      }

      return;
    }

    // Continues asynchronously: the connection reports back through onInitialized.
    this.connection.initialize(this.context.getApplicationContext());
  }

  @Override
  public void onConnected() {
    // Needs the reader set by listCertificate or startSign; the card reader is given this same
    // connection.
    BleCardReader cardReader = new BleCardReader(this.reader.getDeviceMacAddress(), this.reader.getDeviceName(), this.connection);

    // The reader is registered with the shared AndroidSigningContext instance before the signing
    // device is built on it.
    AndroidSigningContext.getInstance().addBLESmartCardReader(cardReader);
    AndroidSigningDevice signingDevice = null;
    try {
      signingDevice = new AndroidSigningDevice(cardReader);
    } catch (AldaRexException e) {
      // The pending request fails as a connection error does, after the link is closed.
      this.connection.disconnect();
      this.onError(AldaRexC2SReaderSigner_StatusCodes.CANNOT_CONFIGURE_SIGNING_DEVICE, "Cannot create the signing device: " + e.getMessage());
      return;
    }
    this.signingDevice = signingDevice;

    // If neither flag is set, for example after onError cleared them, nothing runs.
    if (this.listCertificateRequested && !this.signRequested) {
      this.startListingCertificates();
    }
    else if (!this.listCertificateRequested && this.signRequested) {
      this.startSigning();
    }
  }

  /**
   * Any connection error ends the pending request: the connection is uninitialized unless it
   * already is, and CANNOT_CONFIGURE_SIGNING_DEVICE goes to onSignFailed for a signing and to
   * onListCertificateFailed otherwise.
   */
  @Override
  public void onError(int errorCode, String errorMessage) {
    Log.d(this.TAG, errorMessage);

    // The flag is read before it is cleared, so the failure goes to the callback of the request
    // that was pending.
    boolean signing = this.signRequested;
    this.listCertificateRequested = false;
    this.signRequested = false;
    this.reader = null;
    if (this.connection.getState() != States.Uninitialized)
      this.connection.uninitialize();

    if (this.listener != null) {
      if (signing)
        this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_CONFIGURE_SIGNING_DEVICE);
      else
        this.listener.onListCertificateFailed(AldaRexC2SReaderSigner_StatusCodes.CANNOT_CONFIGURE_SIGNING_DEVICE);
    }
  }

  @Override
  public void onInitialized() {
    // Second step of setup: once the connection is initialized it connects to the pending reader's
    // address, and success arrives through onConnected.
    this.connection.connect(this.reader.getDeviceMacAddress());
  }

  public void setListener(AldaRexC2SReaderSignerListener listener) {
    this.listener = listener;
  }

  /**
   * The value is forwarded to the connection unchecked; a negative value is rejected only when the
   * next request starts.
   */
  public void setTimeoutDurationMs(int timeoutDurationMs){
    this.timeoutDurationMs = timeoutDurationMs;
    connection.setTimeout(timeoutDurationMs);
  }

  /**
   * Same flow as listCertificate but with the sign flag set. data is Base64 text, and the PIN is
   * applied just before signing.
   */
  public void startSign(C2SReader reader, ArkX509Certificate certificate, String data, String pin) throws AldaRexException {
    this.listCertificateRequested = false;
    this.signRequested = true;
    this.reader = reader;
    this.certificate = certificate;
    this.dataToSign = data;
    this.pin = pin;

    if(this.listener == null)
      throw new AldaRexException("Listener should be initialized to sign");

    //check timeoutDurationMs to be in range
    if (this.timeoutDurationMs < 0) {
      if (this.listener != null) {
        this.listener.onSignFailed(AldaRexC2SReaderSigner_StatusCodes.TIMEOUT_MS_OUT_OF_RANGE);
      }

      return;
    }

    this.connection.initialize(this.context.getApplicationContext());
  }


}
