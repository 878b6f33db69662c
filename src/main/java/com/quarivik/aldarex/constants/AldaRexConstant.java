/*
 * Holds the numeric codes and string constants that name signing errors, response results,
 * certificate kinds, digest and signature algorithms, signature formats and levels, certificate
 * statuses, PDF certification levels and XML signature layouts. Every member is static, and the
 * int constants are compile-time constants, so callers compare against them by value. Several
 * families reuse the same small integers, such as 1 to 8, so a bare int only has meaning once its
 * family is known. The only runtime state is DIGEST_ALGORITHMS, which the static block fills when
 * the class is first initialized.
 */
package com.quarivik.aldarex.constants;

import java.util.ArrayList;

/**
 * Only static members are declared, so code reads the values through the class name and never
 * needs an instance.
 */
public class AldaRexConstant {

    /**
     * Base of the error range: each error code is this value plus a fixed offset, so
     * ERROR_CANNOT_SIGN_CONTENT is 2000 + 14 = 2014. Changing the base shifts every error code
     * that is derived from it.
     */
    public static final int ERROR_SIGNER_GROUP	= 2000;
    public static final int ERROR_CONTENT_CANNOT_BE_NULL	= ERROR_SIGNER_GROUP + 1;
    public static final int ERROR_CANNOT_GET_SIGNER	= ERROR_SIGNER_GROUP + 2;
    public static final int ERROR_CANNOT_LOAD_LICENSE	= ERROR_SIGNER_GROUP + 3;
    public static final int ERROR_CANNOT_LOAD_POLICY_FILE	= ERROR_SIGNER_GROUP + 4;
    public static final int ERROR_CANNOT_SET_SIGNING_TIME	= ERROR_SIGNER_GROUP + 5;
    public static final int ERROR_CANNOT_INITIALIZE_SIGNING	= ERROR_SIGNER_GROUP + 6;
    public static final int ERROR_CANNOT_START_SESSION_ON_PROVIDED_SLOT	= ERROR_SIGNER_GROUP + 7;
    public static final int ERROR_CANNOT_LOGIN_TO_SIGNING_DEVICE	= ERROR_SIGNER_GROUP + 8;
    public static final int ERROR_NO_CERTIFICATE_FOUND_ON_SIGNING_DEVICE_SLOT	= ERROR_SIGNER_GROUP + 9;
    public static final int ERROR_MULTIPLE_CERTIFICATES_FOUND_ON_SIGER_DEVICE_SLOT	= ERROR_SIGNER_GROUP + 10;
    public static final int ERROR_CERTIFICATE_FORMAT_NOT_SUPPORTED	= ERROR_SIGNER_GROUP + 11;
    public static final int ERROR_CERTIFICATE_DOES_NOT_SUPPORT_SIGNING_ALGORITHM	= ERROR_SIGNER_GROUP + 12;
    public static final int ERROR_CONTENT_CANNOT_BE_SIGNED_AS_CMS	= ERROR_SIGNER_GROUP + 13;
    public static final int ERROR_CANNOT_SIGN_CONTENT	= ERROR_SIGNER_GROUP + 14;
    public static final int ERROR_CANNOT_LOGOUT_FROM_SIGNING_DEVICE	= ERROR_SIGNER_GROUP + 15;
    /**
     * Offset 16 is not skipped here: ERROR_SIGNING_DEVICE_IS_NOT_CONFIGURED takes it further down,
     * so the group runs 2001 to 2028 without a hole.
     */
    public static final int ERROR_CANNOT_VERIFY_SIGNATURE	= ERROR_SIGNER_GROUP + 17;
    public static final int ERROR_NOT_A_SIGNED_DATA	= ERROR_SIGNER_GROUP + 18;
    public static final int ERROR_SIGNATURE_DATA_CANNOT_BE_EMPTY	= ERROR_SIGNER_GROUP + 19;
    public static final int ERROR_SERVICE_CONNECTION_FAILURE_EXCEPTION	= ERROR_SIGNER_GROUP + 20;
    public static final int ERROR_NO_RESPONSE_FROM_SERVICE	= ERROR_SIGNER_GROUP + 21;
    public static final int ERROR_NO_SIGNER_INFO_ON_SIGNATURE	= ERROR_SIGNER_GROUP + 22;
    public static final int ERROR_CANNOT_LIST_SLOTS_ON_SIGNING_DEVICE	= ERROR_SIGNER_GROUP + 23;
    public static final int ERROR_INVALID_CAdES_SIGNATURE_FORMAT	= ERROR_SIGNER_GROUP + 24;
    public static final int ERROR_CANNOT_INITIALIZE_CADES_SIGNATURE_GENERATION	= ERROR_SIGNER_GROUP + 25;
    public static final int ERROR_CANNOT_FINALIZE_CADES_SIGNATURE_GENERATION	= ERROR_SIGNER_GROUP + 26;
    public static final int ERROR_CARD_READER_IS_LOCKED	= ERROR_SIGNER_GROUP + 27;
    public static final int ERROR_CANNOT_PERFORM_APDU_EXCEPTION	= ERROR_SIGNER_GROUP + 28;
    /**
     * Declared out of order but still holds 2016, between 2015 and 2017. The error values are not
     * sorted in the file, so check a new offset against the whole class before adding it, because
     * duplicate values are not rejected.
     */
    public static final int ERROR_SIGNING_DEVICE_IS_NOT_CONFIGURED	= ERROR_SIGNER_GROUP + 16;
    /**
     * The codes jump from 2028 to 2031 and 2032, so no constant in this class takes 2029 or 2030.
     */
    public static final int ERROR_CANNOT_VALIDATE_CERTIFICATE	= ERROR_SIGNER_GROUP + 31;
    public static final int ERROR_CANNOT_PERFORM_CRL_REQUEST	= ERROR_SIGNER_GROUP + 32;
    /**
     * This value of 2072 belongs with the block at 2062 to 2075 below, not with its neighbours
     * here.
     */
    public static final int ERROR_BAD_XML_FORMAT	= ERROR_SIGNER_GROUP + 72;
    public static final int ERROR_CANNOT_BUILD_MIME	= ERROR_SIGNER_GROUP + 51;
    public static final int ERROR_CANNOT_BUILD_SMIME	= ERROR_SIGNER_GROUP + 52;
    public static final int ERROR_CANNOT_GENERATE_DIGEST	= ERROR_SIGNER_GROUP + 53;
    public static final int ERROR_CANNOT_SAVE_MIME_TO_DATABASE	= ERROR_SIGNER_GROUP + 54;
    public static final int ERROR_NO_MIME_MESSAGE_WITH_PROVIDED_TRANSACTION	= ERROR_SIGNER_GROUP + 55;
    public static final int ERROR_SIGNATURE_DATA_CANNOT_BE_NULL	= ERROR_SIGNER_GROUP + 56;
    public static final int ERROR_UNDEFINED_DIGEST_ALGORITHM	= ERROR_SIGNER_GROUP + 57;
    public static final int ERROR_CANNOT_UPGRADE_SIGNATURE	= ERROR_SIGNER_GROUP + 58;
    public static final int ERROR_INVALID_TIMESTAMP_SERVER_CREDENTIALS	= ERROR_SIGNER_GROUP + 59;
    public static final int ERROR_UNDEFINED_SIGNATURE_TYPE	= ERROR_SIGNER_GROUP + 60;
    public static final int ERROR_SIGNATURE_VERIFICATION_MISCONFIGURED	= ERROR_SIGNER_GROUP + 61;
    public static final int ERROR_PROVIDED_XML_DATA_IS_MALFORMED	= ERROR_SIGNER_GROUP + 62;
    public static final int ERROR_CANNOT_INITIALIZE_SIGNER_CONTEXT	= ERROR_SIGNER_GROUP + 63;
    public static final int ERROR_CANNOT_PROCESS_XML_DATA	= ERROR_SIGNER_GROUP + 64;
    public static final int ERROR_CANNOT_XML_DOCUMENT_BUILDER = ERROR_SIGNER_GROUP + 65;
    /**
     * No constant takes 2066, and this code follows 2065 with 2067.
     */
    public static final int ERROR_CANNOT_TRANSFORM_SIGNED_XML_DOCUMENT = ERROR_SIGNER_GROUP + 67;
    public static final int ERROR_CANNOT_CLOSE_SMART_CARD_SESSION = ERROR_SIGNER_GROUP + 68;
    public static final int ERROR_CANNOT_ADD_TRANSFORMS_TO_ENVELOPED_XML_SIGNATURE = ERROR_SIGNER_GROUP + 69 ;
    public static final int ERROR_CANNOT_PERFORM_DATABASE_TASK = ERROR_SIGNER_GROUP + 70 ;
    public static final int ERROR_CANNOT_RESTART_APPLICATION_SERVER = ERROR_SIGNER_GROUP + 71 ;
    public static final int ERROR_CANNOT_CANONICALIZE_XML_ELEMENT = ERROR_SIGNER_GROUP + 73 ;
    public static final int ERROR_CANNOT_CALCULATE_DIGEST = ERROR_SIGNER_GROUP + 74 ;
    public static final int ERROR_INVALID_XPATH_EXPRESSION = ERROR_SIGNER_GROUP + 75 ;
    public static final int ERROR_CANNOT_RETRIEVE_LIST_OF_CERTIFICATES = ERROR_SIGNER_GROUP + 76 ;
    public static final int ERROR_INVALID_CERTIFICATE_FORMAT = ERROR_SIGNER_GROUP + 77 ;
    public static final int ERROR_DECRYPT_DATA = ERROR_SIGNER_GROUP + 78 ;
    public static final int ERROR_ENCRYPT_DATA = ERROR_SIGNER_GROUP + 79 ;
    public static final int ERROR_CANNOT_BUILD_ASN1_FOR_DIGEST_TO_BE_SIGNED = ERROR_SIGNER_GROUP + 80 ;
    public static final int ERROR_CANNOT_CONNECT_TO_TIMESTAMP_SERVER = ERROR_SIGNER_GROUP + 81 ;
    public static final int ERROR_CANNOT_BUILD_ASN1_STRUCTURE = ERROR_SIGNER_GROUP + 82;
    /**
     * This starts a block from 2121 to 2136 whose lines are not sorted by offset: 2134 follows
     * 2121, and 2125 follows 2126. No two constants in the block share a value.
     */
    public static final int ERROR_CANNOT_GENERATE_TEMP_PDF = ERROR_SIGNER_GROUP + 121 ;
    public static final int ERROR_CANNOT_ACCESS_TO_MSSP = ERROR_SIGNER_GROUP + 134 ;
    public static final int ERROR_CANNOT_FINALIZE_PAdES_GENERATION = ERROR_SIGNER_GROUP + 122 ;
    public static final int ERROR_UNKNOWN_MOBILE_CLIENT = ERROR_SIGNER_GROUP + 135 ;
    public static final int ERROR_USER_CANCELLED_MOBILE_SIGNATURE_REQUEST = ERROR_SIGNER_GROUP + 136 ;
    public static final int ERROR_CANNOT_ADD_LTV_TO_PADES = ERROR_SIGNER_GROUP + 123 ;
    public static final int ERROR_CANNOT_ACCESS_TO_MSSP_GATEWAY = ERROR_SIGNER_GROUP + 124 ;
    public static final int ERROR_INVALID_CELL_PHONE_NUMBER = ERROR_SIGNER_GROUP + 126 ;
    public static final int ERROR_CANNOT_SIGN_ON_MSSP = ERROR_SIGNER_GROUP + 125 ;
    public static final int ERROR_INVALID_OPERATOR_EXCEPTION = ERROR_SIGNER_GROUP + 127 ;
    public static final int ERROR_CANNOT_GET_MOBILE_USER_PROFILE = ERROR_SIGNER_GROUP + 128 ;
    public static final int ERROR_MOBILE_DATA_TO_BE_DISPLAYED_CANNOT_BE_EMPTY = ERROR_SIGNER_GROUP + 129 ;
    public static final int ERROR_INVALID_MOBILE_MESSAGE_DIGEST_TO_BE_SIGNED = ERROR_SIGNER_GROUP + 130 ;
    public static final int ERROR_CANNOT_SEND_REQUEST_TO_MSSP = ERROR_SIGNER_GROUP + 131 ;
    public static final int ERROR_CANNOT_RETRIEVE_RESPONSE_FROM_ALDAREX_MOBILE_GATEWAY = ERROR_SIGNER_GROUP + 132 ;
    public static final int ERROR_CANNOT_SIGN_VIA_GATEWAY = ERROR_SIGNER_GROUP + 133 ;

    // LICENSE RELATED ERRORS
    public static final int ERROR_LICENSE_NOT_CHECKED = ERROR_SIGNER_GROUP + 101;
    /**
     * The license errors use offsets 101 to 106, which gives 2101 to 2106. They sit between the
     * 2082 and 2121 blocks without overlapping either.
     */
    public static final int ERROR_LICENSE_DURATION_EXPIRED = ERROR_SIGNER_GROUP + 102;
    public static final int ERROR_UNLICENSED_MODULE = ERROR_SIGNER_GROUP + 103;
    public static final int ERROR_NUMBER_OF_ALLOWED_USERS_EXPIRED = ERROR_SIGNER_GROUP + 104;
    public static final int ERROR_LICENSE_INVALID = ERROR_SIGNER_GROUP + 105;
    public static final int ERROR_UNLICENSED_DEVICE_TYPE_EXCEPTION = ERROR_SIGNER_GROUP + 106;

    // RESPONSE CODES
    public static final int RESPONSE_SUCCESSFUL	= 1;
    /**
     * The response codes are small absolute numbers, not offsets from ERROR_SIGNER_GROUP, so they
     * never clash with the 2000-based errors. Their names follow the error codes from 2051 to
     * 2056, but nothing here maps one family to the other.
     */
    public static final int RESPONSE_CANNOT_BUILD_MIME	= 2;
    public static final int RESPONSE_CANNOT_GENERATE_DIGEST	= 3;
    public static final int RESPONSE_UNDEFINED_DIGEST_ALGORITHM	= 4;
    public static final int RESPONSE_CANNOT_SAVE_MIME_TO_DATABASE	= 5;
    public static final int RESPONSE_NO_MIME_MESSAGE_WITH_PROVIDED_TRANSACTION_ID	= 6;
    public static final int RESPONSE_CANNOT_BUILD_SMIME	= 7;
    public static final int RESPONSE_SIGNATURE_DATA_CANNOT_BE_NULL	= 8;

    /**
     * The certificate kinds are numbered 1 to 4. These same values also appear as response, format
     * and status codes, so store them with their kind.
     */
    public static final int CERTIFICATE_TYPE_TRADITIONAL = 1;
    public static final int CERTIFICATE_TYPE_TCKK = 2;
    public static final int CERTIFICATE_TYPE_MOBILE = 3 ;
    public static final int CERTIFICATE_TYPE_MALI_MUHUR = 4 ;

    /**
     * The digest codes start at 2, so no digest algorithm is named by the value 1. Tests against
     * the list below therefore give false for 1 and for 7 or higher.
     */
    public static final int DIGEST_ALG_SHA1 = 2 ;
    public static final int DIGEST_ALG_SHA224 = 3 ;
    public static final int DIGEST_ALG_SHA256 = 4 ;
    public static final int DIGEST_ALG_SHA384 = 5 ;
    public static final int DIGEST_ALG_SHA512 = 6 ;
    /**
     * The final keyword only fixes the reference. The list is still an ArrayList that add or
     * remove can change for every class that reads it. It must be declared before the static
     * block, because field initializers and static blocks run in textual order, and an earlier
     * block would find the field still null.
     */
    public static final ArrayList<Integer> DIGEST_ALGORITHMS = new ArrayList<Integer>();

    /**
     * This pattern uses the day, then the month, then a four-digit year, then the 24-hour time.
     * Capital MM is the month and lowercase mm is minutes, so swapping their case changes what
     * gets parsed.
     */
    public static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * These int algorithm codes run 1 to 6. Each one has a dotted-identifier string with the same
     * name below, but no shown code converts between the int and the string.
     */
    public static final int ARK_SIGNATURE_ALGORITHM_RSA2048_SHA1 = 1;
    public static final int ARK_SIGNATURE_ALGORITHM_RSA2048_SHA256 = 2;
    public static final int ARK_SIGNATURE_ALGORITHM_RSA2048_SHA384 = 3;
    public static final int ARK_SIGNATURE_ALGORITHM_RSA2048_SHA512 = 4;
    public static final int ARK_SIGNATURE_ALGORITHM_RSA2048_PSS = 5;
    public static final int ARK_SIGNATURE_ALGORITHM_ECDSA_384 = 6;

    /**
     * These are ASN.1 object identifier strings for the signature algorithms. Code that compares
     * them against identifiers from parsed certificates or signatures must match the exact dotted
     * text.
     */
    public static final String ARK_SIGNATURE_ALGORITHM_RSA2048_SHA1_TEXT = "1.2.840.113549.1.1.5" ;
    public static final String ARK_SIGNATURE_ALGORITHM_RSA2048_SHA256_TEXT = "1.2.840.113549.1.1.11" ;
    public static final String ARK_SIGNATURE_ALGORITHM_RSA2048_SHA384_TEXT = "1.2.840.113549.1.1.12" ;
    public static final String ARK_SIGNATURE_ALGORITHM_RSA2048_SHA512_TEXT = "1.2.840.113549.1.1.13" ;
    public static final String ARK_SIGNATURE_ALGORITHM_RSA2048_PSS_TEXT = "1.2.840.113549.1.1.10" ;
    public static final String ARK_SIGNATURE_ALGORITHM_ECDSA_384_TEXT = "1.2.840.10045.4.3.3" ;

    /**
     * The format codes 1 to 3 pick the container family. The level of that signature is held
     * separately in the SIGNATURE_TYPE values.
     */
    public static final int SIGNATURE_FORMAT_CAdES = 1 ;
    public static final int SIGNATURE_FORMAT_PAdES = 2 ;
    public static final int SIGNATURE_FORMAT_XAdES = 3 ;

    /**
     * The signature levels are numbered 1 to 6 in the order written here, but no shown code relies
     * on that order to rank them.
     */
    public static final int SIGNATURE_TYPE_BES = 1 ;
    public static final int SIGNATURE_TYPE_EPES = 2 ;
    public static final int SIGNATURE_TYPE_EST = 3 ;
    public static final int SIGNATURE_TYPE_XL = 4 ;
    public static final int SIGNATURE_TYPE_Av2 = 5 ;
    public static final int SIGNATURE_TYPE_LTV = 6;

    /**
     * The certificate statuses run 1 to 7. The value 1 means valid, and each other value names one
     * failed or skipped check.
     */
    public static final int CERTIFICATE_STATUS_VALID = 1 ;
    public static final int CERTIFICATE_STATUS_REVOCATION_CHECK_FAILURE = 2 ;
    public static final int CERTIFICATE_STATUS_SELF_CHECK_FAILURE = 3 ;
    public static final int CERTIFICATE_STATUS_NO_TRUSTED_CERT_FOUND = 4 ;
    public static final int CERTIFICATE_STATUS_PATH_VALIDATION_FAILURE = 5 ;
    public static final int CERTIFICATE_STATUS_NOT_CHECKED = 6 ;
    public static final int CERTIFICATE_STATUS_EXPIRED = 7 ;

    // FOR PDF
    public static final int PDF_CERTIFICATION_LEVEL_NOT_CERTIFIED = 0;
    /**
     * The PDF certification levels start at 0, which means not certified. The other three levels
     * run 1 to 3 in the order the names give.
     */
    public static final int PDF_CERTIFICATION_LEVEL_CERTIFIED_NO_CHANGES_ALLOWED = 1;
    public static final int PDF_CERTIFICATION_LEVEL_CERTIFIED_FORM_FILLING = 2;
    public static final int PDF_CERTIFICATION_LEVEL_CERTIFIED_FORM_FILLING_AND_ANNOTATIONS = 3;

    // XAdES CONSTANTS
    public static final int XAdES_ENVELOPED = 1 ;
    /**
     * This XAdES pair uses 1 and 2, while the XML_SIGNATURE_STRUCTURE family uses 13 to 16 for
     * similar layouts. Values from one family will not match constants from the other.
     */
    public static final int XAdES_ENVELOPING = 2 ;

    public static final int XML_SIGNATURE_STRUCTURE_DETACHED = 13 ;
    public static final int XML_SIGNATURE_STRUCTURE_ENVELOPED = 14 ;
    public static final int XML_SIGNATURE_STRUCTURE_ENVELOPING = 15 ;
    public static final int XML_SIGNATURE_STRUCTURE_ENVELOPED_TRANSFORMED = 16 ;

    static {
        // This block runs once, when the class is initialized. Reading a compile-time int constant
        // alone does not trigger that, but any access to DIGEST_ALGORITHMS does. The list then
        // holds 2, 3, 4, 5 and 6 in that order, so index 0 is SHA1.
        AldaRexConstant.DIGEST_ALGORITHMS.add(DIGEST_ALG_SHA1);
        AldaRexConstant.DIGEST_ALGORITHMS.add(DIGEST_ALG_SHA224);
        AldaRexConstant.DIGEST_ALGORITHMS.add(DIGEST_ALG_SHA256);
        AldaRexConstant.DIGEST_ALGORITHMS.add(DIGEST_ALG_SHA384);
        AldaRexConstant.DIGEST_ALGORITHMS.add(DIGEST_ALG_SHA512);
    }

}
