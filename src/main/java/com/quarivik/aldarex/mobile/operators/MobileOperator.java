/*
 * Abstract base for mobile signing operators. Subclasses supply certificate lookup and PKCS#1
 * signing for a phone number, and both receive the number as an argument apart from the stored
 * cellPhoneNumber field. The shared postRequest helper sends form data to a gateway URL and
 * unwraps the "data" object from a JSON reply that reports success.
 */
package com.quarivik.aldarex.mobile.operators;

import android.util.Log;

import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotRetrieveResponseFromAldaRexMobileGatewayException;
import com.quarivik.aldarex.mobile.struct.ResponsePostXMLRequestToMSSP;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class MobileOperator {

	private String cellPhoneNumber;
	
	private static String defaultOperatorId = "";
	
	private static String defaultOperatorName = "";

	/**
	 * Sends data as a form-encoded POST and returns the "data" object of the JSON reply when
	 * "success" is true, otherwise null. Every failure is rethrown as
	 * CannotRetrieveResponseFromAldaRexMobileGatewayException, including an unreachable URL, a
	 * non-JSON reply or a missing "success" key.
	 */
	protected static JSONObject postRequest(String urlToSend, String data) throws CannotRetrieveResponseFromAldaRexMobileGatewayException {
		
		try {
			
			ResponsePostXMLRequestToMSSP response = new ResponsePostXMLRequestToMSSP();
		    
		    // The body is encoded first so that Content-Length counts bytes, not characters; for
		    // example, "a=è" is 3 characters but 4 UTF-8 bytes.
		    byte[] requestData = data.getBytes(StandardCharsets.UTF_8);
		    int dataLength = requestData.length;
		        
		    URL url = new URL(urlToSend);
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		           
		    con.setRequestMethod("POST");
		    con.setRequestProperty("User-Agent", "Mozilla/5.0");
		    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    con.setRequestProperty("charset", "utf-8");
		    con.setRequestProperty("Content-Length", Integer.toString( dataLength ));
		    con.setUseCaches( false );
		        	     
		    // Must be set before getOutputStream, or the connection refuses to send a request
		    // body.
		    con.setDoOutput(true);
		 
		    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		    wr.write(requestData);
		        
		    wr.flush();
		    wr.close();
		 
		    // For an HTTP error status, getInputStream on the next line throws an IOException,
		    // which ends in the catch below.
		    int responseCode = con.getResponseCode();
		 
		    // The reply is decoded with the platform default charset.
		    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		    String line;
		 
		    StringBuilder responseBuilder = new StringBuilder();
		 
		    // readLine drops line terminators, which is harmless for JSON because line breaks
		    // there are only whitespace.
		    while ((line = in.readLine()) != null) {
		    	responseBuilder.append(line);
		    }
		        
		    in.close();
		    
		    String responseData = responseBuilder.toString();
		
		    response.setResponseCode(responseCode);
		    response.setResponseText(responseData);
		
		    JSONObject jsonResponse = new JSONObject(responseData);
		
		    Boolean success = jsonResponse.getBoolean("success");
		    
		    if ((success != null) && (success)) {
		    	// getJSONObject throws if "data" is missing or is not an object, so a successful
		    	// reply without data still raises the gateway exception.
		    	return jsonResponse.getJSONObject("data");
		    }
		    else {
		    	// A reply whose "success" is false yields null rather than an exception, so
		    	// callers must check for it.
		    	return null;
		    }
	    }
	    catch (Exception e) {
	    	Log.e("Mobile Operator", "Cannot retrieve MSSP request response from gateway at address " + urlToSend, e);
	    	throw new CannotRetrieveResponseFromAldaRexMobileGatewayException("Cannot retrieve MSSP request response from gateway at address " + urlToSend, e);
	    }
		
	}
	
	
	public String getCellPhoneNumber() {
		return cellPhoneNumber;
	}

	public void setCellPhoneNumber(String cellPhoneNumber) {
		this.cellPhoneNumber = cellPhoneNumber;
	}

	/**
	 * Implementations get the phone number as a parameter, so the value set with
	 * setCellPhoneNumber is not used automatically.
	 */
	public abstract MobileCertProfile getCertificateInfo(String cellPhoneNumber) throws AldaRexException;

	public abstract ResponseSignDataPKCS1 signDataPKCS1(String cellPhoneNumber, String messageToShow, byte[] dataToSign) throws AldaRexException;
}
