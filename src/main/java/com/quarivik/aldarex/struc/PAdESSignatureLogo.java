/*
 * Serializable holder for a signature logo in a PDF: the image bytes, a description, a page
 * number, a signature field name and two coordinate pairs, (x1, y1) and (x2, y2). The page number
 * and all four floats are 0 until set, and the logo bytes are stored and returned by reference.
 */
package com.quarivik.aldarex.struc;

import java.io.Serializable;

public class PAdESSignatureLogo implements Serializable{

	private String description;
	private byte[] logoData;
	private int pageNumber;
	private String signatureFieldName;
	/**
	 * Coordinates are kept exactly as given; nothing here checks that x1 is below x2 or y1 below
	 * y2.
	 */
	private float x1;
	private float y1;
	private float x2;
	private float y2;

	public String getDescription(){
		return description;
	}
	
	public byte[] getLogoData() {
		return logoData;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public String getSignatureFieldName() {
		return signatureFieldName;
	}
	
	public float getX1() {
		return x1;
	}
	
	public float getX2() {
		return x2;
	}
	
	public float getY1() {
		return y1;
	}
	
	public float getY2() {
		return y2;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setLogoData(byte[] logoData) {
		this.logoData = logoData;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}
	
	public void setX1(float x1) {
		this.x1 = x1;
	}
	
	public void setX2(float x2) {
		this.x2 = x2;
	}
	
	public void setY1(float y1) {
		this.y1 = y1;
	}
	
	public void setY2(float y2) {
		this.y2 = y2;
	}
}
