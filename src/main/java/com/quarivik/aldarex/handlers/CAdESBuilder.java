/*
 * Builds a CMS SignedData (CAdES) structure with Spongy Castle and writes its DER encoding. sign
 * fills in the content digest, then buildContentInfo assembles the version, digest algorithms,
 * encapsulated content, the signer certificate and one SignerInfo. Inside SignerInfo the signed
 * attributes are built and hashed before the device is asked for the signature value, because that
 * hash reaches it through the task as digestToBeSigned. For deferred devices the encoded signed
 * attributes are stored on the task and reused on a later call, so the same bytes get signed.
 * extractOriginalContent walks the structure back to recover attached content.
 */
package com.quarivik.aldarex.handlers;

import android.util.Log;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.constants.AldaRexConstant;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotBuildASN1StructureException;
import com.quarivik.aldarex.exceptions.CannotConnectToTSSException;
import com.quarivik.aldarex.exceptions.CannotSignCAdESException;
import com.quarivik.aldarex.exceptions.UndefinedDigestAlgorithmException;
import com.quarivik.aldarex.license.LicenseDurationExpiredException;
import com.quarivik.aldarex.license.LicenseInvalidException;
import com.quarivik.aldarex.license.LicenseManager;
import com.quarivik.aldarex.license.LicenseNotCheckedException;
import com.quarivik.aldarex.license.NumberOfAllowedUsersExceededException;
import com.quarivik.aldarex.license.UnlicensedModuleException;
import com.quarivik.aldarex.tasks.CAdESSigningTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSequenceParser;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.DERUTF8String;

public class CAdESBuilder extends AbstractAldaRexHandler<CAdESSigningTask> {

    /**
     * Runs the license check. Any of the listed license exceptions is logged and the constructor
     * returns normally, so the instance is still created.
     */
    public CAdESBuilder() {
        try {
            LicenseManager.getInstance().check();
        } catch (LicenseNotCheckedException e) {
            Log.e("AldaRex - CAdES Builder", "Invalid license", e);
            return;
        } catch (LicenseDurationExpiredException e) {
            Log.e("AldaRex - CAdES Builder", "Invalid license", e);
            return;
        } catch (UnlicensedModuleException e) {
            Log.e("AldaRex - CAdES Builder", "Invalid license", e);
            return;
        } catch (NumberOfAllowedUsersExceededException e) {
            Log.e("AldaRex - CAdES Builder", "Invalid license", e);
            return;
        } catch (LicenseInvalidException e) {
            Log.e("AldaRex - CAdES Builder", "Invalid license", e);
            return;
        }

    }

    /**
     * The array elements are evaluated left to right, so the signer parts are built after the
     * version, algorithms, content and certificate. The SignedData sequence sits under explicit
     * tag [0] after the SignedData identifier. AldaRexException passes through unchanged; any
     * other failure is wrapped in CannotBuildASN1StructureException.
     */
    private ASN1Object buildContentInfo(ArkSigningDevice device, CAdESSigningTask task) throws AldaRexException {
        try {
            return new DERSequence(new ASN1Encodable[]{
                    new ASN1ObjectIdentifier(CAdESBuilder.OID_SIGNED_DATA_PKCS7),
                    new DERTaggedObject(true, 0,
                            new DERSequence(new ASN1Encodable[]{
                                    cmsVersion(task),
                                    sha256DigestAlgorithms(),
                                    buildEncapContent(task),
                                    buildCertificates(task),
                                    signerInfos(device, task),
                            })
                    )
            });
        } catch (AldaRexException e) {
            Log.e("AldaRex - CAdES Builder", "Cannot encode content info of CAdES Signature", e);
            throw e;
        } catch (Exception e) {
            Log.e("AldaRex - CAdES Builder", "Cannot encode content info of CAdES Signature", e);
            throw new CannotBuildASN1StructureException(e);
        }
    }

    /**
     * Produces a one-element SET holding the SHA-256 identifier with NULL parameters. The same
     * identifier is repeated in the SignerInfo digest algorithm field.
     */
    private static ASN1Object sha256DigestAlgorithms() throws AldaRexException {
        return new DERSet(
                new DERSequence(
                        new ASN1Object[]{
                                new ASN1ObjectIdentifier(CAdESBuilder.OID_DIGEST_SHA_256),
                                DERNull.INSTANCE
                        }
                )
        );
    }

    /**
     * The same task value is used for both the SignedData and the SignerInfo version fields.
     */
    private static ASN1Object cmsVersion(CAdESSigningTask task) throws AldaRexException {
        return new ASN1Integer(task.getCmsVersion());
    }

    /**
     * With attached content, the encapsulated content carries the raw bytes as an OCTET STRING
     * under explicit [0]. Otherwise only the content type is present. extractOriginalContent tells
     * the two apart by sequence size, 2 versus 1.
     */
    private static ASN1Object buildEncapContent(CAdESSigningTask task) throws AldaRexException {
        if(task.isIsContentAttached())
            return new DERSequence(new ASN1Object[]{
                    new ASN1ObjectIdentifier(CAdESBuilder.OID_PKCS7_DATA),
                    new DERTaggedObject(
                            true, 0,
                            new DEROctetString(task.getContent())
                    )
            });
        else
            return new DERSequence(new ASN1Object[]{
                    new ASN1ObjectIdentifier(CAdESBuilder.OID_PKCS7_DATA)
            });
    }

    /**
     * Embeds only the signing certificate, parsed back from its DER encoding, as the [0]
     * certificates field. Bytes that do not parse as a sequence raise IOException, which
     * buildContentInfo wraps.
     */
    private static ASN1Object buildCertificates(CAdESSigningTask task) throws IOException, CertificateEncodingException, AldaRexException {
        return new DERTaggedObject(true, 0,
                ASN1Sequence.fromByteArray(task.getSigningCertificate().getEncoded())
        );
    }

    private ASN1Object signerInfos(ArkSigningDevice device, CAdESSigningTask task) throws IOException, UndefinedDigestAlgorithmException, NoSuchAlgorithmException, CertificateException, CannotConnectToTSSException, AldaRexException {
        return new DERSet(signerInfo(device, task));
    }

    /**
     * Field order follows SignerInfo: version, signer identifier, digest algorithm, signed
     * attributes, signature algorithm, signature value, then optional unsigned attributes.
     * signedAttributes must run before buildSignatureValue, since it sets the digest the device
     * signs.
     */
    private ASN1Object signerInfo(ArkSigningDevice device, CAdESSigningTask task) throws AldaRexException {
        List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();

        list.add(new ASN1Integer(task.getCmsVersion()));
        list.add(issuerAndSerial(task));
        // Signer digest algorithm, fixed to SHA-256 with NULL parameters, the same as in
        // sha256DigestAlgorithms.
        list.add(new DERSequence(new ASN1Object[]{
                new ASN1ObjectIdentifier(OID_DIGEST_SHA_256),
                DERNull.INSTANCE
        }));
        list.add(signedAttributes(device, task));
        list.add(sha256RsaAlgorithmIdentifier());
        list.add(buildSignatureValue(device, task));

        // For EST and higher signature types, unsignedAttributes reaches unsupportedTimestamp,
        // which throws UnlicensedModuleException, so such tasks end in that exception here.
        if(task.getSignatureType() >= AldaRexConstant.SIGNATURE_TYPE_EST) {
            list.add(unsignedAttributes(task));
        }

        // The list is copied into an array for the DERSequence constructor; a sequence keeps this
        // order, unlike a DERSet.
        ASN1Encodable[] encodableArray = new ASN1Encodable[list.size()];
        for(int x=0; x<list.size(); x++)
            encodableArray[x] = list.get(x);

        return new DERSequence(encodableArray);
    }

    /**
     * Identifies the signer by the issuer Name taken directly from the certificate's TBS structure
     * together with the serial number, so the issuer bytes match the certificate exactly.
     */
    private static ASN1Object issuerAndSerial(CAdESSigningTask task ) throws AldaRexException {
        ASN1Sequence issuer = signerCertificateIssuer(task);
        BigInteger serial = signerCertificateSerial(task);

        return new DERSequence(
                new ASN1Object[] {
                        issuer, new ASN1Integer(serial)
                }
        );
    }

    /**
     * A signature value already on the task is reused as it is. Otherwise the device signs
     * task.getDigestToBeSigned() and the result is stored on the task.
     */
    private static ASN1Object buildSignatureValue(ArkSigningDevice device, CAdESSigningTask task) throws AldaRexException {
        if(task.getSignatureValue() == null)
            task.setSignatureValue(device.signPKCS1InSession(task.getSigningCertificate(), task.getDigestToBeSigned()));

        return new DEROctetString(task.getSignatureValue());
    }

    /**
     * Collects unsigned attributes into a SET under implicit tag [1]. The only entry comes from
     * unsupportedTimestamp, so for the types that call this method it ends in an exception.
     */
    private static ASN1Object unsignedAttributes(CAdESSigningTask task) throws AldaRexException {
        List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();

        if(task.getSignatureType() >= AldaRexConstant.SIGNATURE_TYPE_EST) {
            list.add(unsupportedTimestamp());
        }

        ASN1Encodable[] encodableArray = new ASN1Encodable[list.size()];
        for(int x=0; x<list.size(); x++)
            encodableArray[x] = list.get(x);

        return new DERTaggedObject(
                false, 1,
                new DERSet(encodableArray)
        );
    }

    /**
     * A custom signing time, when set, is turned into a Date; otherwise the current instant is
     * used. The UTC calendar only supplies the current Date, which DERUTCTime then encodes.
     */
    private static DERSequence signingTimeAttribute(CAdESSigningTask task) {
        return new DERSequence(
                new ASN1Object[] {
                        new ASN1ObjectIdentifier(OID_SIGNING_TIME),
                        new DERSet(
                                new DERUTCTime(
                                        task.getCustomSigningTime() != null?
                                                new Date(task.getCustomSigningTime()):
                                                Calendar.getInstance(
                                                        TimeZone.getTimeZone("UTC")
                                                ).getTime()
                                )
                        )
                }
        );
    }

    /**
     * Builds the ESSCertIDv2 from the inside out. The issuer Name becomes a GeneralName
     * directoryName [4] inside a one-element GeneralNames sequence, which is paired with the
     * serial as IssuerSerial. That is then combined with the certificate's SHA-256 hash. The hash
     * algorithm field is omitted, which leaves its default of SHA-256.
     */
    private static DERSequence signingCertificateV2Attribute(ArkX509Certificate certificate) throws AldaRexException {
        ASN1Sequence issuer = extractIssuer(certificate.asX509Certificate());
        BigInteger serial = extractSerialNumber(certificate.asX509Certificate());

        // GeneralName [4] directoryName
        ASN1TaggedObject tagged = new DERTaggedObject(4, issuer);
        DERSequence issuerAndSerial = new DERSequence(tagged);
        issuerAndSerial = new DERSequence(new ASN1Object[] {
                issuerAndSerial,
                new ASN1Integer(serial)
        });

        DERSequence essCert = new DERSequence(
                new ASN1Object[] {
                        new DEROctetString(certificate.getCertificateDigestSha256()),
                        issuerAndSerial
                }
        );

        // Two wrappings: the first forms the certs SEQUENCE OF ESSCertIDv2, the second the
        // SigningCertificateV2 sequence that holds it, with no policies field.
        DERSequence signingCertSeq = new DERSequence(essCert);
        signingCertSeq = new DERSequence(signingCertSeq);

        DERSet signingCertificateV2 = new DERSet(signingCertSeq);

        return new DERSequence(
                new ASN1Object[] {
                        new ASN1ObjectIdentifier(OID_SIGNING_CERTIFICATE_V2),
                        signingCertificateV2
                }
        );
    }

    /**
     * Carries the content digest computed in sign or supplied on the task. It binds the signed
     * attributes to the content even when the content is detached.
     */
    private static DERSequence messageDigestAttribute(byte[] contentDigest) {
        return new DERSequence(
                new ASN1Object[] {
                        new ASN1ObjectIdentifier(OID_MESSAGE_DIGEST),
                        new DERSet(
                                new DEROctetString(contentDigest)
                        )
                }
        );
    }

    private static DERSequence contentTypeAttribute() {
        return new DERSequence(
                new ASN1Object[] {
                        new ASN1ObjectIdentifier(OID_CONTENT_TYPE),
                        new DERSet(
                                new ASN1ObjectIdentifier(OID_PKCS7_DATA)
                        )
                }
        );
    }

    /**
     * Has two paths. For a deferred device with stored attribute bytes, the stored [0] object is
     * parsed and re-tagged implicitly from its primitive, so the exact earlier bytes are reused
     * and digestToBeSigned keeps its earlier value. Otherwise the attributes are built, and the
     * digest to sign is taken over the DERSet encoding with its universal SET tag. Only then is
     * the set wrapped as implicit [0] for the SignerInfo; hashing the tagged form would give a
     * different digest.
     */
    private ASN1Object signedAttributes(ArkSigningDevice device, CAdESSigningTask task) throws AldaRexException {
        ASN1Object signedAttributes;

        if(task.getSignedAttributesData() != null && device.isSigningDeferred()) {
            try {
                // ASN1InputStream reads one object from the stored bytes. getInstance fails if it
                // is not a tagged object, and that failure is reported as
                // CannotBuildASN1StructureException.
                ASN1TaggedObject object = ASN1TaggedObject.getInstance(new ASN1InputStream(task.getSignedAttributesData()).readObject());
                signedAttributes = new DERTaggedObject(false, 0, object.toASN1Primitive());
            } catch(Exception e) {
                Log.e("AldaRex - CAdES Builder", "Cannot build signed attributes", e);
                throw new CannotBuildASN1StructureException(e);
            }
        } else {
            List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();
            list.add(contentTypeAttribute());
            // The signing time uses the current instant when no custom time is set, so rebuilding
            // the attributes later would change the digest. The deferred path avoids that.
            if(task.isAddSigningTime()) list.add(signingTimeAttribute(task));
            list.add(messageDigestAttribute(task.getContentDigest()));
            list.add(signingCertificateV2Attribute(task.getSigningCertificate()));
            // The signing profile attribute is added only when a profile is set and the subtype is
            // at least 2; lower subtypes omit it.
            if(task.getSigningProfile() != null && task.getSignatureSubType() >= 2) {
                list.add(signingProfileAttribute(task));
            }

            ASN1Encodable[] encodableArray = new ASN1Encodable[list.size()];
            for(int x=0; x<list.size(); x++)
                encodableArray[x] = list.get(x);

            // DERSet sorts its elements by their encodings, so the list order does not fix the
            // output order. The digest below is taken over the sorted encoding.
            DERSet signedSet = new DERSet(encodableArray);
            try {
                task.setDigestToBeSigned(calculateDigest(task, signedSet.getEncoded()));
            } catch (Exception e) {
                Log.e("AldaRex - CAdES Builder", "Cannot calculate digest", e);
                throw new CannotBuildASN1StructureException(e);
            }
            signedAttributes = new DERTaggedObject(false, 0, signedSet);

            try {
                // The bytes are stored only for deferred devices, so a later call can take the
                // first branch and reproduce identical attribute bytes.
                if(device.isSigningDeferred()) {
                    task.setSignedAttributesData(signedAttributes.getEncoded());
                }
            } catch(Exception e) {
                Log.e("AldaRex - CAdES Builder", "Cannot build signed attributes", e);
                throw new CannotBuildASN1StructureException(e);
            }
        }

        return signedAttributes;
    }

    /**
     * Builds an attribute whose value SET holds one sequence. That sequence contains the profile
     * OID; a hash block made of an algorithm identifier (the SHA-256 OID without parameters) and
     * the profile digest; and two qualifiers. One qualifier carries the profile URI as an
     * IA5String, the other the description as a UTF8String inside a sequence.
     */
    private static DERSequence signingProfileAttribute(CAdESSigningTask task) throws AldaRexException {
        DERSequence spUriQualifier = new DERSequence(
                new ASN1Object[]{
                        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.5.1"),
                        new DERIA5String(
                                task.getSigningProfile().getSpURI()
                        )
                }
        );

        DERSequence userNoticeQualifier = new DERSequence(
                new ASN1Object[]{
                        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.5.2"),
                        new DERSequence(
                                new ASN1Object[]{
                                        new DERUTF8String(
                                                task.getSigningProfile().getDescription()
                                        )
                                }
                        )
                }
        );

        DERSequence policyQualifiers = new DERSequence(
                new ASN1Object[]{
                        spUriQualifier,
                        userNoticeQualifier
                }
        );

        ASN1ObjectIdentifier policyId = new ASN1ObjectIdentifier(
                task.getSigningProfile().getProfileOID()
        );

        DERSet policyValues = new DERSet(
                new ASN1Object[] {
                        new DERSequence(
                                new ASN1Object[]{
                                        policyId,
                                        new DERSequence(
                                                new ASN1Object[]{
                                                        new DERSequence(
                                                                new ASN1Object[]{
                                                                        new ASN1ObjectIdentifier(OID_DIGEST_SHA_256)
                                                                }
                                                        ),
                                                        new DEROctetString(
                                                                task.getSigningProfile().getDigest()
                                                        )
                                                }
                                        ),
                                        policyQualifiers
                                }
                        )
                }
        );

        return new DERSequence(
                new ASN1Object[]{
                        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.15"),
                        policyValues
                }
        );
    }

    /**
     * Never returns: it logs, then throws UnlicensedModuleException.
     */
    private static ASN1Object unsupportedTimestamp() throws AldaRexException {
        Log.e("AldaRex - CAdES Builder", "Timestamping is not supported with your license");
        throw new UnlicensedModuleException("Timestamping is not supported with your license");
    }

    /**
     * Signature algorithm identifier with NULL parameters. It is fixed and does not depend on the
     * device or the task.
     */
    private static ASN1Object sha256RsaAlgorithmIdentifier() {
        return new DERSequence(
                new ASN1Object[] {
                        new ASN1ObjectIdentifier(OID_PKCS1_SHA256_RSA2048),
                        DERNull.INSTANCE
                }
        );
    }

    private static ASN1Sequence signerCertificateIssuer(CAdESSigningTask task) throws AldaRexException {
        return extractIssuer(task.getSigningCertificate().asX509Certificate());
    }

    /**
     * Decodes the certificate, takes the TBSCertificate (element 0) and returns element 3, which
     * is the issuer Name when the explicit [0] version field is present. Any parse or cast failure
     * is logged and rethrown as a plain AldaRexException without the cause.
     */
    private static ASN1Sequence extractIssuer(X509Certificate x509Certificate) throws AldaRexException {
        ASN1Sequence tbsCertificate;
        try {
            tbsCertificate = (ASN1Sequence) (ASN1Sequence.getInstance(
                    new ASN1InputStream(x509Certificate.getEncoded()).readObject()
            )).getObjectAt(0);
            return (ASN1Sequence) tbsCertificate.getObjectAt(3);
        } catch(Exception e) {
            Log.e("AldaRex - CAdES Builder", "Cannot process certificate", e);
            throw new AldaRexException("process retrieve certificate");
        }
    }

    private static BigInteger signerCertificateSerial(CAdESSigningTask task) throws AldaRexException {
        return extractSerialNumber(task.getSigningCertificate().asX509Certificate());
    }

    /**
     * Decodes the certificate the same way as extractIssuer. Element 1 is the serial number when
     * the version field is present; otherwise the cast to ASN1Integer fails and the failure
     * surfaces as AldaRexException.
     */
    private static BigInteger extractSerialNumber(X509Certificate x509Certificate) throws AldaRexException {
        ASN1Sequence tbsCertificate;
        ASN1Integer serialNumber;
        try {
            tbsCertificate = (ASN1Sequence) (ASN1Sequence.getInstance(
                    new ASN1InputStream(x509Certificate.getEncoded()).readObject()
            )).getObjectAt(0);
            serialNumber = (ASN1Integer) tbsCertificate.getObjectAt(1);
        } catch(Exception e) {
            Log.e("AldaRex - CAdES Builder", "Cannot process certificate", e);
            throw new AldaRexException("process retrieve certificate");
        }
        return serialNumber.getValue();
    }

    /**
     * Static factory equivalent to the constructor, including its license check.
     */
    public static CAdESBuilder newInstance() {
        return new CAdESBuilder();
    }

    /**
     * Walks from ContentInfo to SignedData (element 1, explicit [0]) and then to the encapsulated
     * content info (element 2). A two-element encapsulated content holds the attached bytes, while
     * a detached signature yields null. An unexpected structure surfaces as ClassCastException or
     * as IOException from parsing.
     */
    public byte[] extractOriginalContent(byte[] contentInfo) throws IOException {
        ASN1StreamParser parser = new ASN1StreamParser(contentInfo);
        DERSequenceParser bodyParser = (DERSequenceParser) parser.readObject();
        ASN1Sequence body = (ASN1Sequence) bodyParser.toASN1Primitive();
        DERTaggedObject signedDataTagged = (DERTaggedObject) body.getObjectAt(1).toASN1Primitive();
        ASN1Sequence signedDataBody = (ASN1Sequence) signedDataTagged.getObject();
        ASN1Sequence encapContentInfoSeq = (ASN1Sequence) signedDataBody.getObjectAt(2);

        byte[] originalData = null;
        if(encapContentInfoSeq.size() == 2) {
            DERTaggedObject originalDataTagged = (DERTaggedObject) encapContentInfoSeq.getObjectAt(1).toASN1Primitive();
            originalData = ((DEROctetString) originalDataTagged.getObject()).getOctets();
        }
        String contentLen = "0";

        if(originalData != null)
            contentLen = originalData.length + "";

        return originalData;
    }

    /**
     * The content digest is computed only when content is present and no digest was supplied, so a
     * caller may pass just a digest for detached content. The whole encoding is built in memory
     * before a single write to outputStream, so a failure while building writes nothing.
     * Non-AldaRex failures, including stream errors, become CannotSignCAdESException.
     */
    public void sign(ArkSigningDevice device, CAdESSigningTask task, OutputStream outputStream) throws AldaRexException {
        try {
            if(task.getContent() != null && task.getContentDigest() == null)
                task.setContentDigest(calculateDigest(task.getDigestAlgorithm(), task.getContent()));

            ASN1Object contentInfo = buildContentInfo(device, task);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] contentInfoRaw = contentInfo.getEncoded();
            bos.write(contentInfoRaw, 0, contentInfoRaw.length);

            contentInfo = null;
            contentInfoRaw = null;

            outputStream.write(bos.toByteArray());

            bos = null;
        } catch(AldaRexException e) {
            Log.e("AldaRex - CAdES Builder", "Cannot perform signing CAdES", e);
            throw e;
        } catch(Exception e) {
            Log.e("AldaRex - CAdES Builder", "Cannot perform signing CAdES", e);
            throw new CannotSignCAdESException(e);
        }
    }

}
