/*
 * Holds the program's configuration and its numeric result codes as static fields and methods,
 * plus an empty constructor, so no instance is needed to use it. The non-final PAR_ fields are
 * process-wide settings with defaults that any code can reassign, either directly or through
 * setProxyPassword. Every later reader sees the latest value, and the getters just return a field
 * at the moment they are called. The final fields are fixed values: type tags, vault kinds and
 * status codes, grouped into numeric ranges by concern.
 */
package evvalio;

import java.util.GregorianCalendar;

public class parameters {

    /**
     * GregorianCalendar counts months from zero, so the month argument 05 selects the sixth month
     * and 06 the seventh. The leading zero makes these octal literals, which gives the same value
     * for digits below 8, but 08 or 09 would not compile. These calendars are public and mutable,
     * so calling set or add on one changes it for every other reader.
     */
    public static GregorianCalendar trentagiugno2011 = new GregorianCalendar(2011, 05, 30);
    public static GregorianCalendar primoluglio2011 = new GregorianCalendar(2011, 06, 01);

    /**
     * The months here are written in decimal; counting from zero, 8 is the ninth month and 7 the
     * eighth.
     */
    public static GregorianCalendar primosettembre2010 = new GregorianCalendar(2010, 8, 1);
    public static GregorianCalendar primosettembre2011 = new GregorianCalendar(2011, 8, 1);
    public static GregorianCalendar trentunagosto2010 = new GregorianCalendar(2010, 7, 31);
    public static GregorianCalendar trentunagosto2011 = new GregorianCalendar(2011, 7, 31);
    public static final String TEMPDIR = "temp";
    /**
     * The sign and decrypt keys default to the same text. getSignKey and getDecryptKey read these
     * fields on each call, so a reassignment takes effect on the next call.
     */
    public static String PAR_SIGNKEY = "SMARTCARD";
    public static String PAR_DECRYPTKEY = "SMARTCARD";
    /**
     * Host and port are both Strings here, unlike the timeouts further down, which are ints.
     */
    public static String PAR_LDAP_HOST = "ldap-ca.example";
    public static String PAR_LDAP_PORT = "389";
    /**
     * Three separate search bases follow; each is a distinguished name given as a single
     * comma-separated String.
     */
    public static String PAR_LDAPBASE = "o=CA AIPA,c=it";
    public static String PAR_SEARCHBASE1 = "cn=CA Agenzia delle Dogane,ou=Servizio Telematico,o=Agenzia delle Dogane,c=it";
    public static String PAR_SEARCHBASE2 = "cn=CA Territorio,ou=Servizi Telematici,o=Agenzia del Territorio,c=it";
    public static String PAR_SEARCHBASE3 = "cn=CA Agenzia delle Entrate,ou=Servizi Telematici,o=Agenzia delle Entrate,c=it";
    public static String PAR_CERTSTOREKEY = "conf/check.p12";
    public static String PAR_CERTSTORE = "CertStore";
    public static String PAR_PROXYCRLHOST = "crlgw.example";
    public static String PAR_PROXYCRLPORT = "80";
    /**
     * The proxy host, port, user and password are all text. PAR_PROXYPASSWORD can also be read and
     * written through getProxyPassword and setProxyPassword, which touch this same field.
     */
    public static String PAR_PROXYHOST = "";
    public static String PAR_PROXYPORT = "";
    public static String PAR_PROXYPASSWORD = "";
    public static String PAR_PROXYUSER = "";
    public static String PAR_PROXYSET = "true";
    /**
     * Switches in this class do not share one type: some are ints, many are Strings holding a
     * digit, and PAR_PROXYAUTH is a boolean. A change must keep each field's own type and form,
     * for example "1" for a String flag and 1 for an int flag.
     */
    public static int PAR_ENABLEPROXYSETTINGS = 0;
    public static String PAR_AUTH = "";
    public static String PAR_PROXYAUTHORIZATION = "0";
    public static String PAR_IMPORTCA = "0";
    public static String PAR_IMPORTCNS = "1";
    public static String PAR_LISTACER = "http://ca.example/lista/LISTACER.zip.p7m";
    public static String PAR_ENROLLDN = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=";
    public static boolean PAR_PROXYAUTH = true;
    public static String PAR_PROXYCRLURL = "crlproxy/crlproxy";
    public static String PAR_CERTSSTORE = "CertStore";
    public static String PAR_CAINTERNE = "CAInterne";
    public static String PAR_LOG_LEVEL = "4";
    /**
     * The flags in this group are String digits, so Java code comparing them has to use equals
     * rather than ==.
     */
    public static String PAR_FIRMASCADUTO = "0";
    public static String PAR_CIFRASCADUTO = "1";


    public static String PAR_ENABLECRLCHECK = "1";
    public static String PAR_SIGNATURE_PWD = "";
    public static String PAR_SIGNASCADES = "0";
    public static String PAR_CHECKNESTEDSIGNATURES = "1";
    public static String PAR_FORMATCHECK="1";
    public static String PAR_KEYUSAGEALLOWED="1";
    public static String PAR_CERTIFICATECHECK = "1";
    public static String PAR_CERTIFICATE_MAIN_CHECKS="1";
    /**
     * This is an int flag, while PAR_CRL_CACHE and PAR_CRL_FROM_DB just below are Strings.
     */
    public static int  PAR_USECRLPROXY = 1;
    public static String PAR_CRL_CACHE = "1";
    public static String PAR_CRL_FROM_DB = "0";
    public static String PAR_SHAALGORITHM = "2";
    public static String PAR_BASE64ALLOWED = "1";
    public static String PAR_POLICY_FIRMA = "VER_FIRMA";
    public static String PAR_POLICY_MARCA = "VER_MARCATEMPORALE";
    /**
     * The CRL limits are plain ints, and this class attaches no unit to them.
     */
    public static int PAR_MAX_CRL_ENTRY = 50;
    public static int PAR_MIN_CRL_DIM = 1024;
    public static int PAR_CRL_HASHING = 0;
    /**
     * This is the fully qualified class name of the JSR 105 XML Signature reference provider.
     * PAR_XML_PROVIDER below holds a provider name as a plain String instead.
     */
    public static String PAR_XMLDSIG = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
    /**
     * Both timeouts are ints with no unit given in this class.
     */
    public static int  PAR_CONNECTION_TIMEOUT = 50;
    public static int  PAR_READ_TIMEOUT = 15;
    public static int PAR_TIMESTAMP_MUST_BE_PRESENT = 2;
    public static String PAR_URLTSSRESPONDER = "";
    /**
     * Initialized from BouncyCastle's CMSEnvelopedDataGenerator constant for AES-256 in CBC mode,
     * which is an algorithm identifier String.
     */
    public static String PAR_ENCRYPTION_ALG = org.bouncycastle.cms.CMSEnvelopedDataGenerator.AES256_CBC;
    public static int PAR_STREAMBUFFERSIZE = 4096;
    /**
     * Logger names are dotted category Strings, and PAR_LOG_CONFIGURATION_FILE names a properties
     * file. The two int switches after it default to 0.
     */
    public static String PAR_SYSTEMLOGGER = "it.finanze.evvalio.loggers.System";
    public static String PAR_APPLICATIONLOGGER = "it.finanze.evvalio.loggers.Application";
    public static String PAR_AUDITLOGGER = "it.finanze.evvalio.loggers.Audit";
    public static String PAR_FILELOGGER = "it.finanze.evvalio.loggers.File";
    public static String PAR_LOG_CONFIGURATION_FILE = "log4j-conf.properties";
    public static int PAR_ENABLE_LOG4J_SETTINGS = 0;
    public static int PAR_ENABLE_LOG4J_LOGGING = 0;
    public static String PAR_URL_TSL_EUROPEA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
    public static String PAR_URL_TSL_ITALIANA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
    public static int PAR_CANCELLATEMPORANEA = 1;
    /**
     * This is the one setting that starts as null, so a reader must check for null before
     * dereferencing it.
     */
    public static String PAR_ALIAS_FIRMA=null;
    public static String PAR_XML_PROVIDER="XMLDSig";
    public static String PAR_URL_ARCHIVIO_TSL="http://ca.example";

    /**
     * Every field from here to the end is static final. Final int and String fields are
     * compile-time constants whose values get copied into the classes that use them, so changing
     * one means those classes must be recompiled.
     */
    public static final String NAMELISTACER = "ca33.zip.p7m";
    public static final String CNIPA = "CNIPA";
    public static final String TSACNIPA = "TSACNIPA";
    public static final String CIFRA = "CIFRA";
    /**
     * These values equal the indexes of the digitalSignature and nonRepudiation flags in the array
     * that X509Certificate.getKeyUsage returns.
     */
    public static final int DIGITAL_SIGNATURE = 0;
    public static final int NON_REPUDIATION = 1;
    /**
     * The type tags are single-digit Strings rather than ints, running from "0" for TIPO_CA to "5"
     * for TIPO_TSA, so they must be compared with equals.
     */
    public static final String TIPO_CA = "0";
    public static final String TIPO_CIFRA = "1";
    public static final String TIPO_FIRMA = "2";
    public static final String TIPO_ALL = "3";
    public static final String TIPO_CIFRAPRESEL = "4";
    public static final String TIPO_TSA = "5";
    /**
     * There are three vault kinds, numbered 0 to 2; getTipoVaultP12 hands out the middle one, 1.
     */
    public static final int TIPOVAULT_SMARTCARD = 0;
    public static final int TIPOVAULT_PKCS12 = 1;
    public static final int TIPOVAULT_KS = 2;
    /**
     * RES_OK (0) and RES_KO (1) are the basic outcomes. The codes from 3 to 8 cover setup, input
     * and internal failures.
     */
    public static final int RES_OK = 0;
    public static final int RES_KO = 1;
    public static final int POL_NULL = 3;
    public static final int INIT_ERR = 4;
    public static final int UNKNOWN_OBJECT = 5;
    public static final int DATE_FORMAT_ERR = 6;
    public static final int UNKNOWN_CODE = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final String NON_PRESELEZIONATO = "0";
    public static final String PRESELEZIONATO = "1";
    /**
     * Codes 19 to 40 pair a general UNKNOWN with one code for each aspect whose result could not
     * be determined.
     */
    public static final int UNKNOWN = 19;
    public static final int UNKNOWN_SIGNATURE_INTEGRITY = 20;
    public static final int UNKNOWN_CERTIFICATE_EXPIRATION = 21;
    public static final int UNKNOWN_CERTIFICATE_TRUST_STATE = 22;
    public static final int UNKNOWN_AUTHORITY_KEY_IDENTIFIER = 23;
    public static final int UNKNOWN_CERTIFICATE_REVOCATION_STATUS = 24;
    public static final int UNKNOWN_KEY_USAGE = 25;
    public static final int UNKNOWN_SIGNATURE_FORMAT = 26;
    public static final int UNKNOWN_DIGEST_ALGORITHM = 27;
    public static final int UNKNOWN_ENCRYPTION_ALGORITHM = 28;
    public static final int UNKNOWN_SIGNING_CERTIFICATE = 29;


    public static final int UNKNOWN_EXTENDED_KEYUSAGE = 30;
    public static final int UNKNOWN_USER_IDENTITY = 31;
    public static final int UNKNOWN_QCSTATEMENT = 32;
    public static final int UNKNOWN_CERTIFICATEPOLICY = 33;
    public static final int UNKNOWN_USER_NOTICE = 34;
    public static final int UNKNOWN_OID_CNS = 35;
    public static final int UNKNOWN_DOCUMENT_CORRISPONDENCE = 36;
    public static final int UNKNOWN_FINGERPRINT = 37;
    public static final int UNKNOWN_CERTIFICATE_FORMAT = 38;
    public static final int UNKNOWN_TIMESTAMP = 39;
    public static final int UNKNOWN_OTHERFORMATERROR = 40;

    /**
     * Codes 81 to 92 report problems with the validity period or trust of a certificate or its CA.
     */
    public static final int CERTIFICATE_NOT_TRUSTED = 81;
    public static final int CERTIFICATE_NOT_YET_VALID = 82;
    public static final int CERTIFICATE_EXPIRED = 83;
    public static final int CERTIFICATE_POLICY_NOT_FOUND = 85;
    public static final int CERTIFICATE_POLICY_URI_NOT_FOUND = 86;
    public static final int CA_CERTIFICATE_NOT_YET_VALID = 87;
    public static final int CA_CERTIFICATE_EXPIRED = 88;
    public static final int CA_NOT_TRUSTED = 89;
    public static final int FINGERPRINT_CHECK_FAILED = 90;
    public static final int ROOT_CA_NOT_FOUND = 91;
    public static final int NO_COMPLIANT_PROFILE_FOUND = 92;
    /**
     * Codes 109 to 126 report revocation states and the outcomes of loading and checking a CRL.
     */
    public static final int CERTIFICATE_CA_REVOKED = 109;
    public static final int CERTIFICATE_NULL = 109;
    public static final int CERTIFICATE_HOLD = 110;
    public static final int CERTIFICATE_REVOKED = 111;
    public static final int CRL_EXPIREDCERTSONCRL_EXT_ERROR = 112;
    public static final int CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR = 113;
    public static final int CRL_NOT_YET_VALID = 114;
    public static final int CRL_EXPIRED = 116;
    public static final int CRL_NOT_TRUSTED = 117;
    public static final int CRL_ISSUER_NOT_TRUSTED = 118;
    public static final int CRL_NULL = 119;
    public static final int CRL_VALID = 120;
    public static final int CRL_NOT_EVALUED = 121;
    public static final int CRL_ISSUER_MISMATCH = 122;
    public static final int CRL_IDP_NOT_EXPECTED = 123;
    public static final int CRL_IS_JUST_DOWNLOADED_ANOTHER_THREAD = 124;
    public static final int CRL_PARSING_ERROR = 125;
    public static final int MISSING_CDP = 126;

    /**
     * Codes 150 to 167 report failed checks on certificate content, such as extensions, key usage
     * and QC statements.
     */
    public static final int USER_ID_NOT_FOUND = 150;
    public static final int EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND = 151;
    public static final int EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND = 152;
    public static final int EXTENDED_KEYUSAGE_NOT_FOUND = 153;
    public static final int USER_NOTICE_NOT_FOUND = 154;
    public static final int USER_NOTICE_NOT_COMPLIENT = 155;
    public static final int OID_CNS_CHECK_FAILED = 156;
    public static final int AUTHORITY_KEY_IDENTIFIER_NOT_FOUND = 157;
    public static final int QCSTATEMENT_NOT_FOUND = 158;
    public static final int MISSING_QCRETENTION = 159;
    public static final int MISSING_QCCOMPLIANCE = 160;
    public static final int MISSING_QCSSCD = 161;
    public static final int KEY_USAGE_VALID = 162;
    public static final int KEY_USAGE_NOT_VALID = 163;
    public static final int KEY_USAGE_FLAGS_NOT_EXPECTED = 164;
    public static final int KEY_USAGE_NULL = 165;
    public static final int ORGANIZATION_NOT_EXPECTED = 166;
    public static final int OID_CNSLIKE_CHECK_FAILED = 167;


    /**
     * Codes 200 to 205 report connection and lookup outcomes for the CRL gateway.
     */
    public static final int CRLGW_TIMEOUT = 200;
    public static final int CRLGW_UNKNOWN_HOST = 201;
    public static final int CRLGW_CONNECT_EXCEPTION = 202;
    public static final int CRLGW_CRL_ERROR = 203;
    public static final int CRLGW_UNREACHABLE_HOST = 204;
    public static final int CRLGW_ISSUER_NOT_MATCHED = 205;
    
    /**
     * Codes 296 to 312 mix detection results with errors, such as IS_CADES (299) and
     * TIMESTAMP_FOUND (306). Not every code in this range means a failure.
     */
    public static final int NON_CONFORME_IT = 296;
    public static final int NOT_XADES = 297;
    public static final int IS_XADES = 298;
    public static final int IS_CADES = 299;
    public static final int IS_CADES_V1 = 300;
    public static final int IS_PKCS7 = 301;
    public static final int NO_ESSCERTID_TIME_STAMP = 302;

    public static final int CADESV1_EXPECTED_CADES = 303;
    public static final int PKCS7_EXPECTED_CADES = 304;


    public static final int TIMESTAMP_NOT_FOUND = 305;
    public static final int TIMESTAMP_FOUND = 306;
    public static final int TIMESTAMP_NOT_EXPECTED = 307;
    public static final int TIMESTAMP_IGNORED = 308;
    public static final int TIMESTAMP_EXPECTED = 309;

    public static final int OPTIONAL_TIMESTAMP_FOUND = 310;
    public static final int OPTIONAL_TIMESTAMP_NOT_FOUND = 311;

    public static final int OTHER_FORMAT_ERRORS = 312;

    /**
     * Codes 348 to 357 report mismatches in signing-certificate attributes and unaccepted
     * algorithms.
     */
    public static final int CERT_ISSUERSERIAL_NOT_MATCH = 348;
    public static final int CERT_NOT_FOUND = 349;
    public static final int CERTNAME_NOT_MATCH = 350;
    public static final int CERTSERIAL_NOT_MATCH = 351;
    public static final int CERTHASH_NOT_MATCH = 352;
    public static final int SIGNING_CERT_TYPE_NOT_VALID = 353;
    public static final int GENTIME_INVALID = 354;
    public static final int DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID =355;
    public static final int SIGNATURE_ALGORITHM_INVALID =356;
    public static final int DIGEST_ALGORITHM_INVALID =357;



    /**
     * Codes 400 to 407 report failures of signature integrity and of document correspondence.
     */
    public static final int SIGNATURE_INTEGRITY_CHECK_FAILED = 400;
    public static final int SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT = 402;
    public static final int TIMESTAMP_VALIDATION_ERROR_IN_CADES = 403;
    public static final int DIGEST_ALGORITHM_NOT_EXPECTED = 404;
    public static final int ENCRYPTION_ALGORITHM_NOT_EXPECTED = 405;
    public static final int DOCUMENT_CORRISPONDENCE_NOT_VERIFIED = 406;
    public static final int DATA_NOT_IN_CMS = 407;
    /**
     * These three codes describe the CRL check as unknown, enabled or disabled.
     */
    public static final int UNKNOWN_CRL_CHECK = 440;
    public static final int CRL_CHECK_ENABLED = 441;
    public static final int CRL_CHECK_DISABLED = 442;

    public static final int ERROR_AS_INTEGER = 450;
    public static final int ERROR_AS_STRING = 451;

    public static final int SIGNING_TIME = 500;
    public static final int SYSTEM_DATE = 501;
    public static final int TIPO_AUTHORITY_KEYID = 502;
    public static final int TIPO_SUBJECT_KEYID = 503;
    public static final int TIPO_NON_CORRETTO = 504;

    public static final int CRL_CNIPA = 520;
    public static final int CRL_INTERNE = 521;
    /**
     * Codes 600 to 607 describe problems with input files or data, and 700 to 703 problems with
     * TSD content.
     */
    public static final int ERR_ISDIR = 600;
    public static final int ERR_NOTCERT = 601;
    public static final int ERR_NOTCIPHER = 602;
    public static final int ERR_NOTCA = 603;
    public static final int ERR_SIGNATURE = 604;
    public static final int ERR_NOT_EXIST = 605;
    public static final int ERR_FORMAT = 606;
    public static final int ERR_MALFORMED_DATA = 607;
    public static final int TSD_INTEGRITY_CHECK_FAILED = 700;
    public static final int TSD_OTHER_FORMAT_ERRORS = 701;
    public static final int ERR_MALFORMED_DATA2 = 702;
    public static final int ERR_MALFORMED_DATA3 = 703;

    /**
     * Codes 800 to 808 cover generic, protocol, limit and socket-timeout errors.
     */
    public static final int ERR_GENERIC = 800;
    public static final int ERR_UNEXPECTED_PROTOCOL = 801;
    public static final int ERR_MAXTHREADFORCRL_REACHED = 802;
    public static final int ERR_MAXNUMEXPIRED_REACHED = 803;
    public static final int ERR_MAXNUMSUBSEQUENTERRORS = 804;
    public static final int ERR_CRL_EXPIRED = 805;
    public static final int ERR_ISSUER_CHANGED = 806;
    public static final int ERR_SOCKET_CONNECTION_TIMEOUT = 807;
    public static final int ERR_SOCKET_READ_TIMEOUT = 808;
    
    /**
     * The constructor has an empty body. All state is static, so every instance sees the same
     * fields.
     */
    public parameters() {
    }

    public static String getSignKey() {
        return PAR_SIGNKEY;
    }

    public static String getDecryptKey() {
        return PAR_DECRYPTKEY;
    }

    /**
     * Returns the constant TIPOVAULT_PKCS12, which is 1, and not a configurable setting.
     */
    public static int getTipoVaultP12() {
        return TIPOVAULT_PKCS12;
    }

    public static String getPolicy() {
        return PAR_POLICY_FIRMA;
    }

    public static String getProxyPassword() {
        return PAR_PROXYPASSWORD;
    }

    /**
     * Overwrites the password for the whole process without checking it. A null argument is stored
     * as given, and getProxyPassword then returns null.
     */
    public static void setProxyPassword(String pwd) {
        PAR_PROXYPASSWORD = pwd;
    }


    /**
     * Always returns RES_OK, which is 0, whatever the settings are.
     */
    public static int IsOK() {
        return RES_OK;
    }
}
