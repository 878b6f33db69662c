/*
 * Builds a PAdES signature in three stages that share state through the PAdESSigningTask.
 * initializeSigning has PDFOfflineSigner prepare the PDF, stores the prepared bytes on the task as
 * its temp PDF, and writes a SHA-256 digest of the signer's returned bytes to the caller's stream.
 * sign turns that digest into a detached CAdES signature through CAdESBuilder and the signing
 * device. finalizeSignature then gives the temp PDF and the CAdES bytes to PDFOfflineSigner for
 * the task's logo signature field. initializeSigning must therefore run on a task before
 * finalizeSignature uses it, and every handler is built only after a license check.
 */
package com.quarivik.aldarex.handlers;

import android.util.Base64;
import android.util.Log;

import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.license.LicenseManager;
import com.quarivik.aldarex.tasks.CAdESSigningTask;
import com.quarivik.aldarex.tasks.PAdESSigningTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class PAdESHandler  extends AbstractAldaRexHandler<PAdESSigningTask> {

	/**
	 * LicenseManager.check throws unless the shared license status passes, and that exception
	 * propagates, so no handler is created before LicenseManager.load has set a passing status.
	 */
	public PAdESHandler() throws AldaRexException {
		LicenseManager.getInstance().check();
	}
	
	/**
	 * Same as calling the constructor, including the license check that may throw.
	 */
	public static PAdESHandler newInstance() throws AldaRexException {
		return new PAdESHandler();
	}
	
	@Override
	public void addLtv() {
		
	}
	
	/**
	 * Reads the temp PDF that initializeSigning stored on this same task, so the two calls must
	 * use one task object in that order; the signed result is written to output, which the caller
	 * still owns.
	 */
	public void finalizeSignature(PAdESSigningTask signingTask, byte[] signature, OutputStream output) throws AldaRexException {
		
		// AldaRexException is rethrown unchanged so its code is kept; any other exception is
		// wrapped with the cause attached.
		try {
			InputStream inputStream = new ByteArrayInputStream(signingTask.getTempPDF());
			PDFOfflineSigner signer = new PDFOfflineSigner();
			signer.createSignature(inputStream, output, signingTask.getLogo().getSignatureFieldName(), signature);
		}
		catch (AldaRexException e) {
			Log.e("AldaRex - PAdESHandler", "Cannot create signed PDF from temp document");
			throw e;
		}
		catch (Exception e) {
			Log.e("AldaRex - PAdESHandler", "Cannot create signed PDF from temp document");
			throw new AldaRexException("Cannot create signed PDF from temp document", e);
		}
		
	}


	/**
	 * Output receives exactly 32 bytes, the SHA-256 of the signer's returned bytes, whatever
	 * digest algorithm the task names; output is neither flushed nor closed here.
	 */
	public void initializeSigning(PAdESSigningTask signingTask, OutputStream output) throws AldaRexException {
		
		try {
			PDFOfflineSigner signer = new PDFOfflineSigner(); 
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] fileDigest = signer.createEmptySignature(signingTask.getPdfData(), outputStream, signingTask);
			// Closing a ByteArrayOutputStream has no effect, so toByteArray on the next line still
			// returns everything written.
			outputStream.close();
			
			// Kept on the task so finalizeSignature later works from exactly the bytes that were
			// digested here.
			signingTask.setTempPDF(outputStream.toByteArray());
			
			// JCA algorithm names are matched case-insensitively, so "sha-256" resolves to the
			// standard SHA-256 digest.
			MessageDigest md = MessageDigest.getInstance("sha-256");
			byte[] pdfDigest = md.digest(fileDigest);
			
			output.write(pdfDigest, 0, pdfDigest.length);
		}
		catch (AldaRexException e) {
			Log.e("AldaRex - PAdESHandler", "Cannot generate temp signed PDF file");
			throw e;
		}
		catch (Exception e) {
			Log.e("AldaRex - PAdESHandler", "Cannot generate temp signed PDF file");
			throw new AldaRexException("Cannot generate temp signed PDF file", e);
		}
		
	}

	
	/**
	 * Signs the file:
	 * 1. Generates temporary signed file and digest it
	 * 2. Generate the CADES p7m with the hash as content
	 * 3. Generate a definitive signed PDF file with the CADES signature as content
	 */
	@Override
	public void sign(ArkSigningDevice signingDevice, PAdESSigningTask signingTask, OutputStream outputStream) throws AldaRexException {
		
		try {
			CAdESBuilder cadesBuilder = new CAdESBuilder();
			
			// Collects the 32-byte digest that initializeSigning writes.
			ByteArrayOutputStream signatureOutput = new ByteArrayOutputStream();
	 		
			// signatureOutput contains the digest to be signed with the p7m
			initializeSigning(signingTask, signatureOutput);
			
			String signatureOutputString = Base64.encodeToString(signatureOutput.toByteArray(), Base64.DEFAULT);
			
			// Generate the CAdES signature of the PDF
			CAdESSigningTask cadesSigningTask = new CAdESSigningTask();
			
			// The CAdES task is detached, with no signing time, and copies the certificate, digest
			// algorithm and signature type from the PAdES task.
			cadesSigningTask.setContentDigest(signatureOutput.toByteArray());
			cadesSigningTask.isContentAttached(false);
			cadesSigningTask.setAddSigningTime(false);
			cadesSigningTask.setSigningCertificate(signingTask.getSigningCertificate());
			cadesSigningTask.setDigestAlgorithm(signingTask.getDigestAlgorithm());
			cadesSigningTask.setSignatureType(signingTask.getSignatureType());
			
			// The whole CAdES signature is buffered in memory so it can be handed to
			// finalizeSignature as one byte array.
			ByteArrayOutputStream cadesSignatureOutput = new ByteArrayOutputStream(); 
			cadesBuilder.sign(signingDevice, cadesSigningTask, cadesSignatureOutput);
			
			// finalize the signature with the CAdES signature on the actual document
			finalizeSignature(signingTask, cadesSignatureOutput.toByteArray(), outputStream);
			
		}
		catch (AldaRexException e) {
			// An AldaRexException from initializeSigning or finalizeSignature was already logged
			// there, so it is logged a second time here and rethrown unchanged with its code.
			Log.e("AldaRex - PAdESHandler", "Cannot create PAdES signature");
			throw e;
		}
		catch (Exception e) {
			Log.e("AldaRex - PAdESHandler", "Cannot create PAdES signature");
			throw new AldaRexException("Cannot create PAdES signature", e);
		}
		
	}

	/**
	 * Wraps a single signature byte array, which stays null unless the constructor or setSignature
	 * supplies one.
	 */
	private class PWSignerOfflineContainer {
		
		private byte[] signature = null;
		
		public PWSignerOfflineContainer(byte[] newSignature) {
			signature = newSignature;
		}
		
		public void setSignature(byte[] newSignature) {
			signature = newSignature;
		}
		
	}
	
	
	/**
	 * Inner, non-static class; each handler method creates a fresh instance, so no state is kept
	 * between calls.
	 */
	private class PDFOfflineSigner {

        private PDFOfflineSigner() {

        }
        
		public byte[] createEmptySignature(byte[] fileData, OutputStream output, PAdESSigningTask signingTask) throws AldaRexException {
			
	        return null;
		 }

        public void createSignature(InputStream inputStream, OutputStream output, String signatureFieldName, byte[] signature) throws AldaRexException {
        	
        }

		/**
		 * Reads the stream to its end without closing it, in 16 KiB chunks; for example, 40000
		 * bytes are read as 16384, 16384 and 7232, and the following -1 ends the loop.
		 */
		public byte[] toByteArray(InputStream inputStream) throws AldaRexException {

    		byte[] data = new byte[16384];
            				
            try {
            	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            	
            	int n = 0;

                while(true) {
                	
                    n = inputStream.read(data, 0, data.length);
                  	
                    // A read that returns 0 also ends the loop, just as -1 does.
                    if (n > 0) {
                        buffer.write(data, 0, n);
                    }
                    else {
                        break;
                    }

                }       		
            	return buffer.toByteArray();
	  		}
	  		catch (Exception e) {
	  			// Any IOException during reading becomes an AldaRexException with the cause
	  			// attached.
	  			Log.e("AldaRex - PAdESHandler", "Cannot create empty signature", e);
	  			throw new AldaRexException("Cannot create empty signature", e);
	  		}

        }

	}
}
