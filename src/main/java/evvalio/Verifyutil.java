/*
 * Verifies CMS signatures and timestamps with Bouncy Castle and records every outcome as numeric
 * check codes in the result objects passed in. Each verifyAndCollectInfo variant walks the signers
 * of a CMSSignedData and sends each one to LeggiRisultati. That method handles any embedded
 * timestamp, then calls LeggiRisultato for the signing date, the signer certificate, its chain and
 * its validation, and then recurses into countersignatures. Standalone timestamps follow their own
 * path: getMarca parses the token, checkintegrityMarca checks the token's own signature and
 * format, and checkCertificateMarca and verificaCorrispondenzaMarca validate the certificate and
 * the imprint. The methods share no static state; they communicate only by mutating the result
 * objects.
 */
package evvalio;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

import patchbc.TimeStampTokenValidator;

import utility.CMSSignedHelperNew;
import utility.VerifyUtils;

public class Verifyutil
{

	/**
	 * Fills one signer's result; data is the caller's reference date and may be replaced by a
	 * valid timestamp's time. The possibly updated date is what countersignatures inherit.
	 */
	private static void LeggiRisultati(	CMSProcessable content,SignerInformation signer, RisultatiVerifica risultati,
			Store certstore, Date data, int rif_date, 
			String pol_firma, String pol_marca,
			boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present,
			boolean formatcheck
	)
	throws Exception
	{
		VerifyChecks vc = risultati.getVerifyChecks();
		// Without detached or embedded content the signed data cannot be checked, so the integrity
		// check is marked failed with the data-not-in-CMS code.
		if(content == null){
			vc.setDataInsideCMSCheck(1);
			vc.setSignatureIntegrityCodeCheck(parameters.DATA_NOT_IN_CMS);
			vc.setSignatureIntegrityCheck(1);
		}
		else {
			vc.setDataInsideCMSCheck(0);
		}
		
		// Values of 3 or more skip all timestamp handling, so no timestamp-presence code is
		// written and the caller's date stays in force.
		if(timestamp_must_be_present < 3){
			TimeStampToken tsToken = CADESUtils.readTimestampToken(signer);
			if(tsToken != null) {
				risultati.setThereIsMarca(true);
			}
			else {
				risultati.setThereIsMarca(false);
			}

			vc.setTimeStampInCadesCheck(0);
			// ignora_marca starts true only when no token exists; some branches below force it
			// true so that a present token is not verified.
			boolean ignora_marca = (tsToken == null);
			// timestamp_must_be_present decides whether an embedded timestamp is required, forbidden or ignored
			switch(timestamp_must_be_present) {
			// 0 forbids a timestamp, so a present token is an error; absence is reported but is
			// not an error.
			case 0:
				if(tsToken != null) {
					vc.setTimeStampInCadesCheck(1);
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_EXPECTED);
				}
				else {
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
					vc.setTimeStampInCadesCheck(0);
				}
				break;
			// 1 requires a timestamp, so absence is the error.
			case 1:
				if( tsToken == null ) {
					vc.setTimeStampInCadesCheck(1);
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_EXPECTED);
				}
				else {
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_FOUND);
					vc.setTimeStampInCadesCheck(0);
				}
				break;
			// 2 makes the timestamp optional; neither outcome is an error.
			case 2:
				if( tsToken != null ) {
					vc.setTimeStampInCadesCodeCheck(parameters.OPTIONAL_TIMESTAMP_FOUND);
					vc.setTimeStampInCadesCheck(0);
				}
				else {
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
					vc.setTimeStampInCadesCheck(0);
					ignora_marca = true;
				}
				break;
			case 3:
				ignora_marca = true;
				if( tsToken != null ) {
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
				}
				else {
					vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
				}
				vc.setTimeStampInCadesCheck(0);
				break;
			// A negative setting is logged as a configuration error, and any token is treated as
			// ignored.
			default:
				ignora_marca = true;
				vc.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
				vc.setTimeStampInCadesCheck(0);
				utils.writeLog1("Errore di configurazione del parametro PAR_TIMESTAMP_MUST_BE_PRESENT. La marca se presente sar' ignorata.");
				break;
			}


			// The token is verified only when the presence rule passed, a token exists and it is
			// not ignored. For example, setting 1 with a token present goes on to verification,
			// while setting 0 with a token present stops here with the check code set to 1.
			int code = vc.getTimeStampInCadesCheck();
			if(code == 0){
				if(tsToken != null && !ignora_marca)
				{
					RisultatiVerificaMarca risultati_vm = new RisultatiVerificaMarca();
					// Reads the token's signing certificate and checks integrity and format; the
					// token's generation time becomes risultati_vm's signing time, which is used
					// for the certificate check below.
					X509Certificate cert = checkintegrityMarca(risultati_vm, 
							tsToken, formatcheck);

					if(controlla_certificato)
						checkCertificateMarca(risultati_vm, cert,
								risultati_vm.getSigningTime(), pol_marca);

					// Passes the signer's signature bytes, not the signed content, as the data the
					// timestamp must match.
					verifier.verificaCorrispondenzaMarca(
							signer.getSignature(),
							risultati_vm,
							tsToken, 
							false
					);	
					risultati.setRisultatiVerificaMarca(risultati_vm);
					

					int errori_marca = risultati_vm.getVerifyChecks().checksWithErrors();

					// Any failed timestamp check keeps the caller's date. Only a clean timestamp
					// moves the reference date to its generation time, and that time also reaches
					// LeggiRisultato and the countersignatures.
					if(errori_marca > 0)
					{
						utils.writeLog3(
						"Attenzione: marca non valida. La verifica sara' eseguita rispetto alla data specificata");
					}
					else
					{
						data = risultati_vm.getSigningTime();
						risultati.setVerificaRispettoA(data);
					}
				}
			}
		}

		LeggiRisultato(signer,
				risultati,
				certstore,
				data,
				rif_date,
				pol_firma,
				check_crl,
				controlla_certificato,
				formatcheck
		);

		// Countersignatures come from the signer's unsigned attributes; each one gets its own
		// RisultatiVerifica and the full verification, including the timestamp rules.
		SignerInformationStore store = signer.getCounterSignatures();
		int sizeunsignedattributes = store.size();

		RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();

		// A new array is stored only when countersignatures exist; otherwise the list already held
		// by risultati is left as it was.
		if(sizeunsignedattributes > 0){
			counterSigners = new RisultatiVerifica[sizeunsignedattributes];
			risultati.setListCounterSigners(counterSigners);
		}
		Collection coll = store.getSigners();
		Iterator it = coll.iterator();
		SignerInformation countersignature = null;
		for(int i = 0; i < sizeunsignedattributes; i++) 
		{
			countersignature = (SignerInformation) it.next();
			counterSigners[i] = new RisultatiVerifica();
			counterSigners[i].setSignerInformation(countersignature);
			counterSigners[i].setId(i);
			counterSigners[i].setCounterSignature(true);
			// The countersignature is checked against the same content and the same store. Its id
			// is its index within this signer's countersignatures, not a global index.
			LeggiRisultati(content, 
					countersignature,
					counterSigners[i], 
					certstore,
					data, 
					rif_date, 
					pol_firma, 
					pol_marca,
					check_crl, 
					controlla_certificato,
					timestamp_must_be_present,
					formatcheck
			); 

			counterSigners[i].setId(i);
		}
	}

	/**
	 * Returns the certificate in the store that matches the signer id, or null if none does. When
	 * several match, the last one iterated wins. The signature bytes and the signature format are
	 * always recorded.
	 */
	public static X509Certificate checkSigningCertificate
	(
			SignerInformation signer,
			Risultati risultati,
			Store certstore,
			boolean formatcheck
	) throws Exception
	{
		X509Certificate cert = null;
		X509CertSelector certFilter = new X509CertSelector();
		Checks vc = risultati.getVerifyChecks();
		byte[] b = signer.getSignature();
		risultati.setSignature(b);

		SignerId id = signer.getSID();
		Collection coll = certstore.getMatches(id);
		Iterator it = coll.iterator();
		int size = coll.size();
		while (it.hasNext())
		{
			X509CertificateHolder certHolder = (X509CertificateHolder) it.next();
			cert = CertificateUtils.makeX509Cert(
					certHolder.toASN1Structure().getEncoded()
			);
		}

		int isCADES = 0;
		boolean trova_il_certificato = true;

		// Resets the signing-certificate check first, so a format not checked below reports no
		// error rather than a stale value.
		vc.setSigningCertCheck(0);
		vc.setSigningCertCodeCheck(0);

		CADESUtils cu = new CADESUtils(signer);
		isCADES = cu.getSignatureFormat(signer);
		risultati.setSignatureFormat(isCADES);
		// The signing-certificate attribute check runs only when format checking is on and the
		// format is one of the two CAdES variants; any non-zero result from it becomes the error
		// code.
		if(formatcheck && (isCADES == parameters.IS_CADES 
				|| isCADES == parameters.IS_CADES_V1)){		
			int iret = cu.checkSigningCertificate(certstore, cert);
			if(iret != 0){
				if(formatcheck){
					vc.setSigningCertCheck(1);
					vc.setSigningCertCodeCheck(iret);
				}
			}
			else {
				trova_il_certificato = false;
				vc.setSigningCertCheck(0);
				vc.setSigningCertCodeCheck(0);
			}
		}
		return cert;
	}



	/**
	 * Chooses the reference date, then locates, chains and optionally validates the signer
	 * certificate, and finally runs the integrity and, when formatcheck is true, the format checks
	 * through the Certificato that VerifyUtils.getCertificato returns.
	 */
	public static void LeggiRisultato
	(
			SignerInformation signer,
			RisultatiVerifica risultati,
			Store certstore,
			Date date, int rif_date, String policy, boolean check_crl, boolean controlla_certificato,
			boolean formatcheck
	) 	throws Exception
	{
		X509Certificate cert = null;

		// The signing-time attribute is stored only if present; otherwise the field keeps whatever
		// it held.
		Date signing_time = CADESUtils.getSigningTime(signer);
		if(signing_time != null){
			risultati.setSigningTime(signing_time);
		}

		Date datacorrente = null;

		// An explicit date always wins. Without one, SIGNING_TIME selects the attribute (null when
		// it is absent) and any other rif_date selects the current time. For example, date null,
		// rif_date SIGNING_TIME and no attribute leaves datacorrente null.
		if(date != null)
		{
			datacorrente = date;
		}
		else
		{
			if(rif_date == parameters.SIGNING_TIME)
			{
				datacorrente = signing_time;
			}
			else
			{
				datacorrente = new Date();
			}
		}

		risultati.setVerificaRispettoA(datacorrente);

		cert = checkSigningCertificate(signer, risultati, certstore, formatcheck);

		if(cert != null)
		{
			// Re-encodes the certificate through CertificateUtils so that later checks work on its
			// X509Certificate.
			cert = CertificateUtils.makeX509Cert(cert.getEncoded());
			risultati.setSignerCert(cert);

			String tipo_certificato = "";
			ArrayList intermediateCerts = null;
			// The one-element arrays act as out parameters that getCertPathList fills with the
			// last non-root certificate and the first certificate of the path.
			X509Certificate[] lastCertInChain_no_root = new X509Certificate[1];
			X509Certificate[] firstCert = new X509Certificate[1 ]; 
			intermediateCerts = CertPathVerifier.getCertPathList(
					certstore,
					lastCertInChain_no_root,
					firstCert,
					cert	
			);
			// The path fields are set only for a non-empty chain; otherwise they keep their
			// previous values.
			if(intermediateCerts.size() > 0) {
				risultati.setCertPath(intermediateCerts);
				risultati.setLastPathCert(lastCertInChain_no_root[0]);
				risultati.setFirst_cert_in_certpath(firstCert[0]);
			}

			if(controlla_certificato)
			{
				ValidaCertificato valida = null; 
				valida = new ValidaCertificato(cert, policy, datacorrente, check_crl);
				int ret = valida.eseguiControlli(risultati);
				// A policy that ValidaCertificato reports as POL_NULL aborts the whole
				// verification with an exception instead of a check code.
				if (ret == parameters.POL_NULL) {
					throw new Exception("Policy " + policy +" non corretta");	
				}
				int res1 = risultati.getVerifyChecks().getSignerTrustCodeCheck();
				// A trust failure downgrades the certificate type to GENERICO, unless the code is
				// zero or one of the three listed CA-validity or profile codes; those keep the
				// type that validation found.
				if ((res1 != 0)&& 
						(res1 != parameters.CA_CERTIFICATE_EXPIRED) &&
						(res1 != parameters.CA_CERTIFICATE_NOT_YET_VALID) &&
						(res1 != parameters.NO_COMPLIANT_PROFILE_FOUND)){
					risultati.setTipoCertificato("GENERICO");
				}
				tipo_certificato = risultati.getTipoCertificato();
			}
			else
			{
				utils.writeLog4("Verifica certificato non richiesta. Imposto il tipo certificato a GENERICO");
				risultati.setTipoCertificato("GENERICO");
			}
			Certificato certificato = VerifyUtils.getCertificato(risultati, check_crl);
			certificato.verificaIntegrita(risultati, date);
			if (formatcheck)
				certificato.verificaFormato(risultati, date);  
		}
		else // busta senza il certificato del firmatario: Certificato registra l'errore 402
			VerifyUtils.getCertificato(risultati, check_crl).verificaIntegrita(risultati, date);

	}


	/**
	 * The results are written into risultati[0], so the caller must supply an outer array of at
	 * least one element. With zero signers only a log line is written and risultati[0] is not
	 * touched.
	 */
	public static void verifyAndCollectInfo
	(
			CMSSignedData       cmssigneddata,
			RisultatiVerifica[][] risultati,
			Date  data, int rif_date, String pol_firma, String pol_marca,
			boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present,
			boolean formatcheck
	) throws Exception
	{
		SignerInformationStore signerInfos = cmssigneddata.getSignerInfos();
		int size = signerInfos.size();
		if (size == 0) {
			utils.writeLog3("Il numero dei firmatari e' 0");
			return;
		}

		// The array is sized from the signer count and each signer's index doubles as its id.
		risultati[0] = new RisultatiVerifica[size];
		X509Certificate cert = null; 
		int status = 0;
		Iterator it = cmssigneddata.getSignerInfos().getSigners().iterator();
		Store certstore = cmssigneddata.getCertificates();

		int i = 0;

		while (it.hasNext())
		{
			SignerInformation signer = (SignerInformation) it.next();
			risultati[0][i] = new RisultatiVerifica();
			risultati[0][i].setId(i);
			risultati[0][i].setSignerInformation(signer);
			LeggiRisultati(cmssigneddata.getSignedContent(),
					signer, 
					risultati[0][i],
					certstore,
					data,
					rif_date,
					pol_firma,pol_marca,
					check_crl, controlla_certificato, timestamp_must_be_present,
					formatcheck
			); 
			i++;
		}
	}  


	/**
	 * Same per-signer flow as the array variant, but the result array is pushed onto
	 * pilaRisultati. With zero signers a null array is pushed, so consumers of the stack must
	 * accept null entries.
	 */
	public static void verifyAndCollectInfo
	(
			CMSSignedData       cmssigneddata,
			PilaRisultatiVerifica pilaRisultati,
			Date  data, int rif_date, String pol_firma, String pol_marca,
			boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present,
			boolean formatcheck
	) throws Exception
	{
		SignerInformationStore signerInfos = cmssigneddata.getSignerInfos();
		RisultatiVerifica[] risultati = null;

		int size = signerInfos.size();
		if (size == 0) {
			pilaRisultati.pushRisultati(risultati);
			utils.writeLog3("SIGNER'S NUM");
			return;
		}

		risultati = new RisultatiVerifica[size];
		X509Certificate cert = null; 
		int status = 0;
		Collection coll  = cmssigneddata.getSignerInfos().getSigners();
		Iterator it = coll.iterator();
		Store certstore = cmssigneddata.getCertificates();

		int i = 0;

		while (it.hasNext())
		{
			SignerInformation signer = (SignerInformation) it.next();
			risultati[i] = new RisultatiVerifica();
			risultati[i].setSignerInformation(signer);
			risultati[i].setId(i);
			LeggiRisultati(cmssigneddata.getSignedContent(),
					signer, 
					risultati[i],
					certstore,
					data,
					rif_date,
					pol_firma,pol_marca,
					check_crl, controlla_certificato, timestamp_must_be_present,
					formatcheck
			); 
			i++;
		}
		pilaRisultati.pushRisultati(risultati);
	}  


	/**
	 * Prints the signer count and each signer's certificate serial number to standard output, then
	 * logs each signer's details through printsignerInfo.
	 */
	public static void printCMS(CMSSignedData signature) throws Exception {

		X509Certificate cert = null; 
		X509CertSelector certFilter = new X509CertSelector();

		Iterator it = signature.getSignerInfos().getSigners().iterator();
		signature.getCertificatesAndCRLs
		("Collection","BC");

		int i = signature.getSignerInfos().size();
		System.out.println("Numero signers: "+i);
		while (it.hasNext())
		{
			SignerInformation signer = (SignerInformation) it.next();

			SignerId id = signer.getSID();
			BigInteger big = id.getSerialNumber();
			System.out.println("Seriale certificato: "+big);

			printsignerInfo(signer);
		}
	}

	/**
	 * Logs the signer id together with the value utilInner.newUniqueId derives from the serial
	 * number's two's-complement bytes.
	 */
	public static void printsignerInfo(SignerInformation signerinfo) throws Exception {
		SignerId id = signerinfo.getSID();
		BigInteger big = id.getSerialNumber();
		String s = utilInner.newUniqueId(signerinfo.getSID().getSerialNumber().toByteArray());



		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: "+id);	    
		utils.writeLog2("            big: "+s);
	}



	/**
	 * Reads the whole stream into memory, then tries four decodings in the order below; the first
	 * that parses wins.
	 */
	public static TimeStampToken getMarca(InputStream inresp, 
			RisultatiVerificaMarca risultati) throws Exception {
		byte[] b = util.getBytesFromIs(inresp, 0);

		Base64 coder = new Base64();
		TimeStampResponse resp = null;
		TimeStampToken tsToken = null;
		byte[] buffer = null;

		// try DER response, Base64 response, DER token and Base64 token in turn
		try {
			resp = new TimeStampResponse(b);
			tsToken = resp.getTimeStampToken();
			utils.writeLog3("Letto TimeStampResponse in formato DER");
		} catch (Exception e1) {
			utils.writeLog3("Non e' un TimeStampResponse in formato DER: "+e1.getMessage());
			try {
				buffer = Base64.decode(b);
				resp = new TimeStampResponse(buffer);
				tsToken = resp.getTimeStampToken();
				utils.writeLog3("Letto TimeStampResponse in formato B64");
			} catch(Exception e2) {
				utils.writeLog3("Non e' un TimeStampResponse in formato B64: "+e2.getMessage());
				try {
					tsToken = new TimeStampToken(new CMSSignedData(b));
					utils.writeLog3("Letto TimeStampToken in formato DER");
				} catch(Exception e3) {
					utils.writeLog3("Non e' un TimeStampToken in formato DER: "+e3.getMessage());
					try {
						buffer = Base64.decode(b);
						tsToken = new TimeStampToken(new CMSSignedData(buffer));
						utils.writeLog3("Letto TimeStampToken in formato B64");
					} catch(Exception e4) {
						utils.writeLog3("Non e' un TimeStampToken in formato B64: "+e4.getMessage());
						// Only when all four attempts fail does it throw MalformedDataException,
						// which wraps the Base64 token error as its cause.
						throw new MalformedDataException("Formato marca temporale non riconosciuto", e4);
					}
				}
			}
		}
		return tsToken;
	} 

	/**
	 * Opens the timestamp and document files, delegates to the stream overload, and closes both
	 * streams on every path through try-with-resources.
	 */
	public static void validaMarcaNoCertificatoCheck
	(
			String inresp, String documento, RisultatiVerificaMarca risultati, boolean formatcheck, ByteArrayOutputStream impronta
	)
	throws Exception
	{

		try (FileInputStream is = new FileInputStream(inresp);
				FileInputStream is2 = new FileInputStream(documento)) {
			validaMarcaNoCertificatoCheck(is, is2, risultati,  formatcheck, impronta);
		}
	}


	/**
	 * Parses the timestamp and runs the integrity and format checks, with no certificate
	 * validation. When impronta is non-null it receives the imprint digest.
	 */
	public static void validaMarcaNoCertificatoCheck(
			InputStream inresp, 
			InputStream documento, 
			RisultatiVerificaMarca risultati, boolean formatcheck, ByteArrayOutputStream impronta
	)
	throws Exception
	{
		TimeStampToken tsToken = getMarca(inresp,risultati);
		X509Certificate cert = checkintegrityMarca(
				risultati, 
				tsToken,  
				formatcheck, impronta);
	} 

	
	/**
	 * Opens the file path, delegates to the stream overload and closes the file afterwards.
	 */
	public static TimeStampToken validaMarca(
			String marca,
			RisultatiVerificaMarca risultati, String pol_marca,
			boolean formatcheck, ByteArrayOutputStream impronta
	)
	throws Exception
	{
		File fd = new File(marca);
		try (FileInputStream fis = new FileInputStream(fd)) {
			return validaMarca(fis, risultati, pol_marca, formatcheck, impronta);
		}
	}

	
	/**
	 * Full timestamp check: parse, check integrity and format, then validate the signing
	 * certificate under pol_marca at the token's generation time.
	 */
	public static TimeStampToken validaMarca(InputStream inresp,
			RisultatiVerificaMarca risultati, String pol_marca,
			boolean formatcheck, ByteArrayOutputStream impronta)
	throws Exception {
		TimeStampToken tsToken = getMarca(inresp,risultati);
		X509Certificate cert = checkintegrityMarca(
				risultati, tsToken,  
				formatcheck, impronta
		);
		checkCertificateMarca(risultati, cert, tsToken.getTimeStampInfo().getGenTime(), pol_marca);
		return tsToken;

	}

	/**
	 * Loads the whole document into memory and compares it with the token's imprint.
	 */
	public static void verificaCorrispondenzaMarca(String documento,
			RisultatiVerificaMarca risultati, 
			TimeStampToken tsToken,
			boolean is_hash
	)
	throws Exception
	{
		byte[] messaggio = util.getBytesFromFile(documento);
		verificaCorrispondenzaMarca(messaggio, risultati, tsToken, is_hash);
	}

	/**
	 * Compares the token's message imprint with the document. When is_hash is true, documento must
	 * already be the digest made with the imprint's algorithm.
	 */
	public static void verificaCorrispondenzaMarca
	(
			byte[] documento, RisultatiVerificaMarca risultati, TimeStampToken tsToken,
			boolean is_hash
	) throws Exception {

		VerifyChecksMarca vc = (VerifyChecksMarca)risultati.getVerifyChecks();

		byte[] impronta = null;

		TimeStampTokenInfo tsInfo = null;
		tsInfo = tsToken.getTimeStampInfo();

		ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();
		CMSSignedHelperNew helper = new CMSSignedHelperNew();
		// The digest algorithm comes from the imprint OID in the token, never from the caller.
		String referenceHashInprintAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());
		MessageDigest sha = null;
		sha = MessageDigest.getInstance(referenceHashInprintAlgorithm);
		byte[] digest = tsInfo.getMessageImprintDigest();

		Base64 coder = new Base64();
		if(is_hash)
		{
			impronta = documento;
		}
		else
		{
			sha.update(documento);
			impronta = sha.digest();
		}
		// A length mismatch fails without any byte comparison: a SHA-256 imprint of 32 bytes never
		// equals a 20-byte hash. Otherwise the first differing byte stops the loop.
		boolean equal = digest.length == impronta.length;
		for(int i=0; equal && i < impronta.length; i++) 
		{
			if (digest[i] != impronta[i]) {
				equal = false;
				break;
			}
		}
		if (equal) {
			vc.setDocumentCorrespondenceCheck(0);
			vc.setDocumentCorrespondenceCodeCheck(0);
		}
		else {
			vc.setDocumentCorrespondenceCheck(1);
			vc.setDocumentCorrespondenceCodeCheck(parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED);
		}

	}

	public static X509Certificate checkintegrityMarca
	(
			RisultatiVerificaMarca risultati, 
			TimeStampToken tsToken,
			boolean formatcheck
	) throws Exception 
	{
		return checkintegrityMarca(risultati, tsToken,  formatcheck, null);
	}
	
	/**
	 * Checks a timestamp token's own signature, digest algorithm and format, and records the
	 * results in risultati. Returns the token's signing certificate, or null when the token does
	 * not contain it.
	 */
	public static X509Certificate checkintegrityMarca
	(
			RisultatiVerificaMarca risultati, 
			TimeStampToken tsToken,
			boolean formatcheck, ByteArrayOutputStream impronta_out
	) throws Exception {

		X509Certificate cert = null;
		SignerId signer_id = null;
		BigInteger cert_serial_number = null;

		signer_id = tsToken.getSID();
		TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();

		ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();
		CMSSignedHelperNew helper = new CMSSignedHelperNew();
		String referenceHashInprintAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());
		risultati.setImprintAlgorithmOid(ImprintDigestAlgOID.getId()); 
		MessageDigest sha = null;
		// Resolved through the Bouncy Castle provider, so an imprint algorithm that provider does
		// not know makes getInstance throw out of this method.
		sha = MessageDigest.getInstance(referenceHashInprintAlgorithm,"BC");
		String algorithm = sha.getAlgorithm();
		risultati.setImprintAlgorithm(algorithm);

		Store certstore = tsToken.getCertificates();

		risultati.setSigningTime(tsInfo.getGenTime());
		Date datamarca = tsInfo.getGenTime();

		String oid_alg = "";

		// Copies the raw imprint digest out for callers that compare it with a document
		// themselves.
		if (impronta_out != null) {
			byte [] imprint = tsInfo.getMessageImprintDigest();
			impronta_out.write(imprint);
		}


		Collection coll = certstore.getMatches(signer_id);
		SignerInformation si = null;
		// Uses the first signer of the token's CMS structure as the timestamp signer.
		coll = tsToken.toCMSSignedData().getSignerInfos().getSigners();
		si = (SignerInformation) coll.iterator().next();

		cert = checkSigningCertificate(si, risultati, certstore, formatcheck);


		// Without a certificate, none of the format, digest or signature checks below runs; only
		// what checkSigningCertificate recorded remains.
		if(cert != null) 
		{
			cert = CertificateUtils.makeX509Cert(cert.getEncoded());
			risultati.setSignerCert(cert);


			int isCADES = parameters.UNKNOWN_SIGNATURE_FORMAT;

			// A failure while reading the signer's digest algorithm or format records an
			// unknown-format error and leaves isCADES unknown, so the branch below keeps that
			// error. oid_alg may then stay empty and fail the digest rule for recent timestamps.
			try
			{

				oid_alg = si.getDigestAlgOID();	
				risultati.setDigestAlgorithmOid(oid_alg); 

				String referenceSignatureDigestAlgorithm = helper.getDigestAlgName(oid_alg);
				sha = MessageDigest.getInstance(referenceSignatureDigestAlgorithm,"BC");
				algorithm = sha.getAlgorithm();
				risultati.setDigestAlgorithm(referenceSignatureDigestAlgorithm); 

				CADESUtils cu = new CADESUtils(si);
				isCADES= cu.getSignatureFormat(si);
				risultati.setSignatureFormat(isCADES);
			}
			catch( Exception ex )
			{
				utils.writeLog2("Error while reading signing certificate");

				risultati.getVerifyChecks().setIsCadesCheck(1);
				risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.UNKNOWN_SIGNATURE_FORMAT);
			}    


			int iret = 0;


			// Format 301 records IsCades error code 302. Any other value but 26 (the format
			// could not be read, recorded above) clears the check.
			if(isCADES == parameters.IS_PKCS7)
			{
				risultati.getVerifyChecks().setIsCadesCheck(1);
				risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.NO_ESSCERTID_TIME_STAMP);   
			}
			else if(isCADES != parameters.UNKNOWN_SIGNATURE_FORMAT)
			{
				risultati.getVerifyChecks().setIsCadesCheck(0);
				risultati.getVerifyChecks().setIsCadesCodeCheck(0);
			}

			// Clears the signing-certificate check; a certificate-mismatch failure during
			// validation below may set it again.
			risultati.getVerifyChecks().setSigningCertCheck(0);
			risultati.getVerifyChecks().setSigningCertCodeCheck(0);


			// timestamps after 31 August 2010 must use SHA-256 as signature digest
			if (datamarca.after(parameters.trentunagosto2010.getTime())) {
				if (oid_alg.equals(CMSSignedDataGenerator.DIGEST_SHA256)) {
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
				}
				else {
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(1);
				}
			}
			else if (datamarca.before(parameters.primosettembre2010.getTime())) {
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
			}


			// Validates the token against the certificate found above using the Bouncy Castle
			// provider; success clears both the integrity and the other-format checks.
			try {
				if(cert != null) {
					TimeStampTokenValidator tstval = new TimeStampTokenValidator(tsToken);
					try {
						tstval.validate(cert, "BC");
						risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
						risultati.getVerifyChecks().setOtherFormatCheck(0);
						risultati.getVerifyChecks().setOtherFormatMessageCheck("");
						risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
					}
					catch( TSPValidationException e2 ){
						int cod_errore = e2.getFailureCode();
						switch( cod_errore ) {
						// Mismatches in the certificate's name, serial or hash are recorded only
						// when format checking is on; otherwise they are silently accepted.
						case parameters.CERTNAME_NOT_MATCH:
						case parameters.CERTSERIAL_NOT_MATCH:
						case parameters.CERTHASH_NOT_MATCH:
							if(formatcheck){
								risultati.getVerifyChecks().setSigningCertCheck(1);
								risultati.getVerifyChecks().setSigningCertCodeCheck(cod_errore);
							}
							break;
						case parameters.GENTIME_INVALID:
							risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
							risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(cod_errore);
							break;
						case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED:
							risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
							risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(cod_errore);
							break;
						// Any unlisted failure code counts both as an other-format error, with the
						// exception message kept, and as an integrity failure.
						default:
							utils.writeLog3("Impossibile valutare integrita' della firma: "+e2.getMessage());

							risultati.getVerifyChecks().setOtherFormatCheck(1);
							risultati.getVerifyChecks().setOtherFormatMessageCheck(e2.getMessage());
							risultati.getVerifyChecks().setOtherFormatCodeCheck(parameters.OTHER_FORMAT_ERRORS);
							risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
							risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.OTHER_FORMAT_ERRORS);
						}
					}
				}
				else {
					risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
					risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
				}
			}
			catch( Exception e1 ){
				e1.printStackTrace();
				risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
				risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
			} 
		}
		return cert;
	}


	/**
	 * Validates the timestamp certificate under pol, or under PAR_POLICY_MARCA when pol is null,
	 * as of datariferimento. A null certificate records nothing.
	 */
	public static void checkCertificateMarca(	
			RisultatiVerificaMarca risultati, X509Certificate cert,
			Date datariferimento, String pol
	)
	throws Exception {
		if(pol == null) {
			pol = parameters.PAR_POLICY_MARCA;
		}
		if(cert != null)
		{
			ValidaCertificato valida = new ValidaCertificato(
					cert, pol, datariferimento);
			valida.eseguiControlli(risultati);
		}
	}


}
