/*
 * Lists the X.509 certificates on a smart card and signs digests with its keys, through ISO 7816
 * APDUs sent over a SmartCardReader. listCertificates powers the card on, selects the master file
 * and the e-signature application, and reads the directory file 4404 to get one file address per
 * certificate. It then reads each certificate with READ BINARY. On TCKK cards it also reads file
 * 2F10 under DF 3D02. signPKCS1InSession checks the PIN and runs signDigest, which selects the
 * files, sends VERIFY with the stored PIN, resolves the key reference, sends MANAGE SECURITY
 * ENVIRONMENT and then the signing command. Both paths power the card off in a finally block.
 */
package com.quarivik.aldarex.android.devices;

import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.constants.AldaRexConstant;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException;
import com.quarivik.aldarex.exceptions.CannotPerformAPDUException;
import com.quarivik.aldarex.exceptions.CardReaderIsLockedException;
import com.quarivik.aldarex.handlers.TCKKHandler;
import com.quarivik.aldarex.license.LicenseManager;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.BERSequenceParser;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSequenceParser;
import org.spongycastle.asn1.DERTaggedObject;

public class AndroidSigningDevice extends ArkSigningDevice
{

	/**
	 * Final reader that every APDU goes through; listCertificates also stores its results in this
	 * reader's certificate list.
	 */
	private final SmartCardReader cardReader;
	/**
	 * Only mutable state of the device: set by setUserPIN and read by signPKCS1InSession and
	 * verifyPin, so it must be set before signing unless the reader has a PIN pad.
	 */
	private String userPin;

	public AndroidSigningDevice(SmartCardReader smartCardReader) 
			throws AldaRexException
	{
		cardReader = smartCardReader;
		iCardReaderOverwriteMode = false;
		eCurrentReaderOverwriteMode = 8;
		
		// The license check runs inside the constructor, so an AldaRexException from it means no
		// device object is created.
		LicenseManager.getInstance().checkDevice(this);
	}

	/**
	 * Reads a file in chunks into fileData and returns only the last response. It keeps going
	 * while length is positive and stops early when the card returns no data. For example, with
	 * length 600 and 256-byte chunks counted by getNr, it reads at offsets 0, 256 (P1P2 01 00) and
	 * 512 (P1P2 02 00). The currently selected file is the one read, so a SELECT must come first.
	 */
	private ArkResponseAPDU readBinaryData(int length, ByteArrayOutputStream fileData) 
			throws AldaRexException
	{
		ArkResponseAPDU response = null;
		int offset = 0;

		while (length > 0)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				// READ BINARY header; P1 and P2 carry the high and low byte of the offset reached
				// so far.
				baos.write(new byte[] { 0x00, (byte) 0xB0 });
				baos.write((offset == 0) ? new byte[] { 0x00, 0x00 } : new byte[] { (byte) (offset >> 8), (byte) offset });
				// Le 00 asks the card for as many bytes as it will return in one short APDU.
				byte lc = (byte) 0x00;
				baos.write(new byte[] { lc });
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}

			response = cardReader.sendAPDU(baos.toByteArray());
			try
			{
				fileData.write(response.getData());
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			// The remaining count drops by the response's getNr value, while the offset advances
			// by the bytes actually received.
			length -= response.getNr();
			offset += response.getData().length;

			if (response.getData() == null || response.getData().length == 0)
			{// stop if the card returned no data
				Log.e("AldaRex - AndroidSigningDevice", 
						"The read binary data cannot be empty. Something is wrong with the card");
				break;
			}
		}
		int dataLength = fileData.size();

		return response;
	}

	/**
	 * Sends MANAGE SECURITY ENVIRONMENT SET (P1 41) for the digital-signature template (P2 B6). A
	 * TCKK certificate always gets key reference tag 84 with one byte of privateKeyIndex. Any
	 * other certificate first tries the bare header and falls back to the key reference only if
	 * the card rejects it. If the bare header succeeds, it is sent a second time by the common
	 * send below. A failure of the final send throws CannotPerformAPDUException.
	 */
	private ArkResponseAPDU manageSecurityEnvironment(int privateKeyIndex, boolean isTCKK) 
			throws AldaRexException
	{
		byte[] apdu;
		if (isTCKK)
		{
			// Data field 84 01 xx: Lc 3 covers the tag, its length 1 and the key index truncated
			// to one byte (0x81 for TCKK).
			apdu = new byte[] { 0x00, 0x22, 0x41, (byte) 0xB6, 0x03, (byte) 0x84, 0x01, (byte) privateKeyIndex };
		}
		else
		{// we don't know directly if it was issued by TCKK or not, 
			// but by default we should try the manage security environment
			// without Key Reference
			byte[] apduWithoutKeyReference = new byte[] { 0x00, 0x22, 0x41, (byte) 0xB6 };

			// check if it works
			ArkResponseAPDU response = cardReader.sendAPDU(apduWithoutKeyReference);
			// The outcome of this probe only decides which form is sent next.
			if (!response.isSuccessful())
			{
				// try with key reference
				apdu = new byte[] { 0x00, 0x22, 0x41, (byte) 0xB6, 0x03, (byte) 0x84, 0x01, (byte) privateKeyIndex };
			}
			else
			{
				apdu = apduWithoutKeyReference;
			}
		}

		ArkResponseAPDU response = cardReader.sendAPDU(apdu);
		if (!response.isSuccessful())
		{
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
			throw new CannotPerformAPDUException("Cannot Manage Security Environment");
		}

		return response;
	}

	/**
	 * Selects the e-signature DF by file ID. It uses 3D01 when the card is TCKK and 3D00
	 * otherwise, then retries once with 3D01 if the first SELECT fails. A TCKK card that rejects
	 * 3D01 therefore gets the same SELECT twice before CannotPerformAPDUException is thrown.
	 */
	private ArkResponseAPDU selectESignatureApp(boolean isCardTCKK)
			throws AldaRexException
	{
		byte[] appPath;
		if (isCardTCKK)
		{// TCKK
			appPath = new byte[] { (byte) 0x3D, (byte) 0x01 };
		}
		else
		{// AKIS
			appPath = new byte[] { (byte) 0x3D, (byte) 0x00 };
		}

		byte class0 = (byte) 0x00;
		byte ins = (byte) 0xA4; // Select file
		byte p1 = (byte) 0x00; // P1 = 00 – Direct selection by the identifier
		byte p2 = (byte) 0x00; // First or only occurrence
		byte le = 0x00;// Length of expected response

		// Short SELECT: CLA INS P1 P2, Lc 2, the two ID bytes, then Le.
		byte[] apdu = new byte[] { class0, ins, p1, p2, (byte) appPath.length, appPath[0], appPath[1], le };

		ArkResponseAPDU response = cardReader.sendAPDU(apdu);
		if (!response.isSuccessful())
		{
			// try 3D 01
			appPath = new byte[] { (byte) 0x3D, (byte) 0x01 };
			apdu = new byte[] { class0, ins, p1, p2, (byte) appPath.length, appPath[0], appPath[1], le };
			
			response = cardReader.sendAPDU(apdu);
			
			if (!response.isSuccessful()){
				Log.e("AldaRex - AndroidSigningDevice", "Could not find the e-signature app in AKIS at address " + appPath + " with response code " + response.getSW());
				throw new CannotPerformAPDUException("Cannot select MF");
			}
		}

		return response;
	}

	/**
	 * Signs with the certificate's key and returns the card's signature bytes. The card-type flag
	 * (from TCKKHandler) picks the DF to select in selectESignatureApp. The certificate-type flag
	 * (type 2) picks the DF path, the VERIFY P2, the key index and the MSE form. The steps run in
	 * a fixed order: MF, DF, VERIFY, key lookup, MSE, sign. AldaRexException subclasses pass
	 * through unchanged; any other exception becomes a generic AldaRexException.
	 */
	private byte[] signDigest(ArkX509Certificate certificate, byte[] digest) 
			throws AldaRexException
	{
		byte[] signedData = new byte[] {};
		long t = System.currentTimeMillis();
		
		try
		{
			cardReader.powerOn();
			boolean isCardTCKK = TCKKHandler.newInstance().isCardTypeTCKK(cardReader);
			// Certificate type 2 takes the TCKK branch everywhere below, whatever kind of card is
			// inserted.
			boolean isTCKK = ((ArkX509Certificate) certificate)
							.getCertificateType() == 2;

			if (isTCKK){// TCKK module
				LicenseManager.getInstance()
				.checkModule("");
			}
			else{// AKIS module
				LicenseManager
						.getInstance()
						.checkModule("");
			}
			
			ArkResponseAPDU apduResponse = selectMasterFile();
			
			// TCKK certificates sign from DF 3D02; others go through the e-signature application
			// selection.
			if (isTCKK){
				apduResponse = selectDfKdu();
			}
			else{
				selectESignatureApp(isCardTCKK);
			}
			verifyPin(isTCKK);
			// TCKK keys use the fixed reference 0x81; -1 marks an AKIS index that has not been
			// resolved yet.
			int privateKeyIndex = isTCKK?0x81:-1;

			if (!isTCKK){// AKIS certificate
				// A cached index skips two directory-file reads on later signatures with the same
				// certificate object.
				if (certificate.getAkisPrivateKeyIndex() != -1){// already found private key index
					privateKeyIndex = certificate.getAkisPrivateKeyIndex();
				}
				else
				{// we need to find private key address
					// Runs with the e-signature application selected and after VERIFY, so the
					// directory files 4404 and 4402 are selected in that context, as in
					// listCertificates.
					byte[] keyId = this.findCertificateBySerial(certificate.getSerialNumber().toString());
					if (keyId != null && keyId.length > 0){// we found the key ID
						privateKeyIndex = findPrivateKeyIndex(keyId);
					}
					
					if (privateKeyIndex == -1){
						Log.e("AldaRex - AndroidSigningDevice", "Cannot find the AKIS private key index");
						throw new AldaRexException("Cannot find the AKIS private key index");
					}
					
					// Cached on the certificate so the lookup runs only once per certificate
					// object.
					certificate.setAkisPrivateKeyIndex(privateKeyIndex);
				}
			} 
			manageSecurityEnvironment(privateKeyIndex, isTCKK);

  
			// The digest is wrapped by the inherited buildASN1ForDataToBeSigned before it goes to
			// the card.
			byte[] digestInfo = buildASN1ForDataToBeSigned(digest);
			apduResponse = sendSignCommand(digestInfo);

			// sendSignCommand has already thrown for any status other than success or SW1 61.
			if (apduResponse.isSuccessful())
			{
				signedData = apduResponse.getData();
			}
			else
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(apduResponse.getData());
				
				// get second byte of SW
				byte swLength = OctetString.fromHexString(apduResponse.getSW().replace(" ", ""))[1];
				
				// GET RESPONSE with Le set to SW2. For example, status "61 80" gives the bytes 61
				// 80, so 0x80 = 128 bytes are requested. Only one GET RESPONSE is sent, and its
				// data is appended after any data from the first response.
				byte[] apduRespOfResp = new byte[] { 0, (byte) 0xC0, 0, 0, swLength };
				ArkResponseAPDU remainingResponse = cardReader.sendAPDU(apduRespOfResp);
				
				baos.write(remainingResponse.getData());
				// The fetched bytes are written before this check, but a failure throws, so
				// partial data is never returned.
				if (!remainingResponse.isSuccessful())
				{
					Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + apduResponse.getSW());
					throw new Exception("Cannot select MF");
				}
				signedData = baos.toByteArray();
			}
		
			t = System.currentTimeMillis() -t;
			int signedDataLength = signedData.length;
			String signedDataHexa = OctetString.getHexString(signedData, "UTF-8");
			
		}
		catch (AldaRexException e)
		{
			Log.e("AldaRex - AndroidSigningDevice", "Cannot perform signing", e);
			throw e;
		}
		catch (Exception e)
		{
			Log.e("AldaRex - AndroidSigningDevice", "Cannot perform signing", e);
			throw new AldaRexException("Cannot perform signing");
		}
		finally{
			try
			{
				// Power-off failures are only logged, so they neither replace a signing exception
				// nor lose a finished signature.
				cardReader.iccPowerOff();
			}
			catch (Exception e)
			{
				Log.e("AldaRex - AndroidSigningDevice", "Cannot power off the card reader");
			}
		}

		return signedData;
	}
	
	/**
	 * Looks up the key ID for a certificate serial in directory file 4404, and returns null when
	 * no entry matches. Each pass parses one top-level sequence from the front of the buffer, then
	 * drops as many bytes as that sequence re-encodes to, until length reaches zero. Entry layout
	 * used: element 3 is a tagged object holding a sequence whose element 3 is the ID integer;
	 * element 1 is a sequence whose first octet string is the key ID.
	 */
	private byte[] findCertificateBySerial(String certificateSerial) 
			throws AldaRexException
	{
		ArkResponseAPDU response = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x44, 0x04, 0x00 });
		if (response.getSW1() != (byte) 0x90 || response.getSW2() != (byte) 0x00){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
			throw new AldaRexException("Cannot select PKCS15 information about certificates");
		}

		// The file length comes from bytes 4 and 5 of the SELECT response.
		int length = parseResponseLength(response.getData());

		// sendAPDU Binary Data
		ByteArrayOutputStream fd = new ByteArrayOutputStream();
		response = readBinaryData(length, fd);

		int dataLength = fd.size();
		byte[] data = new byte[length];
		// Needs at least length bytes to have been read; otherwise arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(fd.toByteArray(), 0, data, 0, length);

		// find the key ID of the certificate
		while (length > 0){
			ASN1StreamParser parser = new ASN1StreamParser(data);
			ASN1Encodable elem = null;
			try
			{
				elem = parser.readObject();
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			
			ASN1Sequence seq = null;
			if (elem instanceof DERSequenceParser){
				seq = (ASN1Sequence) ((DERSequenceParser) elem).toASN1Primitive();
			}
			else if (elem instanceof BERSequenceParser){
				seq = (ASN1Sequence) ((BERSequenceParser) elem).toASN1Primitive();
			}

			int cutIndex = -1;
			try
			{
				cutIndex = seq.getEncoded().length;
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			// For example, a 1000-byte file whose first entry encodes to 120 bytes leaves 880
			// bytes starting at that entry's successor.
			length -= cutIndex;
			byte[] aux = new byte[length];
			System.arraycopy(data, cutIndex, aux, 0, length);
			data = aux;

			//object sequence of certificate attributes
			DERTaggedObject obj = (DERTaggedObject) seq.getObjectAt(3);
			// values sequence
			ASN1Sequence certificateSequence = (ASN1Sequence) obj.getObject();

			// getPositiveValue reads the bytes as unsigned, so an integer encoded with a leading
			// 0x00, such as 00 FF, still prints as 255 and matches the decimal serial string.
			BigInteger certId = ((ASN1Integer)certificateSequence.getObjectAt(3)).getPositiveValue();
			String certIdStr = certId.toString();

			// The match is on decimal strings, so certificateSerial must be given in base 10.
			if (certificateSerial.equals(certIdStr)){
				ASN1Sequence keyIdSeq = (ASN1Sequence) seq.getObjectAt(1);
				byte[] keyId = ((DEROctetString)keyIdSeq.getObjectAt(0)).getOctets();
				
				return keyId;
			}
		}
		
		return null;
	}

	/**
	 * Sends VERIFY (INS 20) with the PIN as data and Lc set to its length. P2 is 01 for TCKK and
	 * 81 otherwise. The local userPin shadows the field so that a null field becomes the empty
	 * string. Non-9000 statuses are mapped: 6983 and 6984 throw CardReaderIsLockedException, and
	 * 63C2, 63C1 and 63C0 throw CannotLoginToSigningDeviceException. Every other status, for
	 * example 63C3, throws a plain AldaRexException with the status text.
	 */
	private ArkResponseAPDU verifyPin(boolean isTckk) 
			throws AldaRexException
	{
		byte[] verifyPinHead;
		// No PIN set (a PIN-pad reader): the VERIFY goes with no PIN data
		String userPin = this.userPin == null ? "" : this.userPin;
			
		if (isTckk){
			verifyPinHead = new byte[] { 0x00, 0x20, 0x00, 0x01, (byte) userPin.length() };
		}
		else{
			verifyPinHead = new byte[] { 0x00, 0x20, 0x00, (byte)0x81, (byte) userPin.length() };
		}
		
		// Length comes from the string's char count, and getBytes uses the platform charset, so
		// this lines up for single-byte PIN characters such as digits.
		byte[] verifyPinSentence =
				new byte[verifyPinHead.length + userPin.length()];
			System.arraycopy(verifyPinHead, 0, verifyPinSentence,0, verifyPinHead.length);
			System.arraycopy(userPin.getBytes(), 0, verifyPinSentence,
				verifyPinHead.length, userPin.length());

		ArkResponseAPDU response = cardReader.sendAPDU(verifyPinSentence);
		
		// The status is normalised so that, for example, "63 c1" compares as "63C1".
		String sw = response.getSW().toUpperCase().replace(" ", "");
		if (!sw.equals("9000")){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is " +response.getSW());
			if (sw.equals("6983")){
				Log.e("AldaRex - AndroidSigningDevice", "The card is locked");
				throw new CardReaderIsLockedException("The card is locked");
			}
			else if (sw.equals("63C2")){
				Log.e("AldaRex - AndroidSigningDevice", "PIN is incorrect");
				throw new CannotLoginToSigningDeviceException("PIN is incorrect");
			}
			else if (sw.equals("63C1")){
				Log.e("AldaRex - AndroidSigningDevice", "PIN is incorrect");
				throw new CannotLoginToSigningDeviceException("PIN is incorrect");
			}
			else if (sw.equals("63C0")){
				Log.e("AldaRex - AndroidSigningDevice", "PIN is incorrect");
				throw new CannotLoginToSigningDeviceException("PIN is incorrect");
			}
			else if (sw.equals("6984")){
				Log.e("AldaRex - AndroidSigningDevice", "The card is locked");
				throw new CardReaderIsLockedException("The card is locked");
			}
			else {
				throw new AldaRexException("Undefined card reader response "+response.getSW());	
			}
		}
		
		return response;
	}

	/**
	 * SELECT with P1 08, path selection from the master file in ISO 7816-4, using the path bytes
	 * from the directory file plus a trailing Le 00. A failure is only logged and the response is
	 * still returned, so callers must inspect SW1 and SW2 themselves.
	 */
	private ArkResponseAPDU sendCommandWithData(byte[] certAddress)
			throws AldaRexException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			baos.write(new byte[] { 0x00, (byte) 0xA4, 0x08, 0x00, (byte) certAddress.length });
			baos.write(certAddress);
			baos.write(new byte[] { 0x00 });
		}
		catch (Exception e)
		{
			throw new AldaRexException(e);
		}

		ArkResponseAPDU response = cardReader.sendAPDU(baos.toByteArray());
		if (!response.isSuccessful()){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
		}

		return response;
	}

	/**
	 * Finds the private key index for a key ID by walking directory file 4402 entry by entry, the
	 * same way findCertificateBySerial walks 4404. It returns the integer at position 4 of the
	 * matching entry's element 1 sequence, or -1 if no entry matches.
	 */
	private int findPrivateKeyIndex(byte[] keyId) 
			throws AldaRexException
	{
		ArkResponseAPDU response = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x44, 0x02, 0x00 });
		if (response.getSW1() != (byte) 0x90 || response.getSW2() != (byte) 0x00){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
			throw new AldaRexException("Cannot select MF");
		}

		int length = parseResponseLength(response.getData());

		// sendAPDU Binary Data
		ByteArrayOutputStream fd = new ByteArrayOutputStream();
		response = readBinaryData(length, fd);

		int dataLength = fd.size();
		byte[] data = new byte[length];
		System.arraycopy(fd.toByteArray(), 0, data, 0, length);

		// find private key index
		while (length > 0)
		{
			ASN1StreamParser parser = new ASN1StreamParser(data);
			ASN1Encodable elem = null;
			try
			{
				elem = parser.readObject();
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			
			ASN1Sequence seq = null;
			if (elem instanceof DERSequenceParser)
			{
				seq = (ASN1Sequence) ((DERSequenceParser) elem).toASN1Primitive();
			}
			else if (elem instanceof BERSequenceParser)
			{
				seq = (ASN1Sequence) ((BERSequenceParser) elem).toASN1Primitive();
			}

			int cutIndex = -1;
			try
			{
				cutIndex = seq.getEncoded().length;
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			length -= cutIndex;
			byte[] aux = new byte[length];
			System.arraycopy(data, cutIndex, aux, 0, length);
			data = aux;

			//object sequence of private keys
			ASN1Sequence keySeq = (ASN1Sequence) seq.getObjectAt(1);

			// The first octet string of each entry is compared byte by byte with the key ID found
			// in file 4404.
			byte[] privKeyId = ((DEROctetString)keySeq.getObjectAt(0)).getOctets();
			
			int privateKeyIndex = -1;
			if (Arrays.equals(keyId, privKeyId))
			{
				BigInteger keyIndex = ((ASN1Integer)keySeq.getObjectAt(4)).getPositiveValue();
				privateKeyIndex = keyIndex.intValue();
				
				return privateKeyIndex;
			}
		}

		return -1;
	}
	
	/**
	 * Returns bytes 4 and 5 of a SELECT response as a big-endian signed short, which callers use
	 * as the number of bytes to read. For example, 07 D0 gives 2000. Data shorter than six bytes
	 * throws ArrayIndexOutOfBoundsException, and values of 0x8000 or more come back negative.
	 */
	private static int parseResponseLength(byte[] data) 
	{
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { data[4], data[5] });
		return bb.getShort();
	}

	/**
	 * Sends the signing command 00 2A 9E 9A with the encoded digest as data and Le 00. A 51-byte
	 * input gives a 57-byte APDU with Lc 0x33. Lc is a single byte, so inputs must stay at or
	 * below 255 bytes.
	 */
	private ArkResponseAPDU sendSignCommand(byte[] digestInfo)
			throws AldaRexException
	{
		byte[] head = new byte[] { 0x00, 0x2A, (byte) 0x9E, (byte) 0x9A };
		
		byte[] apdu = new byte[4 + 1 + digestInfo.length + 1];

		System.arraycopy(head, 0, apdu, 0, 4);
		apdu[4] = (byte) digestInfo.length;
		System.arraycopy(digestInfo, 0, apdu, 5, digestInfo.length);
		apdu[apdu.length - 1] = (byte) 0x00;

		ArkResponseAPDU response = cardReader.sendAPDU(apdu);
		// SW1 61 is accepted here because signDigest fetches the rest with GET RESPONSE.
		if (!response.isSuccessful() && response.getSW1() != (byte)0x61){ // 61 means more data
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
			throw new CannotPerformAPDUException("Cannot perform signing on device");
		}
		
		return response;
	}

	/**
	 * Selects the master file 3F00, which every other SELECT sequence in this class starts from.
	 * Both a null response and a failed status throw CannotPerformAPDUException.
	 */
	private ArkResponseAPDU selectMasterFile()
			throws AldaRexException
	{
		ArkResponseAPDU response = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00, 0x00 });
		if (response == null)
		{
			Log.e("BaseSmartCardHandler", "There is no response from smartcard reader");
			throw new CannotPerformAPDUException("Cannot select MF");
		}
		if (!response.isSuccessful())
		{
			Log.e("BaseSmartCardHandler", "The response error code is " + response.getSW());
			throw new CannotPerformAPDUException("Cannot select MF");
		}
		
		return response;
	}
	
	/**
	 * Selects DF 3D02, the directory used for TCKK signing and for reading the TCKK certificate.
	 */
	private ArkResponseAPDU selectDfKdu() 
			throws AldaRexException
	{
		ArkResponseAPDU apduResponse = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3D, 0x02, 0x00 });
		
		if (!apduResponse.isSuccessful()){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+apduResponse.getSW());
			throw new CannotPerformAPDUException("Cannot select DF KDU");
		}
		
		return apduResponse;
	}
	
	/**
	 * Selects EF 2F10 under DF 3D02, so selectDfKdu must run first.
	 */
	private ArkResponseAPDU selectTckkCertificateFile()
			throws AldaRexException
	{
		ArkResponseAPDU apduResponse = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, 0x10, 0x00 });
		
		if (!apduResponse.isSuccessful())
		{
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + apduResponse.getSW());
			throw new CannotPerformAPDUException("Cannot Select EF - TCKK Certificate");
		}
		return apduResponse;
	}
	
	/**
	 * Walks directory file 4404 and collects one file address per entry, in file order. The
	 * address is the first octet string of the first sequence inside the entry's tagged element 3.
	 */
	private List<byte[]> listCertificateAddresses() 
			throws AldaRexException
	{
		List<byte[]> certAddresses = new ArrayList<byte[]>();
		ArkResponseAPDU response = cardReader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x44, 0x04, 0x00 });
  
		if (response.getSW1() != (byte) 0x90 || response.getSW2() != (byte) 0x00){
			Log.e("AldaRex - AndroidSigningDevice", "The response error code is "+response.getSW());
			throw new AldaRexException("Cannot select MF");
		}

		int length = parseResponseLength(response.getData());

		// sendAPDU Binary Data
		ByteArrayOutputStream fd = new ByteArrayOutputStream();
		response = readBinaryData(length, fd);

		int dataLength = fd.size();
		byte[] data = new byte[length];
		System.arraycopy(fd.toByteArray(), 0, data, 0, length);

		// collect the certificate addresses
		while (length > 0){
			ASN1StreamParser parser = new ASN1StreamParser(data);
			ASN1Encodable elem = null;
			try
			{
				elem = parser.readObject();
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			
			ASN1Sequence seq = null;
			if (elem instanceof DERSequenceParser)
			{
				seq = (ASN1Sequence) ((DERSequenceParser) elem).toASN1Primitive();
			}
			else if (elem instanceof BERSequenceParser)
			{
				seq = (ASN1Sequence) ((BERSequenceParser) elem).toASN1Primitive();
			}

				//object sequence of certificates
			DERTaggedObject obj = (DERTaggedObject) seq.getObjectAt(3);
			//values sequence
			DERSequence keySequence = (DERSequence)((ASN1Sequence)obj.getObject()).getObjectAt(0);
			
			// These bytes later serve as the SELECT path in sendCommandWithData and are stored on
			// the certificate.
			byte[] certAddress = ((DEROctetString)keySequence.getObjectAt(0)).getOctets();
			certAddresses.add(certAddress);
			
			OctetString.getHexString(certAddress, "utf-8");
				
			int cutIndex = -1;
			try
			{
				cutIndex = seq.getEncoded().length;
			}
			catch (Exception e)
			{
				throw new AldaRexException(e);
			}
			length -= cutIndex;
			byte[] aux = new byte[length];
			System.arraycopy(data, cutIndex, aux, 0, length);
			data = aux;
		}
		
		return certAddresses;
	}
	
	@Override
	public byte[] cipherDecrypt(X509Certificate x509, byte[] data)
			throws AldaRexException
	{
		byte[] decryptedData = new byte[] {};

		return decryptedData;
	}

	public SmartCardReader getReader(){
		return cardReader;
	}

	public String getUserPIN(){
		return userPin;
	}

	@Override
	public void initialize() throws AldaRexException{
	}

	@Override
	public List<ArkX509Certificate> listCertificates()
			throws AldaRexException
	{
		// Clearing first keeps repeated calls from adding the same certificates twice.
		cardReader.getCertificates().clear();
		try{
			// Without power-on the method returns the just-cleared list and sets no status.
			if (cardReader.powerOn() == null){
				return cardReader.getCertificates();
			}
			
			boolean isCardTCKK = TCKKHandler.newInstance().isCardTypeTCKK(cardReader);
			
			ArkResponseAPDU apduResponse = selectMasterFile();
			// selectESignatureApp already throws on failure, which the generic catch below turns
			// into a null result.
			apduResponse = selectESignatureApp(isCardTCKK);
			
			if (apduResponse.getSW1() == (byte)0x90 && apduResponse.getSW2() == (byte)0x00){
				// certificate list
				List<byte[]> akisCertAddresses = listCertificateAddresses();
				
				for (int i=0; i<akisCertAddresses.size(); i++){
					byte[] certAddress = akisCertAddresses.get(i);
					apduResponse = sendCommandWithData(certAddress);
					
					// Status 6A82 from SELECT skips that address silently.
					if (apduResponse.getSW1() == (byte)0x6A && apduResponse.getSW2() == (byte)0x82){
						String certAdd = OctetString.getHexString(certAddress, "utf-8");
					}
					else if (apduResponse.getSW1() == (byte)0x90 && apduResponse.getSW2() == (byte)0x00){
						int length = parseResponseLength(apduResponse.getData());
						// Files of 100 bytes or less are skipped, and so are negative lengths from
						// parseResponseLength.
						if (length > 100){
							byte[] certBytes = null;
							
							try{
								ByteArrayOutputStream fd = new ByteArrayOutputStream();
								readBinaryData(length, fd);

								certBytes = fd.toByteArray();

								// parse certificate
								ArkX509Certificate cert = new ArkX509Certificate(
										certBytes);
								// The certificate is added before getX509SubjectName runs, so if
								// that call throws, the exception is logged and the certificate
								// stays in the list.
								cert.setCertificateType(AldaRexConstant.CERTIFICATE_TYPE_TRADITIONAL);
								cert.setAkisCertificateAddress(certAddress);
								cardReader.getCertificates().add(cert);
								
								cert.getX509SubjectName();
							}
							catch (Exception e){
								String certSummary = OctetString.getHexString(certBytes, "utf-8");

								Log.e("AldaRex - AndroidSigningDevice", "Cannot parse the certificate with length " + length + " and data:" + "\n" + certSummary,
										e);
							}
						}
					}
					else{
						Log.e("AldaRex - AndroidSigningDevice", "Cannot Retrieve AKIS certificate");
					}
				}
			
				
				// Only cards detected as TCKK get a second pass that reselects from the master
				// file down to EF 2F10.
				if (isCardTCKK){// try to get TCKK certificate for digital signature
					selectMasterFile();
					selectDfKdu();
					apduResponse = selectTckkCertificateFile();
				
					if (apduResponse.getSW1() == (byte)0x90 && apduResponse.getSW2() == (byte)0x00){
						int length = parseResponseLength(apduResponse.getData());
					
						// The TCKK certificate is read only when the file is longer than 1000
						// bytes.
						if (length > 1000){
							try{
								// sendAPDU Binary Data
								ByteArrayOutputStream fd = new ByteArrayOutputStream();
								readBinaryData(length, fd);

								ArkX509Certificate cert = new ArkX509Certificate(fd.toByteArray());
								cert.setCertificateType(AldaRexConstant.CERTIFICATE_TYPE_TCKK);
								cert.setQualified(false);
								cardReader.getCertificates().add(cert);
							
								String X509SubjectName = cert.getX509SubjectName();
							}
							catch (Exception e){
								Log.e("AldaRex - AndroidSigningDevice", "Cannot parse the certificate", e);
							}
						}
					}
				}		
			
				// The reader metadata and the connected status are set only when the e-signature
				// application was selected with 9000.
				cardReader.setCardType(cardReader.getReaderName());
				cardReader.setDriver("");
				cardReader.setLabel(cardReader.getReaderName());
				cardReader.setSmartCardType("");
				cardReader.setConnectionStatus(SmartCardReader.STATUS_CONNECTED);
			}
			else{// the e-signature application could not be selected
				Log.e("AldaRex - AndroidSigningDevice", 
						"Cannot connect to the esignature application of the card"); 
			}
			
		} catch (IllegalArgumentException e) {
			// Both catches return null rather than a list, and certificates added before the
			// failure remain in the reader's list.
			cardReader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
 			return null;
		} catch (Exception e){
			cardReader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
			return null;
		} finally {
			// Runs on every exit, including the early and null returns, so the card is powered off
			// each time.
			try{
				cardReader.iccPowerOff();
			} catch (Exception e)
			{
				Log.e("AldaRex - AndroidSigningDevice", "Cannot ICC power-off the card reader");
			}
		}
		
		return cardReader.getCertificates();
	};

	public void setUserPIN(String pin){
		userPin = pin;
	}

	@Override
	public byte[] signPKCS1InSession(ArkX509Certificate certificate, byte[] data)
			throws AldaRexException
	{
		// A PIN-pad reader may sign with no stored PIN; verifyPin then sends VERIFY with Lc 0.
		if (!cardReader.hasPINReader())
		{// check if we have empty PIN
			if (userPin == null || userPin.equals(""))
			{
				Log.e("AldaRex - AndroidSigningDevice", "Cannot sign with no User PIN");
				throw new AldaRexException("Cannot sign with no User PIN");
			}
		}
		
		// The data is passed on as the digest; signDigest wraps it and asks the card to sign it.
		return signDigest(certificate, data);
	}

	@Override
	public void verify() throws AldaRexException 
	{
	}
}
