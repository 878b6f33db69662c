/*
 * Reads the DER Extensions sequence of an X.509 v3 certificate, either from raw bytes or from an
 * already decoded [3]-tagged object. It keeps each extension both as a raw entry and, for key
 * usage, QC statements, certificate policies and the authority and subject key identifiers, as
 * decoded fields. The constructors fill data and asn1, then parse walks the sequence, records each
 * extension it reaches in the extensions list and hands the recognised ones to a private parser
 * chosen by OID. Each private parser finds the extnValue octet string, decodes its content and
 * stores the result through a setter, so a getter returns null for an extension that was absent or
 * failed to decode. Errors are logged rather than thrown, and whatever was parsed before them
 * stays in place.
 */
package com.quarivik.aldarex.certs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERBMPString;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROctetStringParser;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSequenceParser;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.DERUniversalString;
import org.spongycastle.asn1.DERVisibleString;
import org.spongycastle.asn1.x509.DisplayText;
import org.spongycastle.asn1.x509.UserNotice;

public class ArkX509v3Extensions implements Serializable {

    /**
     * Transient, so after Java deserialization it is null and only the bytes in data survive. When
     * set before parse runs, parse reads from it instead of decoding data, and it must be a tagged
     * object whose inner object is the Extensions sequence.
     */
    private transient ASN1Object asn1;
    /**
     * DER bytes: the bare Extensions sequence when given to the byte constructor, or the full
     * encoding of the supplied ASN.1 object otherwise.
     */
    private byte[] data;

    private ArkX509CertificateKeyUsage keyUsage;

    private byte[] authorityKeyIdentifier;
    private byte[] subjectKeyIdentifier;

    private X509QCStatements qcStatements;

    private List<ArkX509CertificatePolicy> certificatePolicies;

    /**
     * One entry per extension reached by parse, in encoding order, including extensions that have
     * no dedicated parser.
     */
    private List<ArkX509v3Extension> extensions;

    /**
     * Parses nothing: every decoded field stays null and only the extensions list exists, empty.
     */
    public ArkX509v3Extensions() {
        this.setExtensions(new ArrayList<ArkX509v3Extension>());
    }

    /**
     * Expects the DER Extensions SEQUENCE without the certificate's [3] wrapper, which parse adds
     * itself. Decoding errors are logged inside parse, so this returns normally with whatever was
     * read.
     */
    public ArkX509v3Extensions(byte[] data) {
        this.setExtensions(new ArrayList<ArkX509v3Extension>());
        this.setData(data);

        this.parse();
    }

    /**
     * Because asn1 is set before parse runs, parse uses it directly and does not decode data. A
     * null argument or a failing getEncoded is caught here and logged, and nothing is parsed.
     */
    public ArkX509v3Extensions(ASN1Object asn1) {
        this.setExtensions(new ArrayList<ArkX509v3Extension>());
        this.setAsn1(asn1);
        try {
            this.setData(asn1.getEncoded());
            this.parse();
        } catch (Exception ex) {
            Log.e(this.getLogTag(),"Cannot parse X509 v3 extension");
        }
    }

    /**
     * The search starts at index 1 to skip extnID and stops at the first octet string, which steps
     * over the optional critical BOOLEAN. The octets hold a DER BIT STRING, and only its first
     * byte is kept, so only key usage bits 0 to 7 reach ArkX509CertificateKeyUsage.
     */
    private void parseKeyUsage(DERSequence derSequence) {
        DEROctetString keyUsageDer = null;
        try {
            for (int kui = 1; kui < derSequence.size(); kui++) {
                ASN1Encodable derParsedSeq = derSequence.getObjectAt(kui);
                if (derParsedSeq instanceof DEROctetString) {
                    keyUsageDer = (DEROctetString) derParsedSeq;
                    break;
                }
            }
            if (keyUsageDer != null) {
                ASN1StreamParser derParser = new ASN1StreamParser(keyUsageDer.getOctets());
                // If the octets hold anything but a bit string, this cast throws, the catch logs
                // it and keyUsage stays unset.
                DERBitString kuBitString = (DERBitString) derParser.readObject();
                // intValue holds the first byte in its low 8 bits, pad bits cleared, and the byte
                // cast keeps that byte. For example, a one-byte string 0xC0 with 6 pad bits gives 0xC0.
                byte [] kuData = {(byte) kuBitString.intValue()};
                this.setKeyUsage(new ArkX509CertificateKeyUsage(kuData));
            }
        } catch (Exception ex) {
            Log.e(this.getLogTag(),"Cannot parse key usage", ex);
        }
    }

    /**
     * Uses the same extnValue lookup as parseKeyUsage. The octets should hold the KeyIdentifier
     * OCTET STRING, and the branches accept whichever object the stream parser returns, unwrapping
     * it to raw bytes. Any other object type, or no octet string at all, leaves
     * subjectKeyIdentifier null.
     */
    private void parseSubjectKeyIdentifier(DERSequence derSequence) {
        DEROctetString keyIdRawDer = null;
        int ski = 1;
        /* find ID data octet string */
        while(ski < derSequence.size()) {
            ASN1Encodable derParsedSeq = derSequence.getObjectAt(ski);
            if (derParsedSeq instanceof DEROctetString) {
                keyIdRawDer = (DEROctetString) derParsedSeq;
                break;
            }
            ski++;
        }
        if (keyIdRawDer != null) {
            try {
                ASN1StreamParser derParser = new ASN1StreamParser(keyIdRawDer.getOctets());
                ASN1Encodable derParsedStruct = derParser.readObject();
                if (derParsedStruct instanceof DERSequenceParser) {
                    DEROctetString keyIdentifierRaw = (DEROctetString)((DERSequenceParser)derParsedStruct).toASN1Primitive();
                    this.setSubjectKeyIdentifier(keyIdentifierRaw.getOctets());
                } else if (derParsedStruct instanceof DEROctetStringParser) {
                    DEROctetString keyIdentifierRaw = (DEROctetString)((DEROctetStringParser)derParsedStruct).toASN1Primitive();
                    this.setSubjectKeyIdentifier(keyIdentifierRaw.getOctets());
                } else if (derParsedStruct instanceof DEROctetString) {
                    this.setSubjectKeyIdentifier(((DEROctetString)derParsedStruct).getOctets());
                }
            } catch (Exception ex) {
                Log.e(this.getLogTag(),"Cannot parse ASN.1", ex);
            }
        }

    }

    /**
     * The extnValue content is read as an AuthorityKeyIdentifier SEQUENCE whose element 0 is taken
     * as the context-tagged keyIdentifier. A failed cast, for example when the content is not a
     * sequence, is logged and leaves authorityKeyIdentifier null.
     */
    private void parseAuthorityKeyIdentifier(DERSequence derSequence) {
        DEROctetString keyIdRawDer = null;
        int aki = 1;
        /* find ID data octet string */
        while(aki < derSequence.size()) {
            ASN1Encodable derParsedSeq = derSequence.getObjectAt(aki);
            if (derParsedSeq instanceof DEROctetString) {
                keyIdRawDer = (DEROctetString) derParsedSeq;
                break;
            }
            aki++;
        }
        if (keyIdRawDer != null) {
            try {

                ASN1StreamParser derParser = new ASN1StreamParser(keyIdRawDer.getOctets());
                DERSequenceParser derParsedStruct = (DERSequenceParser) derParser.readObject();

                DERSequence derParsedStructData = (DERSequence) derParsedStruct.toASN1Primitive();
                DERTaggedObject kidIdRaw = (DERTaggedObject) derParsedStructData.getObjectAt(0);

                // Encodes the tagged object itself with its tag and length, so the id bytes follow
                // those header bytes.
                byte[] keyIdentifierDer = kidIdRaw.toASN1Primitive().getEncoded();

                /* remove first two bytes (type = context specific and length) */
                ByteArrayOutputStream keyIdData = new ByteArrayOutputStream();
                // For a 20-byte key id the encoding is 22 bytes, and copying 20 bytes from offset
                // 2 yields exactly the id. The two-byte header holds while the length fits in one
                // byte, that is for ids under 128 bytes.
                keyIdData.write(keyIdentifierDer, 2, (keyIdentifierDer.length - 2));

                this.setAuthorityKeyIdentifier(keyIdData.toByteArray());
            } catch (Exception ex) {
                Log.e(this.getLogTag(),"Cannot parse authority key identifier", ex);
            }
        }

    }

    /**
     * The content is a SEQUENCE of PolicyInformation, each a policy OID optionally followed by a
     * SEQUENCE of qualifiers. The list is replaced on every call, so a repeated extension keeps
     * only the last one's policies.
     */
    private void parseCertificatePolicies(DERSequence derSequence) {
        DEROctetString certPolDataDer = null;
        DERSequence derParsedStructData = null;
        int cpi = 1;
        while(cpi < derSequence.size()) {
            ASN1Encodable derParsedSeq = derSequence.getObjectAt(cpi);
            if (derParsedSeq instanceof DEROctetString) {
                certPolDataDer = (DEROctetString) derParsedSeq;
                break;
            }
            cpi++;
        }

        if (certPolDataDer != null) {
            try {
                ASN1StreamParser derParser = new ASN1StreamParser(certPolDataDer.getOctets());
                DERSequenceParser derParsedStruct = (DERSequenceParser) derParser.readObject();
                derParsedStructData = (DERSequence) derParsedStruct.toASN1Primitive();
            } catch (Exception ex) {
                Log.e(this.getLogTag(), "Cannot parse certificate policy data");
            }

            this.setCertificatePolicies(new ArrayList<ArkX509CertificatePolicy>());

            // The size call, the cast of each policy and the OID read sit outside the inner try.
            // If one of them throws, including when decoding above failed and left
            // derParsedStructData null, the exception reaches parse's catch and ends processing of
            // the remaining extensions.
            for (int pi = 0; pi < derParsedStructData.size(); pi++) {
                ArkX509CertificatePolicy certPolicy = new ArkX509CertificatePolicy();
                DERSequence cpd = (DERSequence) derParsedStructData.getObjectAt(pi);
                try {
                    certPolicy.setData(cpd.getEncoded());
                } catch (Exception dex) {
                    Log.e(this.getLogTag(), "Cannot set certificate policy data");
                }
                certPolicy.setOid(((ASN1ObjectIdentifier)cpd.getObjectAt(0)).getId());
                // A policy without qualifiers has no element 1, so this lookup throws, the catch
                // logs it, and the policy is still added with only its data and OID.
                try {
                    DERSequence cpseq = (DERSequence)cpd.getObjectAt(1);
                    for (int cpsi = 0; cpsi < cpseq.size(); cpsi++) {
                        DERSequence qcps = (DERSequence) cpseq.getObjectAt(cpsi);
                        // Each qualifier is a qualifier OID followed by its value. When several
                        // qualifiers share an OID, the later one's text overwrites the earlier
                        // one.
                        String oid = ((ASN1ObjectIdentifier) qcps.getObjectAt(0)).getId();
                        switch (oid) {
                            // id-qt-cps: the value is a CPS pointer string. The break in the else
                            // branch leaves only the switch, so an unsupported string type skips
                            // this qualifier and the loop goes on to the next.
                            case "1.3.6.1.5.5.7.2.1":
                                ASN1Encodable derCps = qcps.getObjectAt(1);
                                String cpsText = "";
                                if (derCps instanceof DERUTF8String) {
                                    cpsText = ((DERUTF8String)derCps).getString();
                                } else if (derCps instanceof DERIA5String) {
                                    cpsText = ((DERIA5String)derCps).getString();
                                } else if (derCps instanceof DERVisibleString) {
                                    cpsText = ((DERVisibleString)derCps).getString();
                                } else if (derCps instanceof DERBMPString) {
                                    cpsText = ((DERBMPString)derCps).getString();
                                } else {
                                    break;
                                }
                                certPolicy.setCpsText(cpsText);
                                break;
                            // id-qt-unotice. The value is a UserNotice; its explicitText is used
                            // only when present and one of the listed string types; otherwise it
                            // is skipped.
                            case "1.3.6.1.5.5.7.2.2":
                                DisplayText explicitText = UserNotice.getInstance(qcps.getObjectAt(1)).getExplicitText();
                                // A null here fails every instanceof test below and so reaches the
                                // else branch's break.
                                ASN1Encodable derUnot = explicitText == null ? null : explicitText.toASN1Primitive();
                                String unotText = "";
                                if (derUnot instanceof DERUTF8String) {
                                    unotText = ((DERUTF8String)derUnot).getString();
                                } else if (derUnot instanceof DERIA5String) {
                                    unotText = ((DERIA5String)derUnot).getString();
                                } else if (derUnot instanceof DERVisibleString) {
                                    unotText = ((DERVisibleString)derUnot).getString();
                                } else if (derUnot instanceof DERBMPString) {
                                    unotText = ((DERBMPString)derUnot).getString();
                                } else {
                                    break;
                                }
                                certPolicy.setUnoticeText(unotText);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(this.getLogTag(), "Cannot parse certificate policies");
                }
                this.getCertificatePolicies().add(certPolicy);
            }
        }
    }

    /**
     * The content is a SEQUENCE of QCStatement, each a statement OID optionally followed by
     * statement info. A new X509QCStatements replaces any earlier one before the loop, so after a
     * failure partway the flags set for earlier statements remain and later statements are not
     * read. OIDs not matched below are ignored.
     */
    private void parseQcStatements(DERSequence derSequence) {
        DEROctetString qcDataDer = null;
        int qi = 1;
        while(qi < derSequence.size()) {
            ASN1Encodable derParsedSeq = derSequence.getObjectAt(qi);
            if (derParsedSeq instanceof DEROctetString) {
                qcDataDer = (DEROctetString) derParsedSeq;
                break;
            }
            qi++;
        }

        if (qcDataDer != null) {
            try {
                ASN1StreamParser derParser = new ASN1StreamParser(qcDataDer.getOctets());
                DERSequenceParser derParsedStruct = (DERSequenceParser) derParser.readObject();
                DERSequence derParsedStructData = (DERSequence) derParsedStruct.toASN1Primitive();

                this.setQcStatements(new X509QCStatements());

                for(int statementIndex = 0; statementIndex < derParsedStructData.size(); statementIndex++) {
                    DERSequence qcsvd = (DERSequence) derParsedStructData.getObjectAt(statementIndex);
                    String oid = ((ASN1ObjectIdentifier) qcsvd.getObjectAt(0)).getId();
                    switch (oid) {
                        // ETSI QcCompliance carries no info, so its presence alone sets the flag.
                        case "0.4.0.1862.1.1":
                            this.getQcStatements().setEtsiQcsCompliance(true);
                            break;

                        // The text is optional and kept only when it is one of the four string
                        // types tested; otherwise compliance5070Text stays null.
                        case "2.16.792.1.61.0.1.5070.1.1":
                            this.getQcStatements().setCompliance5070(true);
                            if (qcsvd.size() > 1) {
                                ASN1Encodable compText = qcsvd.getObjectAt(1);
                                if (compText instanceof DERUTF8String) {
                                    this.getQcStatements().setCompliance5070Text(((DERUTF8String)compText).getString());
                                } else if (compText instanceof DERUniversalString) {
                                    this.getQcStatements().setCompliance5070Text(((DERUniversalString)compText).getString());
                                } else if (compText instanceof DERIA5String) {
                                    this.getQcStatements().setCompliance5070Text(((DERIA5String)compText).getString());
                                } else if (compText instanceof DERPrintableString) {
                                    this.getQcStatements().setCompliance5070Text(((DERPrintableString)compText).getString());
                                }
                            }
                            break;

                        // ETSI QcLimitValue: the info is a SEQUENCE of currency, amount and
                        // exponent. The currency may be an alphabetic PrintableString or a numeric
                        // INTEGER, so an INTEGER 123 is stored as the string "123"; any other type
                        // leaves currency null.
                        case "0.4.0.1862.1.2":
                            this.getQcStatements().setQcsLimitValue(new X509_ETSI_QcsLimitValue());

                            DERSequence limitValueData = (DERSequence) qcsvd.getObjectAt(1);
                            ASN1Encodable currencyRaw = limitValueData.getObjectAt(0);
                            if (currencyRaw instanceof DERPrintableString) {
                                this.getQcStatements().getQcsLimitValue().setCurrency(((DERPrintableString)currencyRaw).getString());
                            } else if (currencyRaw instanceof ASN1Integer) {
                                this.getQcStatements().getQcsLimitValue().setCurrency((new Integer(((ASN1Integer)currencyRaw).getPositiveValue().intValue()).toString()));
                            }

                            ASN1Integer amountRaw = (ASN1Integer)limitValueData.getObjectAt(1);
                            this.getQcStatements().getQcsLimitValue().setAmount(amountRaw.getPositiveValue().intValue());

                            ASN1Integer exponentRaw = (ASN1Integer) limitValueData.getObjectAt(2);
                            this.getQcStatements().getQcsLimitValue().setExponent(exponentRaw.getPositiveValue().intValue());

                            // Computed from the stored amount and exponent, so it must come after
                            // both setters. For amount 5 and exponent 3 the value is 5 × 10^3 =
                            // 5000.0.
                            this.getQcStatements().getQcsLimitValue().setValue(
                                    this.getQcStatements().getQcsLimitValue().getAmount() *
                                    (Math.pow(10d, this.getQcStatements().getQcsLimitValue().getExponent()))
                            );
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(this.getLogTag(),"Cannot parse QC statements", ex);
            }
        }
    }

    public static String getLogTag() {
        return "ArkX509v3Extensions";
    }

    /**
     * Decodes the Extensions sequence from data only when no ASN.1 object was supplied, and wraps
     * it in the certificate's [3] tag. The loop then reads the tagged object's inner sequence.
     */
    private void parse() {
        try {
            if (this.getAsn1() == null) {
                this.setAsn1(new DERTaggedObject(3, ((DERSequenceParser)(new ASN1StreamParser(this.getData())).readObject()).toASN1Primitive()));
            }

            for (int i = 0; i < ((DERSequence)((ASN1TaggedObject)this.getAsn1()).getObject()).size(); i++) {
                // Each element is one Extension: extnID, an optional critical BOOLEAN and the
                // extnValue octet string.
                DERSequence extSeq = (DERSequence) ((DERSequence)((ASN1TaggedObject)this.getAsn1()).getObject()).getObjectAt(i);
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) extSeq.getObjectAt(0);
                // The full DER of the Extension, with OID and criticality included, not just
                // extnValue.
                byte[] extData = extSeq.getEncoded();

                // Added before dispatch, so unrecognised extensions and ones whose decoding fails
                // later still appear in the list.
                this.getExtensions().add(new ArkX509v3Extension(oid.getId(), extData));

                // dispatch on the extension OID
                switch (oid.getId()) {
                    // The matched OIDs are keyUsage, qcStatements, certificatePolicies,
                    // authorityKeyIdentifier and subjectKeyIdentifier. A repeated OID runs its
                    // parser again and overwrites the earlier result.
                    case "2.5.29.15":
                        this.parseKeyUsage(extSeq);
                        break;
                    case "1.3.6.1.5.5.7.1.3":
                        this.parseQcStatements(extSeq);
                        break;
                    case "2.5.29.32":
                        this.parseCertificatePolicies(extSeq);
                        break;
                    case "2.5.29.35":
                        this.parseAuthorityKeyIdentifier(extSeq);
                        break;
                    case "2.5.29.14":
                        this.parseSubjectKeyIdentifier(extSeq);
                        break;
                }

            }
        } catch (Exception ex) {
            // Any exception that escapes the loop stops it; extensions read before that stay in
            // the list and their decoded fields stay set.
            Log.e(this.getLogTag(),"Cannot parse X509 certificate v3 extensions", ex);
        }
    }

    public ASN1Object getAsn1() {
        return asn1;
    }

    public byte[] getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public List<ArkX509CertificatePolicy> getCertificatePolicies() {
        // Null until a certificatePolicies extension is reached.
        return certificatePolicies;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the list itself, so changes made by the caller alter this object's state.
     */
    public List<ArkX509v3Extension> getExtensions() {
        return extensions;
    }

    /**
     * Null when the extension was absent or its bit string could not be read.
     */
    public ArkX509CertificateKeyUsage getKeyUsage() {
        return keyUsage;
    }

    public X509QCStatements getQcStatements() {
        return qcStatements;
    }

    public byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    /**
     * parse reads this only during construction, so setting it later does not re-parse.
     */
    public void setAsn1(ASN1Object asn1) {
        this.asn1 = asn1;
    }

    public void setAuthorityKeyIdentifier(byte[] authorityKeyIdentifier) {
        this.authorityKeyIdentifier = authorityKeyIdentifier;
    }

    public void setCertificatePolicies(List<ArkX509CertificatePolicy> certificatePolicies) {
        this.certificatePolicies = certificatePolicies;
    }

    /**
     * Stores the reference only; it neither re-parses nor updates asn1.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExtensions(List<ArkX509v3Extension> extensions) {
        this.extensions = extensions;
    }

    public void setKeyUsage(ArkX509CertificateKeyUsage keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setQcStatements(X509QCStatements qcStatements) {
        this.qcStatements = qcStatements;
    }

    public void setSubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }
}
