/*
 * Calls the signing SDK as the app does, on a card in a simulated USB reader plugged in through
 * attach, and on a mobile line answered by the test server's gateway paths. Card tests build an
 * AndroidSigningDevice from the one reported reader, give it the PIN and take the qualified
 * certificate. They then check the output with SpongyCastle or java.security rather than the SDK.
 * copy round-trips objects through Java serialization to show that certificates and tasks can be
 * kept. GatewayOperator turns the SDK's operator calls into form posts under the configured
 * gateway address, so MobileSignatureManager must be configured before a MobileSigningDevice asks
 * for anything.
 */
package tr.gov.evnovia.sdk

import android.util.Base64
import com.quarivik.aldarex.android.devices.AndroidSigningDevice
import com.quarivik.aldarex.android.devices.MobileSigningDevice
import com.quarivik.aldarex.certs.ArkCertificateX500Name
import com.quarivik.aldarex.certs.ArkX509Certificate
import com.quarivik.aldarex.certs.ArkX509v3Extensions
import com.quarivik.aldarex.certs.MobileCertProfile
import com.quarivik.aldarex.constants.AldaRexConstant
import com.quarivik.aldarex.exceptions.CannotGetMobileUserProfileException
import com.quarivik.aldarex.exceptions.CannotSignViaAldaRexMobileGatewayException
import com.quarivik.aldarex.handlers.CAdESBuilder
import com.quarivik.aldarex.handlers.PAdESHandler
import com.quarivik.aldarex.license.LicenseNotCheckedException
import com.quarivik.aldarex.license.UnlicensedModuleException
import com.quarivik.aldarex.mobile.GatewayConfiguration
import com.quarivik.aldarex.mobile.MobileSignatureManager
import com.quarivik.aldarex.mobile.operators.MobileOperator
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1
import com.quarivik.aldarex.tasks.CAdESSigningTask
import com.quarivik.aldarex.tasks.PAdESSigningTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.spongycastle.asn1.ASN1ObjectIdentifier
import org.spongycastle.asn1.DERSequence
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x509.CertificatePolicies
import org.spongycastle.asn1.x509.Extension
import org.spongycastle.asn1.x509.PolicyInformation
import org.spongycastle.asn1.x509.PolicyQualifierId
import org.spongycastle.asn1.x509.PolicyQualifierInfo
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo
import org.spongycastle.asn1.x509.TBSCertificate
import org.spongycastle.asn1.x509.UserNotice
import org.spongycastle.cert.X509v3CertificateBuilder
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

/** The SDK's signature calls as its caller makes them: CAdES with the card, PAdES and timestamps behind the licence, mobile signature. */
class SdkCallerJobsTest : UsbCallerTest() {
    /**
     * Kotlin's toByteArray encodes as UTF-8, so the Turkish letters become multibyte sequences
     * that must come back byte for byte.
     */
    private val data = "EvnoVia belge içeriği".toByteArray()

    /**
     * single() throws unless exactly one reader was reported, so this may only be called after
     * attach has waited for the report.
     */
    private fun cardDevice() = AndroidSigningDevice(readers.single()).apply { setUserPIN(pin) }

    @Test
    fun cadesBesOfDataVerifies() {
        attach(0x096E, 0x061C, tpdu = false)
        val device = cardDevice()
        val task = CAdESSigningTask().apply {
            content = data
            // With the content attached, CMSSignedData below can hand the signed bytes back from
            // the signature itself.
            isContentAttached(true)
            signingCertificate = device.listCertificates().single { it.isQualified }
        }
        val out = ByteArrayOutputStream()
        CAdESBuilder.newInstance().sign(device, task, out)
        val cms = CMSSignedData(out.toByteArray())
        assertArrayEquals(data, cms.signedContent.content as ByteArray)
        // Verifying against the task's own certificate checks the signer info's signature, whose
        // signed attributes carry the content digest.
        assertTrue(cms.signerInfos.signers.single().verify(JcaSimpleSignerInfoVerifierBuilder().build(task.signingCertificate.asX509Certificate())))
    }

    @Test
    fun cardCertificateIsReadAndKept() {
        attach(0x096E, 0x061C, tpdu = false)
        val certificate = cardDevice().listCertificates().single { it.isQualified }
        val x509 = certificate.asX509Certificate()
        // The subject is parsed by the SDK's name class from its DER encoding, and the QC
        // statements come from the TBS part's extension block, so both go through the SDK's own
        // ASN.1 readers.
        assertEquals("Stand-in card holder", ArkCertificateX500Name(x509.subjectX500Principal.encoded).commonName)
        assertTrue(ArkX509v3Extensions(TBSCertificate.getInstance(x509.tbsCertificate).extensions.encoded).qcStatements.isEtsiQcsCompliance)
        // The copy must give back the same DER bytes and still report itself qualified.
        val kept = copy(certificate)
        assertArrayEquals(x509.encoded, kept.asX509Certificate().encoded)
        assertTrue(kept.isQualified)
        // A PAdES task whose nested CAdES task holds the certificate must also survive
        // serialization.
        val task = copy(PAdESSigningTask().apply { pdfData = data; tempCAdESTask = CAdESSigningTask().apply { signingCertificate = certificate } })
        assertArrayEquals(data, task.pdfData)
    }

    @Test
    fun pssCertificateWithUserNoticeIsRead() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=EvnoVia PSS,C=TR")
        val now = System.currentTimeMillis()
        // Issuer and subject are the same name, so the certificate is self-signed; it is valid
        // from a day before now to a day after.
        val builder = X509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 86400000), Date(now + 86400000), name,
            SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        // The policy carries a user-notice qualifier whose explicit text is read back below
        // through certificatePolicies.
        builder.addExtension(Extension.certificatePolicies, false, CertificatePolicies(PolicyInformation(ASN1ObjectIdentifier("2.16.792.1.2.1.1.5.7.1.9"),
            DERSequence(PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, UserNotice(null, "Nitelikli elektronik sertifika"))))))
        // SHA256withRSAandMGF1 is RSA-PSS with SHA-256; the SDK must find SHA-256 inside the PSS
        // parameters, as the digestAlgorithmID check requires.
        val signer = JcaContentSignerBuilder("SHA256withRSAandMGF1").setProvider(BouncyCastleProvider()).build(keys.private)
        val certificate = ArkX509Certificate(builder.build(signer).encoded)
        assertEquals(AldaRexConstant.DIGEST_ALG_SHA256, certificate.digestAlgorithmID)
        assertEquals("Nitelikli elektronik sertifika", certificate.v3Extensions.certificatePolicies.single().unoticeText)
    }

    /** The object as written by ObjectOutputStream and read back. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> copy(value: T): T {
        // use closes the ObjectOutputStream inside also, which flushes its buffer before
        // toByteArray reads the bytes.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }.toByteArray()
        // The cast is unchecked, so a wrong type only fails where the caller uses the result.
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as T
    }

    @Test
    fun padesAndTimestampLevelsStopAtTheLicence() {
        // The licence check fails before any device exists: creating the PAdES handler throws at
        // once.
        assertEquals(2101, assertThrows(LicenseNotCheckedException::class.java) { PAdESHandler.newInstance() }.exceptionCode)
        attach(0x096E, 0x061C, tpdu = false)
        val device = cardDevice()
        val task = CAdESSigningTask().apply {
            content = data
            // The EST level adds a timestamp, which is what the licence blocks here; the empty
            // stream shows nothing partial was written.
            signatureType = AldaRexConstant.SIGNATURE_TYPE_EST
            signingCertificate = device.listCertificates().single { it.isQualified }
        }
        val out = ByteArrayOutputStream()
        assertThrows(UnlicensedModuleException::class.java) { CAdESBuilder.newInstance().sign(device, task, out) }
        assertEquals(0, out.size())
    }

    @Test
    fun mobileDeviceSignsThroughTheGateway() {
        // The address ends with a slash, so post appends the path to give gateway/certificate and
        // gateway/sign.
        MobileSignatureManager.getInstance().configure(GatewayConfiguration().apply { gatewayAddress = server.url() + "gateway/" })
        // The number goes in as written; post URL-encodes it, so the plus sign and spaces reach
        // the server as sent.
        val device = MobileSigningDevice(GatewayOperator("+90 532 111 00 01")).apply { messageToShow = "EvnoVia: belge imzası" }
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(device.certificateInfo.certificateData))
        // Only the SHA-256 digest goes to the gateway, while the verifier hashes the raw data, so
        // the check passes only if the signature matches SHA256withRSA over the data.
        val response = device.signPKCS1InSession(MessageDigest.getInstance("SHA-256").digest(data))
        assertArrayEquals(certificate.encoded, response.certificate)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(certificate.publicKey)
        verifier.update(data)
        assertTrue(verifier.verify(response.signature))
    }

    @Test
    fun gatewayRefusalsReachTheCaller() {
        MobileSignatureManager.getInstance().configure(GatewayConfiguration().apply { gatewayAddress = server.url() + "gateway/" })
        // Reading certificateInfo triggers the operator's certificate post; for this number the
        // reply is null and becomes the exception.
        assertThrows(CannotGetMobileUserProfileException::class.java) { MobileSigningDevice(GatewayOperator("5009990000")).certificateInfo }
        val device = MobileSigningDevice(GatewayOperator("5321110001")).apply { messageToShow = "" }
        assertThrows(CannotSignViaAldaRexMobileGatewayException::class.java) { device.signPKCS1InSession(ByteArray(32)) }
    }
}

/** The caller's operator: its line's certificate and signatures come from the gateway that MobileSignatureManager is configured with. */
class GatewayOperator(phone: String) : MobileOperator() {
    init {
        // The constructor sets the number on the base operator.
        cellPhoneNumber = phone
    }

    /**
     * Only values are URL-encoded, since the keys are fixed ASCII; postRequest's nullable reply is
     * read as JSON by the two overrides.
     */
    private fun post(path: String, vararg form: Pair<String, String>) = postRequest(
        MobileSignatureManager.getInstance().configuration.gatewayAddress + path,
        form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") })

    override fun getCertificateInfo(phone: String) = MobileCertProfile().apply {
        // A null reply means the gateway has no certificate for the number and becomes the SDK's
        // profile exception.
        val reply = post("certificate", "phone" to phone) ?: throw CannotGetMobileUserProfileException("No certificate for $phone")
        certificateData = Base64.decode(reply.getString("certificate"), Base64.DEFAULT)
        // The SHA-256 digest is computed here from the decoded certificate bytes rather than taken
        // from the reply.
        certificateDigestSha256 = MessageDigest.getInstance("SHA-256").digest(certificateData)
    }

    override fun signDataPKCS1(phone: String, message: String, dataToSign: ByteArray) = ResponseSignDataPKCS1().apply {
        // NO_WRAP keeps line breaks out of the form value; a null reply becomes the gateway
        // signing exception.
        val reply = post("sign", "phone" to phone, "message" to message, "data" to Base64.encodeToString(dataToSign, Base64.NO_WRAP))
            ?: throw CannotSignViaAldaRexMobileGatewayException("The gateway refused to sign")
        signature = Base64.decode(reply.getString("signature"), Base64.DEFAULT)
        certificate = Base64.decode(reply.getString("certificate"), Base64.DEFAULT)
    }
}
