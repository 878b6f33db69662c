/*
 * Parses a DER X.500 name, a SEQUENCE of SETs that each hold a SEQUENCE of object identifier and
 * value, into ArkCertificateRDN entries. Both value-taking constructors run parseRDNs at once,
 * which fills an ordered list of all entries, a map from type name to entry, and string fields for
 * seven common attributes. The byte constructor also keeps the raw bytes and only logs a parse
 * failure. The setters only replace stored values and never re-run the parse, so after a setter
 * call the list, map and fields may no longer match asn1.
 */
package com.quarivik.aldarex.certs;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERUTF8String;

public class ArkCertificateX500Name implements Serializable {

    /**
     * Transient, so it is null after deserialization while data and the parsed values survive.
     */
    private transient ASN1Encodable asn1;
    private byte[] data;
    /**
     * Raw types: list elements and map values are ArkCertificateRDN, and map keys are type names.
     */
    private List listOfRDN;
    private Map mapOfRDN;
    private String commonName;
    private String countryName;
    private String localityName;
    private String organizationalUnitName;
    private String organizationName;
    private String serialNumber;
    private String stateOrProvinceName;
    
    /**
     * Constructor.
     */
    public ArkCertificateX500Name() {
        
    }

    /**
     * Constructor.
     * @param obj
     */
    public ArkCertificateX500Name(ASN1Encodable obj) {
        // A structure that fails the casts in parseRDNs throws ClassCastException to the caller
        // here, unlike the byte constructor; data stays null on this path.
        this.asn1 = obj;
        parseRDNs();
    }
    
    /**
     * Constructor.
     * @param data
     */
    public ArkCertificateX500Name(byte[] data) {
        
        this.data = data;
        final ASN1StreamParser p = new ASN1StreamParser(data);
        // Any exception, including a cast failure inside parseRDNs, is caught and logged, so bad
        // input yields an object whose list, map and fields are null or only partly filled.
        try {
            this.asn1 = p.readObject().toASN1Primitive();
            parseRDNs();
        } catch (Exception e) {
            Log.e("AldaRex - ArkCertificateX500Name", "Cannot parse ASN.1 structure");
        }
    }

    private void parseRDNs() {
        
        if (this.asn1 == null) {
            Log.e("AldaRex - ArkCertificateX500Name", "No ASN.1 structure is defined for parsing");
            return;
        }
        
        // New collections on each run, so a parse never keeps entries from an earlier structure.
        this.listOfRDN = new ArrayList();
        this.mapOfRDN = new HashMap();
        
        final ASN1Sequence s1 = (ASN1Sequence)this.asn1;
        for (int seqIter=0; seqIter<s1.size(); seqIter++) {

            final ASN1Set set = (ASN1Set)s1.getObjectAt(seqIter);
            // Only the first attribute of each SET is read; any further values in a multi-valued
            // RDN are skipped.
            final ASN1Sequence s2 = (ASN1Sequence)set.getObjectAt(0);

            final ASN1ObjectIdentifier o = (ASN1ObjectIdentifier)s2.getObjectAt(0);
            final ASN1Encodable e = s2.getObjectAt(1);

            // Any other string type leaves the value null, and the entry is still recorded.
            String value = null;
            if (e instanceof DERPrintableString) {
                value = ((DERPrintableString)e).getString();
            } else if (e instanceof DERUTF8String) {
                value = ((DERUTF8String)e).getString();
            } else if (e instanceof DERIA5String) {
                value = ((DERIA5String)e).getString();
            }

            String typeName = o.getId();
            switch (o.getId()) {
                case "2.5.4.3":
                    typeName = "commonName";
                    this.commonName = value;
                    break;
                case "2.5.4.5":
                    typeName = "serialNumber";
                    this.serialNumber = value;
                    break;
                case "2.5.4.6":
                    typeName = "countryName";
                    this.countryName = value;
                    break;
                case "2.5.4.7":
                    typeName = "localityName";
                    this.localityName = value;
                    break;
                case "2.5.4.8":
                    typeName = "stateOrProvinceName";
                    this.stateOrProvinceName = value;
                    break;
                case "2.5.4.10":
                    typeName = "organizationName";
                    this.organizationName = value;
                    break;
                case "2.5.4.11":
                    typeName = "organizationalUnitName";
                    this.organizationalUnitName = value;
                    break;
                // These three get a readable name for the list and map but no field of their own.
                case "2.5.4.15":
                    typeName = "businessCategory";
                    break;
                case "2.5.4.17":
                    typeName = "postalCode";
                    break;
                case "2.5.4.2":
                    typeName = "knowledgeInformation";
                    break;
            }
            
            final ArkCertificateRDN arkRDN = new ArkCertificateRDN(typeName, o.getId(), value);

            // The list keeps every attribute in encoded order, while the map keeps the last entry
            // per type name: a name with two organizationalUnitName attributes lists both but maps
            // only the second, and the field also ends up holding the second.
            this.listOfRDN.add(arkRDN);
            this.mapOfRDN.put(typeName, arkRDN);

        }
    }
    
    
    /**
     * Getter.
     * @return
     */
    public ASN1Encodable getAsn1 () {
        return this.asn1;
    }
    
    /**
     * Getter.
     * @return
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * Getter.
     * @return
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Getter.
     * @return
     */
    public byte[] getData() {
        // Null when the object was built from an ASN1Encodable or through the no-argument
        // constructor.
        return data;
    }

    /**
     * Getter.
     * @return
     */
    public List getListOfRDN () {
        return listOfRDN;
    }

    /**
     * Getter.
     * @return
     */
    public String getLocalityName() {
        return localityName;
    }

    /**
     * Getter.
     * @return
     */
    public Map getMapOfRDN() {
        return mapOfRDN;
    }

    /**
     * Getter.
     * @return
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Getter.
     * @return
     */
    public String getOrganizationalUnitName() {
        return organizationalUnitName;
    }

    /**
     * Getter.
     * @return
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Getter.
     * @return
     */
    public String getStateOrProvinceName() {
        return stateOrProvinceName;
    }

    /**
     * @param asn1 the asn1 to set
     */
    public void setAsn1(ASN1Object asn1) {
        this.asn1 = asn1;
    }

    /**
     * Setter.
     * @param commonName
     */
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * Setter.
     * @param countryName
     */
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Setter.
     * @param data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Setter.
     * @param listOfRDN
     */
    public void setListOfRDN(List listOfRDN) {
        this.listOfRDN = listOfRDN;
    }

    /**
     * Setter.
     * @param localityName
     */
    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    /**
     * Setter.
     * @param mapOfRDN
     */
    public void setMapOfRDN(Map mapOfRDN) {
        this.mapOfRDN = mapOfRDN;
    }

    /**
     * Setter.
     * @param organizationName
     */
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * Setter.
     * @param organizationalUnitName
     */
    public void setOrganizationalUnitName(String organizationalUnitName) {
        this.organizationalUnitName = organizationalUnitName;
    }

    /**
     * Setter.
     * @param serialNumber
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Setter.
     * @param stateOrProvinceName
     */
    public void setStateOrProvinceName(String stateOrProvinceName) {
        this.stateOrProvinceName = stateOrProvinceName;
    }
    
}
