/*
 * Maps numeric verification result codes to fixed Italian messages, or writes the whole table to a
 * log. getMessage walks one chain of entries. Each entry assigns its text to a shared local, then
 * either logs it or returns it when the code matches, so a lookup stops at the first match and a
 * print run visits every entry in chain order. Codes range from 0 to 701 with many gaps, and a
 * code with no entry falls through to a generic message that includes the number. No state
 * survives between calls.
 */
package evvalio;

/**
 * Being abstract with only a static member, the class is not instantiated; callers reach it as
 * ReadErrors.getMessage(code, print).
 */
public abstract class ReadErrors {
  
  // Returns the message for the given code; with print set, logs every known code and message instead.
  public static String getMessage ( int code, boolean print ) {
    // This banner is logged once, before the first entry. The same text is what print mode returns
    // at the end, but it is not logged again, so a dump shows the row of asterisks only at its
    // top.
    if ( print )
      utils.writeLog3("**************************");
    // temp is reused by every entry: each block overwrites it with its own text before testing, so
    // its value at any return is the text of the block that matched, never a leftover from an
    // earlier block.
    String temp = "Corretto";
    // In print mode the code argument is ignored and no block returns, so control always reaches
    // the end. Each block logs "<code>-<NAME>#<text>", for example "0-RES_OK#Corretto". The
    // symbolic name exists only inside this log line and is never part of the returned text.
    if ( print )
      utils.writeLog3("0-RES_OK#"+temp);
    else
      if ( code == 0 )
        return temp;
    // Code 2 has no entry, so getMessage(2, false) skips every block and ends with "CODICE DI
    // ERRORE NON RICONOSCIUTO: 2".
    temp = "Non corretto";
    if ( print )
      utils.writeLog3("1-RES_KO#"+temp);
    else
      if ( code == 1 )
        return temp;
    // Code 3 follows 1 directly. Codes 0, 1 and 3 through 8 cover general outcomes: correct, not
    // correct, unrecognized policy, initialization error, unknown object, unexpected date format
    // and internal error.
    temp = "Policy non riconosciuta";
    if ( print )
      utils.writeLog3("3-POL_NULL#"+temp);
    else
      if ( code == 3 )
        return temp;
    temp = "Errore di inizializzazione";
    if ( print )
      utils.writeLog3("4-INIT_ERR#"+temp);
    else
      if ( code == 4 )
        return temp;
    temp = "Oggetto sconosciuto";
    if ( print )
      utils.writeLog3("5-UNKNOWN_OBJECT#"+temp);
    else
      if ( code == 5 )
        return temp;
    temp = "Formato data non previsto";
    if ( print )
      utils.writeLog3("6-DATE_FORMAT_ERR#"+temp);
    else
      if ( code == 6 )
        return temp;
    // Entry 8 comes before entry 7. Every code in the chain appears only once, so block order
    // never changes which text a lookup returns. It only decides where a line lands in the printed
    // dump and how many comparisons a lookup makes before it matches.
    temp = "errore interno";
    if ( print )
      utils.writeLog3("8-INTERNAL_ERROR#"+temp);
    else
      if ( code == 8 )
        return temp;
    temp = "Codice di ritorno non previsto";
    if ( print )
      utils.writeLog3("7-UNKNOWN_CODE#"+temp);
    else
      if ( code == 7 )
        return temp;
    // Codes 19 to 40 report checks that were not evaluated. Code 39, for the timestamp, sits
    // between 19 and 20, so a dump lists it out of numeric order.
    temp = "Non valutato";
    if ( print )
      utils.writeLog3("19-UNKNOWN#"+temp);
    else
      if ( code == 19 )
        return temp;
    temp = "Presenza marca temporale non valutata";
    if ( print )
      utils.writeLog3("39-UNKNOWN_TIMESTAMP#"+temp);
    else
      if ( code == 39 )
        return temp;
    temp = "Integrita' della firma non valutata";
    if ( print )
      utils.writeLog3("20-UNKNOWN_SIGNATURE_INTEGRIT#"+temp);
    else
      if ( code == 20 )
        return temp;
    temp = "Scadenza del certificato non valutata";
    if ( print )
      utils.writeLog3("21-UNKNOWN_CERTIFICATE_EXPIRATIO#"+temp);
    else
      if ( code == 21 )
        return temp;
    temp = "Attendibilita' del certificato non valutata";
    if ( print )
      utils.writeLog3("22-UNKNOWN_CERTIFICATE_TRUST_STATE#"+temp);
    else
      if ( code == 22 )
        return temp;
    temp = "Authority key identifier non valutato";
    if ( print )
      utils.writeLog3("23-UNKNOWN_AUTHORITY_KEY_IDENTIFIER#"+temp);
    else
      if ( code == 23 )
        return temp;
    temp = "Stato di revoca del certificato non valutato";
    if ( print )
      utils.writeLog3("24-UNKNOWN_CERTIFICATE_REVOCATION_STATUS#"+temp);
    else
      if ( code == 24 )
        return temp;
    temp = "Adeguatezza del keyusage non valutata";
    if ( print )
      utils.writeLog3("25-UNKNOWN_KEY_USAGE#"+temp);
    else
      if ( code == 25 )
        return temp;
    temp = "Formato di firma non valutato";
    if ( print )
      utils.writeLog3("26-UNKNOWN_SIGNATURE_FORMAT#"+temp);
    else
      if ( code == 26 )
        return temp;
    temp = "Algoritmo di digest non valutato";
    if ( print )
      utils.writeLog3("27-UNKNOWN_DIGEST_ALGORITHM#"+temp);
    else
      if ( code == 27 )
        return temp;
    temp = "Algoritmo di encryption non valutato";
    if ( print )
      utils.writeLog3("28-UNKNOWN_ENCRYPTION_ALGORITH#"+temp);
    else
      if ( code == 28 )
        return temp;
    temp = "Signing certificate non valutato";
    if ( print )
      utils.writeLog3("29-UNKNOWN_SIGNING_CERTIFICATE#"+temp);
    else
      if ( code == 29 )
        return temp;
    temp = "Extended keyusage non valutato";
    if ( print )
      utils.writeLog3("30-UNKNOWN_EXTENDED_KEYUSAGE#"+temp);
    else
      if ( code == 30 )
        return temp;
    temp = "Identificativo dell'utente non valutato";
    if ( print )
      utils.writeLog3("31-UNKNOWN_USER_IDENTITY#"+temp);
    else
      if ( code == 31 )
        return temp;
    temp = "QCStatement non valutati";
    if ( print )
      utils.writeLog3("32-UNKNOWN_QCSTATEMENT#"+temp);
    else
      if ( code == 32 )
        return temp;
    temp = "Certificate Policy non valutata";
    if ( print )
      utils.writeLog3("33-UNKNOWN_CERTIFICATEPOLICY#"+temp);
    else
      if ( code == 33 )
        return temp;
    temp = "User Notice non valutato";
    if ( print )
      utils.writeLog3("34-UNKNOWN_USER_NOTICE#"+temp);
    else
      if ( code == 34 )
        return temp;
    temp = "OID della CNS non valutati";
    if ( print )
      utils.writeLog3("35-UNKNOWN_OID_CNS#"+temp);
    else
      if ( code == 35 )
        return temp;
    temp = "Corrispondenza al documento non valutata";
    if ( print )
      utils.writeLog3("36-UNKNOWN_DOCUMENT_CORRISPONDENCE#"+temp);
    else
      if ( code == 36 )
        return temp;
    temp = "Fingerprint non valutato";
    if ( print )
      utils.writeLog3("37-UNKNOWN_FINGERPRINT#"+temp);
    else
      if ( code == 37 )
        return temp;
    temp = "Formato del certificato non valutato";
    if ( print )
      utils.writeLog3("38-UNKNOWN_CERTIFICATE_FORMAT#"+temp);
    else
      if ( code == 38 )
        return temp;
    temp = "Altri errori di formato non valutati";
    if ( print )
      utils.writeLog3("40-UNKNOWN_OTHERFORMATERROR#"+temp);
    else
      if ( code == 40 )
        return temp;
    // The 81 to 92 group covers certificate and certification authority validity and trust. Code
    // 84 has no entry and yields the generic unrecognized-code message.
    temp = "Certificato non attendibile";
    if ( print )
      utils.writeLog3("81-CERTIFICATE_NOT_TRUSTED#"+temp);
    else
      if ( code == 81 )
        return temp;
    temp = "Certificato non ancora valido";
    if ( print )
      utils.writeLog3("82-CERTIFICATE_NOT_YET_VALID#"+temp);
    else
      if ( code == 82 )
        return temp;
    temp = "Certificato scaduto";
    if ( print )
      utils.writeLog3("83-CERTIFICATE_EXPIRED#"+temp);
    else
      if ( code == 83 )
        return temp;
    temp = "Estensione Certificate Policy non presente";
    if ( print )
      utils.writeLog3("85-CERTIFICATE_POLICY_NOT_FOUND#"+temp);
    else
      if ( code == 85 )
        return temp;
    temp = "URI del CPS non trovata";
    if ( print )
      utils.writeLog3("86-CERTIFICATE_POLICY_URI_NOT_FOUND#"+temp);
    else
      if ( code == 86 )
        return temp;
    temp = "Certification Authorithy non ancora valida";
    if ( print )
      utils.writeLog3("87-CA_CERTIFICATE_NOT_YET_VALID#"+temp);
    else
      if ( code == 87 )
        return temp;
    temp = "Certification Authorithy scaduta";
    if ( print )
      utils.writeLog3("88-CA_CERTIFICATE_EXPIRED#"+temp);
    else
      if ( code == 88 )
        return temp;
    temp = "Certification Authority non attendibile";
    if ( print )
      utils.writeLog3("89-CA_NOT_TRUSTED#"+temp);
    else
      if ( code == 89 )
        return temp;
    // Codes 92, 91 and 90 run in descending order; as elsewhere, only the log order is affected.
    temp = "Certificato non conforme ai profili richiesti";
    if ( print )
      utils.writeLog3("92-NO_COMPLIANT_PROFILE_FOUND#"+temp);
    else
      if ( code == 92 )
        return temp;
    temp = "Certification Authority non trovata nel certpath";
    if ( print )
      utils.writeLog3("91-ROOT_CA_NOT_FOUND#"+temp);
    else
      if ( code == 91 )
        return temp;
    temp = "Controllo del fingerprint del certifiato di firma dell'archivio dei certificatori fallito";
    if ( print )
      utils.writeLog3("90-FINGERPRINT_CHECK_FAILED#"+temp);
    else
      if ( code == 90 )
        return temp;
    // Codes 109 to 126 cover revocation and CRL state. 112 and 113 come after the 120s in the
    // chain.
    temp = "Certificato di una CA del certpath revocato";
    if ( print )
      utils.writeLog3("109-CERTIFICATE_CA_REVOKED#"+temp);
    else
      if ( code == 109 )
        return temp;
    // Code 110 marks a suspended certificate and 111 a revoked one, while 109 above concerns a
    // revoked CA in the certification path.
    temp = "Certificato sospeso";
    if ( print )
      utils.writeLog3("110-CERTIFICATE_HOLD#"+temp);
    else
      if ( code == 110 )
        return temp;
    temp = "Certificato revocato";
    if ( print )
      utils.writeLog3("111-CERTIFICATE_REVOKED#"+temp);
    else
      if ( code == 111 )
        return temp;
    // Code 115 has no entry between 114 and 116. Codes 121 and 124 are also absent further down,
    // so all three end in the generic message.
    temp = "Crl non ancora valida";
    if ( print )
      utils.writeLog3("114-CRL_NOT_YET_VALID#"+temp);
    else
      if ( code == 114 )
        return temp;
    temp = "Crl scaduta";
    if ( print )
      utils.writeLog3("116-CRL_EXPIRED#"+temp);
    else
      if ( code == 116 )
        return temp;
    temp = "Crl non integra";
    if ( print )
      utils.writeLog3("117-CRL_NOT_TRUSTED#"+temp);
    else
      if ( code == 117 )
        return temp;
    temp = "Crl non attendibile";
    if ( print )
      utils.writeLog3("118-CRL_ISSUER_NOT_TRUSTED#"+temp);
    else
      if ( code == 118 )
        return temp;
    // Codes 119 and 126 both report an unavailable CRL. Code 126 adds that the CDP is missing, so
    // the two cases are told apart by code only.
    temp = "Crl non disponibile";
    if ( print )
      utils.writeLog3("119-CRL_NULL#"+temp);
    else
      if ( code == 119 )
        return temp;
    // Code 126 sits before 120, inside the CRL availability entries rather than at the end of its
    // range.
    temp = "Crl non disponibile: CDP non presente";
    if ( print )
      utils.writeLog3("126-MISSING_CDP#"+temp);
    else
      if ( code == 126 )
        return temp;
    temp = "Crl valida";
    if ( print )
      utils.writeLog3("120-CRL_VALID#"+temp);
    else
      if ( code == 120 )
        return temp;
    temp = "La CA emettitrice della CRL differisce da quella del certificato";
    if ( print )
      utils.writeLog3("122-CRL_ISSUER_MISMATCH#"+temp);
    else
      if ( code == 122 )
        return temp;
    temp = "L'IDP delle crl differisce dal CDP del certificato";
    if ( print )
      utils.writeLog3("123-CRL_IDP_NOT_EXPECTED#"+temp);
    else
      if ( code == 123 )
        return temp;
    temp = "Crl non consistente";
    if ( print )
      utils.writeLog3("125-CRL_PARSING_ERROR#"+temp);
    else
      if ( code == 125 )
        return temp;
    // Lookups of 112 and 113 still succeed here, because a block that does not match only compares
    // and moves on to the next one.
    temp = "La data di verifica e' antecedente a quella indicata dall'estensione ExpiredCertsOnCRL della crl. Non sono garantite le informazioni sulla eventuale revoca";
    if ( print )
      utils.writeLog3("112-CRL_EXPIREDCERTSONCRL_EXT_ERROR#"+temp);
    else
      if ( code == 112 )
        return temp;
    temp = "Certificato scaduto e estensione ExpiredCertsOnCRL non presente nella crl. Non sono garantite le informazioni sulla eventuale revoca";
    if ( print )
      utils.writeLog3("113-CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR#"+temp);
    else
      if ( code == 113 )
        return temp;
    // Codes 150 to 167 concern certificate content checks: user identity, extended key usage, user
    // notice, policy OIDs, authority key identifier, QCStatements, key usage and the DN
    // organization.
    temp = "Identificativo utente non individuato";
    if ( print )
      utils.writeLog3("150-USER_ID_NOT_FOUND#"+temp);
    else
      if ( code == 150 )
        return temp;
    temp = "Extendend KeyUsage Client Authentication non presente";
    if ( print )
      utils.writeLog3("151-EXTENDED_KEYUSAGE_CAUTH_CNS_NOT_FOUND#"+temp);
    else
      if ( code == 151 )
        return temp;
    temp = "Extendend KeyUsage non presente";
    if ( print )
      utils.writeLog3("153-EXTENDED_KEYUSAGE_NOT_FOUND#"+temp);
    else
      if ( code == 153 )
        return temp;
    // Code 153 is listed before 152, and 167 appears between 156 and 157 below; both only shift
    // their place in the dump.
    temp = "extended keyusage keyPurposeId=timeStamping non presente";
    if ( print )
      utils.writeLog3("152-EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND#"+temp);
    else
      if ( code == 152 )
        return temp;
    temp = "UserNotice non presente";
    if ( print )
      utils.writeLog3("154-USER_NOTICE_NOT_FOUND#"+temp);
    else
      if ( code == 154 )
        return temp;
    temp = "UserNotice non conforme alla normativa";
    if ( print )
      utils.writeLog3("155-USER_NOTICE_NOT_COMPLIENT#"+temp);
    else
      if ( code == 155 )
        return temp;
    temp = "L'estensione Certificate Policy non presenta un oid specifico per la CNS";
    if ( print )
      utils.writeLog3("156-OID_CNS_CHECK_FAILED#"+temp);
    else
      if ( code == 156 )
        return temp;
    temp = "L'estensione Certificate Policy non deve presentare un oid specifico per la CNS";
    if ( print )
      utils.writeLog3("167-OID_CNSLIKE_CHECK_FAILED#"+temp);
    else
      if ( code == 167 )
        return temp;
    temp = "L'estensione Authority key identifier non e' presente";
    if ( print )
      utils.writeLog3("157-AUTHORITY_KEY_IDENTIFIER_NOT_FOUND#"+temp);
    else
      if ( code == 157 )
        return temp;
    temp = "QCStatement non presenti";
    if ( print )
      utils.writeLog3("158-QCSTATEMENT_NOT_FOUND#"+temp);
    else
      if ( code == 158 )
        return temp;
    temp = "QCstatements non conformi: QCRetention non presente";
    if ( print )
      utils.writeLog3("159-MISSING_QCRETENTION#"+temp);
    else
      if ( code == 159 )
        return temp;
    temp = "QCstatements non conformi: QCCompliance non presente";
    if ( print )
      utils.writeLog3("160-MISSING_QCCOMPLIANCE#"+temp);
    else
      if ( code == 160 )
        return temp;
    temp = "QCstatements non conformi: QCSSCD non presente";
    if ( print )
      utils.writeLog3("161-MISSING_QCSSCD#"+temp);
    else
      if ( code == 161 )
        return temp;
    // No entry exists for 162, so that code returns the generic message.
    temp = "keyusage non appropriato";
    if ( print )
      utils.writeLog3("163-KEY_USAGE_NOT_VALID#"+temp);
    else
      if ( code == 163 )
        return temp;
    temp = "keyusage non ammesso";
    if ( print )
      utils.writeLog3("164-KEY_USAGE_FLAGS_NOT_EXPECTED#"+temp);
    else
      if ( code == 164 )
        return temp;
    temp = "keyusage non presente";
    if ( print )
      utils.writeLog3("165-KEY_USAGE_NULL#"+temp);
    else
      if ( code == 165 )
        return temp;
    temp = "Il DN del certificato non contiene la corretta organization";
    if ( print )
      utils.writeLog3("166-ORGANIZATION_NOT_EXPECTED#"+temp);
    else
      if ( code == 166 )
        return temp;
    // The 200 range covers failures reaching or using the CRL download system; 204 has no entry.
    temp = "Scaduto timeout sulla connessione verso il sistema di download delle CRL";
    if ( print )
      utils.writeLog3("200-CRLGW_TIMEOUT#"+temp);
    else
      if ( code == 200 )
        return temp;
    temp = "Sistema di download delle CRL sconosciuto";
    if ( print )
      utils.writeLog3("201-CRLGW_UNKNOWN_HOST#"+temp);
    else
      if ( code == 201 )
        return temp;
    temp = "Errore connessione al sistema di download delle CRL";
    if ( print )
      utils.writeLog3("202-CRLGW_CONNECT_EXCEPTION#"+temp);
    else
      if ( code == 202 )
        return temp;
    temp = "Errore scarico crl (404)";
    if ( print )
      utils.writeLog3("203-CRLGW_CRL_ERROR#"+temp);
    else
      if ( code == 203 )
        return temp;
    temp = "La CA emettitrice della CRL non corrispondente a quella del certificato ";
    if ( print )
      utils.writeLog3("205-CRLGW_ISSUER_NOT_MATCHED#"+temp);
    else
      if ( code == 205 )
        return temp;
    // Codes 296 to 312 describe signature and timestamp format findings. The chain lists 308 first
    // and places 297 and 296 after 304.
    temp = "Il timestamp nel CADES e' ignorato";
    if ( print )
      utils.writeLog3("308-TIMESTAMP_IGNORED#"+temp);
    else
      if ( code == 308 )
        return temp;
    // Codes 302 to 304 report a missing or wrong format: no ESSCertID, CAdES V1 where V2 is
    // expected, or PKCS7 where CAdES is expected.
    temp = "Esscertid non presente";
    if ( print )
      utils.writeLog3("302-NO_ESSCERTID_TIME_STAMP#"+temp);
    else
      if ( code == 302 )
        return temp;
    temp = "Formato Cades V1, atteso CADES V2";
    if ( print )
      utils.writeLog3("303-CADESV1_EXPECTED_CADES#"+temp);
    else
      if ( code == 303 )
        return temp;
    temp = "Formato PKCS7, atteso CADES";
    if ( print )
      utils.writeLog3("304-PKCS7_EXPECTED_CADES#"+temp);
    else
      if ( code == 304 )
        return temp;
    temp = "Formato non XADES";
    if ( print )
      utils.writeLog3("297-NOT_XADES#"+temp);
    else
      if ( code == 297 )
        return temp;
    temp = "Formato non conforme secondo la normativa italiana";
    if ( print )
      utils.writeLog3("296-NON_CONFORME_IT#"+temp);
    else
      if ( code == 296 )
        return temp;
    temp = "Il timestamp associato alla firma nel CADES non e' presente";
    if ( print )
      utils.writeLog3("305-TIMESTAMP_NOT_FOUND#"+temp);
    else
      if ( code == 305 )
        return temp;
    temp = "Trovato un timestamp associato alla firma del CADES";
    if ( print )
      utils.writeLog3("306-TIMESTAMP_FOUND#"+temp);
    else
      if ( code == 306 )
        return temp;
    temp = "marca temporale non attesa";
    if ( print )
      utils.writeLog3("307-TIMESTAMP_NOT_EXPECTED#"+temp);
    else
      if ( code == 307 )
        return temp;
    temp = "attesa marca temporale";
    if ( print )
      utils.writeLog3("309-TIMESTAMP_EXPECTED#"+temp);
    else
      if ( code == 309 )
        return temp;
    // Codes 312 and 402 report integrity as not evaluated. Code 400 further down instead reports a
    // signature that failed its integrity check.
    temp = "Integrita' non valutata: errori di formato";
    if ( print )
      utils.writeLog3("312-OTHER_FORMAT_ERRORS#"+temp);
    else
      if ( code == 312 )
        return temp;
    temp = "Integrita' della firma non valutata: certificato di firma non individuato";
    if ( print )
      utils.writeLog3("402-SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT#"+temp);
    else
      if ( code == 402 )
        return temp;
    // Codes 403 to 406 cover timestamp validation inside CAdES, the digest and encryption
    // algorithms, and document correspondence. Code 406 says correspondence was not verified,
    // while 36 says it was not evaluated.
    temp = "Validazione Marca Temporale nel CADES fallita";
    if ( print )
      utils.writeLog3("403-TIMESTAMP_VALIDATION_ERROR_IN_CADES#"+temp);
    else
      if ( code == 403 )
        return temp;
    temp = "Algoritmo di digest non conforme alla normativa";
    if ( print )
      utils.writeLog3("404-DIGEST_ALGORITHM_NOT_EXPECTED#"+temp);
    else
      if ( code == 404 )
        return temp;
    temp = "Algoritmo di encryption non atteso";
    if ( print )
      utils.writeLog3("405-ENCRYPTION_ALGORITHM_NOT_EXPECTED#"+temp);
    else
      if ( code == 405 )
        return temp;
    temp = "Corrispondenza al documento non verificata";
    if ( print )
      utils.writeLog3("406-DOCUMENT_CORRISPONDENCE_NOT_VERIFIED#"+temp);
    else
      if ( code == 406 )
        return temp;
    // Code 607 is the only entry in the 600s and sits among the 400 and 350 entries.
    temp = "Il formato di firma non e' un pkcs7 o un cades";
    if ( print )
      utils.writeLog3("607-ERR_MALFORMED_DATA#"+temp);
    else
      if ( code == 607 )
        return temp;
    // Codes 348 to 357 cover the ESSCertID and signing certificate attributes and the algorithm
    // checks. They appear in the order 350, 351, 348, 349, 353, 352, 355, 356, 357, 354.
    temp = "Il DN dell'issuer contenuto nell'attributo ESSCertID non coincide con quello contenuto nel certificato";
    if ( print )
      utils.writeLog3("350-CERTNAME_NOT_MATCH#"+temp);
    else
      if ( code == 350 )
        return temp;
    temp = "Il seriale contenuto nel ESSCertID non coincide con quello contenuto nel certificato";
    if ( print )
      utils.writeLog3("351-CERTSERIAL_NOT_MATCH#"+temp);
    else
      if ( code == 351 )
        return temp;
    temp = "Issuer e serial nell'attributo ESSCertID non coincide con quello contenuto nel certificato";
    if ( print )
      utils.writeLog3("348-CERT_ISSUERSERIAL_NOT_MATCH#"+temp);
    else
      if ( code == 348 )
        return temp;
    temp = "Certificato non trovato";
    if ( print )
      utils.writeLog3("349-CERT_NOT_FOUND#"+temp);
    else
      if ( code == 349 )
        return temp;
    temp = "Attributo type reference Sining Certificate non corretto";
    if ( print )
      utils.writeLog3("353-SIGNING_CERT_TYPE_NOT_VALID#"+temp);
    else
      if ( code == 353 )
        return temp;
    temp = "L'hash contenuto nel Signing Certificate non coincide con l'hash del certificato";
    if ( print )
      utils.writeLog3("352-CERTHASH_NOT_MATCH#"+temp);
    else
      if ( code == 352 )
        return temp;
    temp = "Algoritmo digest Signing Certificate non corretto";
    if ( print )
      utils.writeLog3("355-DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID#"+temp);
    else
      if ( code == 355 )
        return temp;
    temp = "Algoritmo di firma non corretto";
    if ( print )
      utils.writeLog3("356-SIGNATURE_ALGORITHM_INVALID#"+temp);
    else
      if ( code == 356 )
        return temp;
    temp = "Algoritmo digest dei reference non corretto";
    if ( print )
      utils.writeLog3("357-DIGEST_ALGORITHM_INVALID#"+temp);
    else
      if ( code == 357 )
        return temp;
    temp = "La data della marca e' malformata";
    if ( print )
      utils.writeLog3("354-GENTIME_INVALID#"+temp);
    else
      if ( code == 354 )
        return temp;
    // Codes 400 and 407 come after the 350 group, even though 402 to 406 appear earlier in the
    // chain.
    temp = "Firma non integra";
    if ( print )
      utils.writeLog3("400-SIGNATURE_INTEGRITY_CHECK_FAILED#"+temp);
    else
      if ( code == 400 )
        return temp;
    temp = "I dati su cui e' stata apposta la firma non sono presenti nella busta";
    if ( print )
      utils.writeLog3("407-DATA_NOT_IN_CMS#"+temp);
    else
      if ( code == 407 )
        return temp;
    // Codes 700 and 701 are the last two entries, so a lookup of 701 compares against every other
    // code before it matches.
    temp = "Integrita' della firma TSD fallita";
    if ( print )
      utils.writeLog3("700-TSD_INTEGRITY_CHECK_FAILED#"+temp);
    else
      if ( code == 700 )
        return temp;
    temp = "Errori durante valutazione integrita' firma TSD";
    if ( print )
      utils.writeLog3("701-TSD_OTHER_FORMAT_ERRORS#"+temp);
    else
      if ( code == 701 )
        return temp;
    // Control gets here in two cases. In print mode the banner text is returned without being
    // logged a second time. In a lookup with no matching entry, the result includes the number:
    // getMessage(999, false) returns "CODICE DI ERRORE NON RICONOSCIUTO: 999", and negative codes
    // behave the same way.
    if ( print )
      return "**************************";
    else
      return "CODICE DI ERRORE NON RICONOSCIUTO: "+code;
  }
}
