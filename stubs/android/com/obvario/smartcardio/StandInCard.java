/*
 * Stand-in for an e-signature smart card (a device, not rebuilt): an ISO 7816-4 card answering the
 * APDUs of the signing SDK for real. Master file 3F00 holds the signature folder 3D00 with a
 * PKCS#15-like certificate directory (4404), private-key directory (4402) and the certificate file
 * (C001). The RSA key is made when the card is made; the certificate is made for it, self-signed,
 * with the qualified-statement extension the SDK looks for. The PIN comes from the setting
 * EVNOVIA_CARD_PIN ("123456" when unset), with three tries. The signature is handed out through
 * GET RESPONSE. Not an identity card: it holds no DF KDU (3D02).
 */
package com.obvario.smartcardio;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.smartcardio.CommandAPDU;

import org.spongycastle.asn1.ASN1Boolean;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInCard implements BluetoothCardTerminal.Icc {

    private static final int PIN_TRIES = 3;
    private static final int PIN_REFERENCE = 0x81;
    private static final int KEY_REFERENCE = 0x81;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final byte[] pin;
    private final KeyPair keys;
    private final Node mf = new Node(0x3F00, null, null);
    private Node currentDf = mf;
    private Node currentEf;
    private int triesLeft = PIN_TRIES;
    private boolean verified;
    private boolean keySet;
    private byte[] pending;

    public StandInCard() {
        pin = setting("EVNOVIA_CARD_PIN", "123456").getBytes(StandardCharsets.UTF_8);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X509CertificateHolder certificate = certificate(keys);
            byte[] id = MessageDigest.getInstance("SHA-1").digest(keys.getPublic().getEncoded());
            Node df = new Node(0x3D00, mf, null);
            new Node(0xC001, df, certificate.getEncoded());
            // Entries as the SDK reads them: element 1 holds the iD; the certificate's element 3 is
            // its type attributes (path, subject, issuer, serial), the key's element 1 [4] its reference.
            new Node(0x4404, df, new DERSequence(new ASN1Encodable[] {
                    new DERSequence(new DERUTF8String("Signature certificate")),
                    new DERSequence(new DEROctetString(id)),
                    new DERTaggedObject(false, 0, DERNull.INSTANCE),
                    new DERTaggedObject(1, new DERSequence(new ASN1Encodable[] {
                            new DERSequence(new DEROctetString(new byte[] { 0x3D, 0x00, (byte) 0xC0, 0x01 })),
                            certificate.getSubject(), new DERTaggedObject(0, certificate.getIssuer()),
                            new ASN1Integer(certificate.getSerialNumber()) })) }).getEncoded());
            new Node(0x4402, df, new DERSequence(new ASN1Encodable[] {
                    new DERSequence(new DERUTF8String("Signature key")),
                    new DERSequence(new ASN1Encodable[] { new DEROctetString(id),
                            new DERBitString(new byte[] { 0x20, 0x40 }, 6), // sign, nonRepudiation
                            ASN1Boolean.TRUE, // native
                            new DERBitString(new byte[] { (byte) 0xB8 }, 3), // sensitive, never extractable, local
                            new ASN1Integer(KEY_REFERENCE) }),
                    new DERTaggedObject(1, new DERSequence(new ASN1Encodable[] {
                            new DERSequence(new DEROctetString(new byte[] { 0x3D, 0x00 })),
                            new ASN1Integer(2048) })) }).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of an environment setting, or otherwise when it is unset or empty. */
    static String setting(String name, String otherwise) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static X509CertificateHolder certificate(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=Stand-in card holder,C=TR");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - DAY), new Date(now + 730 * DAY), name,
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        builder.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
                new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
                new QCStatement(new ASN1ObjectIdentifier("2.16.792.1.61.0.1.5070.1.1")) }));
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
    }

    /** Answer to reset: T=1, no TA1, ten historical bytes, TCK. The security state starts anew. */
    @Override
    public synchronized byte[] reset() {
        currentDf = mf;
        currentEf = null;
        verified = false;
        keySet = false;
        pending = null;
        byte[] atr = "\u003B\u008A\u0001StandInSig\u0000".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return atr;
    }

    @Override
    public synchronized byte[] transmit(byte[] command) {
        byte[] waiting = pending;
        pending = null;
        CommandAPDU apdu;
        try {
            apdu = new CommandAPDU(command);
        } catch (IllegalArgumentException e) {
            return sw(0x6700);
        }
        if (apdu.getCLA() != 0) {
            return sw(0x6E00);
        }
        int p1p2 = apdu.getP1() << 8 | apdu.getP2();
        byte[] data = apdu.getData();
        switch (apdu.getINS()) {
            case 0xA4:
                return select(apdu.getP1(), apdu.getP2(), data, apdu.getNe());
            case 0xB0:
                return readBinary(p1p2, apdu.getNe());
            case 0x20:
                return verify(p1p2, data);
            case 0x22:
                return manageSecurityEnvironment(p1p2, data);
            case 0x2A:
                return p1p2 == 0x9E9A ? computeDigitalSignature(data) : sw(0x6A86);
            case 0xC0:
                return waiting == null ? sw(0x6985) : answer(waiting, apdu.getNe());
            default:
                return sw(0x6D00);
        }
    }

    /** By file id (P1 00) in the current folder, or by path from the master file (P1 08). */
    private byte[] select(int p1, int p2, byte[] data, int ne) {
        if (p1 != 0x00 && p1 != 0x08 || data.length == 0 || data.length % 2 != 0 || p1 == 0x00 && data.length != 2) {
            return sw(0x6A86);
        }
        Node file = p1 == 0x00 ? currentDf : mf;
        for (int i = 0; i < data.length && file != null; i += 2) {
            file = child(file, (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
        }
        if (file == null) {
            return sw(0x6A82);
        }
        if (file.data == null) {
            currentDf = file;
            currentEf = null;
        } else {
            currentEf = file;
        }
        if (p2 == 0x0C || ne == 0) {
            return sw(0x9000);
        }
        // FCP: for a file, its size (80) at bytes 4-5, where the SDK reads it; descriptor (82); id (83)
        byte[] size = file.data == null ? new byte[0]
                : new byte[] { (byte) 0x80, 2, (byte) (file.data.length >> 8), (byte) file.data.length };
        byte[] rest = { (byte) 0x82, 1, (byte) (file.data == null ? 0x38 : 0x01), (byte) 0x83, 2,
                (byte) (file.fid >> 8), (byte) file.fid };
        return answer(concat(new byte[] { 0x62, (byte) (size.length + rest.length) }, concat(size, rest)), ne);
    }

    private Node child(Node folder, int fid) {
        if (fid == 0x3F00) {
            return mf;
        }
        for (Node node : folder.children) {
            if (node.fid == fid) {
                return node;
            }
        }
        return null;
    }

    private byte[] readBinary(int offset, int ne) {
        if (currentEf == null) {
            return sw(0x6986);
        }
        if (offset > currentEf.data.length) {
            return sw(0x6B00);
        }
        return answer(Arrays.copyOfRange(currentEf.data, offset, Math.min(currentEf.data.length, offset + ne)), ne);
    }

    /** 63Cx: wrong PIN, x tries left (an empty VERIFY asks for them); 6983: blocked. */
    private byte[] verify(int p1p2, byte[] data) {
        if (p1p2 != PIN_REFERENCE) {
            return sw(0x6A88);
        }
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (data.length == 0) {
            return sw(verified ? 0x9000 : 0x63C0 | triesLeft);
        }
        verified = MessageDigest.isEqual(data, pin);
        triesLeft = verified ? PIN_TRIES : triesLeft - 1;
        return sw(verified ? 0x9000 : 0x63C0 | triesLeft);
    }

    /** SET of the digital signature template; the key must be named by its reference (84). */
    private byte[] manageSecurityEnvironment(int p1p2, byte[] data) {
        if (p1p2 != 0x41B6) {
            return sw(0x6A86);
        }
        keySet = false;
        for (int i = 0; i + 2 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            keySet |= data[i] == (byte) 0x84 && data[i + 1] == 1 && (data[i + 2] & 0xFF) == KEY_REFERENCE;
        }
        return sw(keySet ? 0x9000 : 0x6A88);
    }

    /** PKCS#1 v1.5 signature of the DigestInfo as given (no hashing on the card), then 61xx. */
    private byte[] computeDigitalSignature(byte[] digestInfo) {
        if (!verified) {
            return sw(0x6982);
        }
        if (!keySet) {
            return sw(0x6985);
        }
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initSign(keys.getPrivate());
            rsa.update(digestInfo);
            pending = rsa.sign();
        } catch (GeneralSecurityException e) {
            return sw(0x6A80);
        }
        return sw(0x6100 | pending.length & 0xFF);
    }

    /** Up to ne bytes of data; what is left waits for GET RESPONSE (61xx). */
    private byte[] answer(byte[] data, int ne) {
        if (data.length > ne) {
            pending = Arrays.copyOfRange(data, ne, data.length);
            return concat(Arrays.copyOf(data, ne), sw(0x6100 | Math.min(pending.length, 256) & 0xFF));
        }
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** A folder (data null) or a transparent file. */
    private static final class Node {
        final int fid;
        final byte[] data;
        final List<Node> children = new ArrayList<>();

        Node(int fid, Node parent, byte[] data) {
            this.fid = fid;
            this.data = data;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }
}
