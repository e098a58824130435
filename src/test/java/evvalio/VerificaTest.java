/*
 * Runs the verification entry points end to end, then the verifier's rules one by one, on
 * envelopes built in memory with BouncyCastle. prepara builds once for the class a CA, a signer it
 * trusts, an outsider under another CA and a TSA. It also writes configuration and policy files
 * through Ambiente and a good envelope p7m, and every test reads these static fields. Job tests
 * call EvvaLio.main through evvalio() and inspect the captured console text. Rule tests call
 * verifier.desecure through verifica() and inspect the result stack it fills.
 */
package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import exceptions.MalformedDataException;

/**
 * Jobs 3 and 4: VERIFICA, VERIFICASTREAM, VERIFICAMARCA and the three verification examples, then
 * the rules they rest on. A self-made CA in a store filled by AggiornaCertStore, a signer with
 * nonRepudiation, a TSA; CRL checking off.
 */
public class VerificaTest {

	/**
	 * Shared by the whole class, since prepara writes configuration and the good envelope there
	 * once; files from one test stay visible to the next, so tests pick distinct names or rewrite.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Default-charset bytes; the tamper tests search them as ISO-8859-1 text, which only matches
	 * because the text is plain ASCII.
	 */
	static final byte[] TESTO = "Documento di prova\n".getBytes();
	static Pki ca, firmatario, estraneo;
	static String conf, policy;
	static File p7m;

	@BeforeClass
	public static void prepara() throws Exception {
		ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		firmatario = Pki.emetti(ca, "CN=Mario Rossi,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		// Issued by a second CA that never enters the store, so the tests expect message 89 for
		// its envelopes.
		estraneo = Pki.emetti(Pki.ca("CN=Altra CA,O=Prova,C=IT"), "CN=Luigi Bianchi,O=Prova,C=IT", false,
				KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		// Must run before any stamped envelope is built, since it sets tsa and tsaChiave.
		tsa(ca);
		File p12 = firmatario.p12(tmp.newFile("firma.p12"), "1234", ca.cert);
		// TIMESTAMP_MUST_BE_PRESENT=2 lets the good envelope, which has no timestamp, pass; with 2
		// and no timestamp the table below expects no error.
		Ambiente a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_FIRMA=GENERICO,firma",
				"VER_MARCA=MARCA,firma", "VER_ITA=FIRMAITALIANA,firma" }, "SIGNKEY=" + p12.getAbsolutePath(), "SIGNASCADES=1", "CERTIFICATECHECK=1",
				"ENABLECRLCHECK=0", "FORMATCHECK=1", "CHECKNESTEDSIGNATURES=1", "BASE64ALLOWED=1",
				"TIMESTAMP_MUST_BE_PRESENT=2", "POLICY_FIRMA=VER_FIRMA", "POLICY_MARCA=VER_MARCA").carica();
		// riempi is expected to return 0 after adding the CA certificate to the store named firma.
		assertEquals(0, a.riempi("firma", ca.cert));
		conf = a.conf.getPath();
		policy = a.policy.getPath();
		// la busta buona con il firmatario del progetto (CAdES: signing-time e signing-certificate-v2)
		File doc = scrivi("doc.txt", TESTO);
		// The sign environment must be loaded, with the p12 password, before signer.sign can use
		// the key.
		initEnv.loadSignEnv(parameters.PAR_SIGNKEY, "1234", 1);
		signer.sign(doc.getPath(), doc.getPath() + ".p7m", null, new X509Certificate[1], null);
		p7m = new File(doc.getPath() + ".p7m");
	}

	/** The TSA: a certificate of the CA with digitalSignature, timeStamping (critical), a CPS policy. */
	static PrivateKey tsaChiave;
	static X509Certificate tsa;

	/**
	 * BouncyCastle's token generator checks that the TSA certificate's extendedKeyUsage is
	 * critical and holds only timeStamping, so this certificate is built by hand.
	 */
	static void tsa(Pki ca) throws Exception {
		KeyPair kp = Pki.nuoveChiavi();
		// The nanoTime serial keeps certificates built in one run distinct; validity spans one
		// GIORNO either side of now.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca.cert, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - Pki.GIORNO), new Date(System.currentTimeMillis() + Pki.GIORNO),
				new X500Name("CN=TSA Prova,O=Prova,C=IT"), kp.getPublic());
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca.cert.getPublicKey()));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"), new DERSequence(new PolicyQualifierInfo("http://tsa.prova.it/cps")))));
		tsa = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(ca.chiavi.getPrivate())));
		tsaChiave = kp.getPrivate();
	}

	static File scrivi(String nome, byte[] dati) throws Exception {
		File f = new File(tmp.getRoot(), nome);
		Files.write(f.toPath(), dati);
		return f;
	}

	/** The TSA's timestamp request over SHA-256 of dati. */
	static TimeStampRequest richiesta(byte[] dati) throws Exception {
		TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
		// The token only includes the certificates tsaGen adds when the request asks for them, so
		// this keeps the TSA certificate inside every token.
		rg.setCertReq(true);
		return rg.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(dati));
	}

	static TimeStampTokenGenerator tsaGen() throws Exception {
		// The SHA-256 calculator hashes the TSA certificate for the signing-certificate attribute
		// in the token; a new generator is made per call.
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
				.build("SHA256withRSA", tsaChiave, tsa), new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2"));
		g.addCertificates(new JcaCertStore(Arrays.asList(tsa)));
		return g;
	}

	/** Attached CAdES-BES of chi over contenuto, with an embedded signature timestamp if marca. */
	static byte[] busta(Pki chi, byte[] contenuto, boolean marca) throws Exception {
		JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		// The signing-certificate-v2 attribute names chi's own certificate, unlike bustaCon, which
		// can name another.
		b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(CADESUtils.addSigningCertificatev2(chi.cert, null)));
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(chi.chiavi.getPrivate()), chi.cert));
		g.addCertificates(new JcaCertStore(Arrays.asList(chi.cert)));
		// true encapsulates the content, making the envelope attached.
		CMSSignedData sd = g.generate(new CMSProcessableByteArray(contenuto), true);
		if (marca) {
			// The generator holds exactly one signer, so the first is the one to stamp.
			SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
			// The request hashes the signature value, so the token is a signature timestamp; its
			// serial is fixed at ONE.
			TimeStampToken t = tsaGen().generate(richiesta(si.getSignature()), BigInteger.ONE, new Date());
			Attribute att = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(t.toCMSSignedData().toASN1Structure()));
			// SignerInformation and CMSSignedData are not changed in place, so the stamped signer
			// replaces the old one in a new envelope.
			si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(att));
			sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(Arrays.asList(si)));
		}
		return sd.getEncoded();
	}

	static String evvalio(String modo, String... argomenti) throws Exception {
		// args is conf, policy, mode, then the mode's own arguments; the result is what main
		// prints, captured by Uscita.di.
		String[] args = new String[3 + argomenti.length];
		args[0] = conf;
		args[1] = policy;
		args[2] = modo;
		System.arraycopy(argomenti, 0, args, 3, argomenti.length);
		return Uscita.di(() -> EvvaLio.main(args));
	}

	static int conta(String testo, String parte) {
		// Limit -1 keeps trailing empty strings, so an occurrence at the very end counts: "a-b-"
		// split on "-" gives 3 pieces, hence 2; quote makes regex characters in parte literal.
		return testo.split(java.util.regex.Pattern.quote(parte), -1).length - 1;
	}

	// ---------------------------------------------------------------- i job, dal loro avvio

	@Test
	public void verificaEstraeIlContenutoESegnalaIntegrita() throws Exception {
		File doc = new File(tmp.getRoot(), "doc.txt");
		// Deleted first, so the next assertion shows VERIFICA wrote the content back.
		doc.delete();
		String out = evvalio("VERIFICA", p7m.getPath());
		assertArrayEquals(TESTO, Files.readAllBytes(doc.toPath()));
		// The test treats the absence of any "PRESENTI" line as no errors reported.
		assertFalse(out.contains("PRESENTI"));

		byte[] b = Files.readAllBytes(p7m.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index is the byte index of the
		// content; flipping its low bit turns "D" (0x44) into "E" (0x45) and breaks the signature.
		b[new String(b, "ISO-8859-1").indexOf(new String(TESTO, "ISO-8859-1"))] ^= 1;
		out = evvalio("VERIFICA", scrivi("manomesso.txt.p7m", b).getPath());
		assertTrue(out.contains("ERRORI FORMATO PRESENTI: 1"));
		assertTrue(out.contains(util.getMessage(400)));
	}

	@Test
	public void verificaStreamSegnalaFiduciaLivelliEFormato() throws Exception {
		String out = evvalio("VERIFICASTREAM", scrivi("estraneo.txt.p7m", busta(estraneo, TESTO, false)).getPath());
		assertTrue(out.contains("ERRORI CERTIFICATO PRESENTI: 1"));
		assertTrue(out.contains(util.getMessage(89)));

		// busta annidata: il contenuto piu' interno viene estratto, ogni livello ha il suo errore
		File annidata = scrivi("annidato.txt.p7m.p7m", busta(estraneo, busta(estraneo, TESTO, false), false));
		out = evvalio("VERIFICASTREAM", annidata.getPath());
		assertEquals(2, conta(out, "ERRORI CERTIFICATO PRESENTI: 1"));
		// The innermost content goes to the name with one ".p7m" removed.
		assertArrayEquals(TESTO, Files.readAllBytes(new File(tmp.getRoot(), "annidato.txt.p7m").toPath()));

		// Plain text is not CMS at all, so only a format error with the malformed-data message is
		// expected.
		out = evvalio("VERIFICASTREAM", scrivi("noncms.txt.p7m", TESTO).getPath());
		assertTrue(out.contains("ERRORE DI FORMATO: " + util.getMessage(parameters.ERR_MALFORMED_DATA)));
	}

	@Test
	public void verificaMarcaConfrontaLImprontaConIlDocumento() throws Exception {
		File doc = scrivi("marcato.txt", TESTO), altro = scrivi("altro.txt", "altro\n".getBytes());
		TimeStampRequest req = richiesta(TESTO);
		// A full response (.tsr) and a bare Base64 token (.tst.b64) over the same request; both
		// must match doc and fail against altro.
		File tsr = scrivi("marcato.tsr", new TimeStampResponseGenerator(tsaGen(), TSPAlgorithms.ALLOWED)
				.generate(req, BigInteger.TEN, new Date()).getEncoded());
		File tst = scrivi("marcato.tst.b64", Base64.encode(tsaGen().generate(req, BigInteger.ONE, new Date()).getEncoded()));
		for (File marca : new File[] { tsr, tst }) {
			assertFalse(evvalio("VERIFICAMARCA", marca.getPath(), doc.getPath()).contains("PRESENTI"));
			// altro's hash differs from the request's imprint, expected as one format error with
			// message 406.
			String out = evvalio("VERIFICAMARCA", marca.getPath(), altro.getPath());
			assertTrue(out.contains("ERRORI FORMATO PRESENTI: 1"));
			assertTrue(out.contains(util.getMessage(406)));
		}
	}

	@Test
	public void esempiStampanoIRisultati() throws Exception {
		// The outsider's envelope makes each example below report message 89.
		String f = scrivi("es.txt.p7m", busta(estraneo, TESTO, false)).getPath();
		String out = Uscita.di(() -> esempi.EsVerificaCnLettInt.main(new String[] { conf, policy, "VER_FIRMA", f }));
		assertTrue(out.contains(util.getMessage(89)));
		out = Uscita.di(() -> esempi.EsempioVerificaABlocchi.main(new String[] { conf, policy, f, "true", "VER_FIRMA",
				"true", "GENERICO", "VER_MARCA" }));
		assertTrue(out.contains("ANALISI ERRORI FIRMA ANNIDATA 1") && out.contains(util.getMessage(89)));
		out = Uscita.di(() -> esempi.EsempioVerificaIntegritaEFormato.main(new String[] { conf, policy, "GENERICO", f }));
		assertTrue(out.contains(util.getMessage(89)));
		// The good envelope must go through the same example with no error lines.
		out = Uscita.di(() -> esempi.EsempioVerificaABlocchi.main(new String[] { conf, policy, p7m.getPath(), "true",
				"VER_FIRMA", "true", "GENERICO", "VER_MARCA" }));
		assertFalse(out.contains("PRESENTI"));
	}

	// ---------------------------------------------------------------- le regole

	static RisultatiVerifica[] verifica(byte[] busta, ByteArrayOutputStream out, boolean annidate, boolean base64,
			int marca, PilaRisultatiVerifica pila) throws Exception {
		// Only nesting, Base64 and the timestamp setting vary; the other arguments are the same
		// for every rule test, and pila stays with the caller for direct inspection.
		verifier.desecure(new ByteArrayInputStream(busta), out, pila, null, null, null, 501, annidate, false, true,
				base64, marca, true);
		return pila.copia().topRisultati();
	}

	@Test
	public void marcaTemporaleRichiestaVietataOIgnorata() throws Exception {
		byte[] con = busta(firmatario, TESTO, true), senza = busta(firmatario, TESTO, false);
		// {TIMESTAMP_MUST_BE_PRESENT, con marca?, errore, codice, marca verificata?}: 0 vietata, 1 richiesta,
		// 2 facoltativa, 3 ignorata (presenza non valutata, 39)
		int[][] casi = { { 0, 1, 1, 307, 0 }, { 0, 0, 0, 305, 0 }, { 1, 0, 1, 309, 0 }, { 1, 1, 0, 306, 1 },
				{ 2, 1, 0, 310, 1 }, { 2, 0, 0, 305, 0 }, { 3, 1, 0, 39, 0 } };
		for (int[] c : casi) {
			// out is null: only the checks matter here. Trace {1, 0, 1, 309, 0}: required but
			// absent gives error 1, code 309 and no timestamp result.
			RisultatiVerifica r = verifica(c[1] == 1 ? con : senza, null, false, false, c[0], new PilaRisultatiVerifica())[0];
			VerifyChecks vc = (VerifyChecks) r.getVerifyChecks();
			String caso = Arrays.toString(c);
			assertEquals(caso, c[2], vc.getTimeStampInCadesCheck());
			assertEquals(caso, c[3], vc.getTimeStampInCadesCodeCheck());
			if (c[4] == 1) {
				assertNotNull(caso, r.getRisultatiVerificaMarca());
				assertEquals(caso, 0, r.getRisultatiVerificaMarca().getVerifyChecks().checksWithErrors());
				// A verified timestamp makes its signing time the moment the signature is judged
				// against.
				assertEquals(caso, r.getRisultatiVerificaMarca().getSigningTime(), r.getVerificaRispettoA());
			} else
				assertNull(caso, r.getRisultatiVerificaMarca());
			// Whatever the timestamp rule says, the signature itself must verify in every case.
			assertEquals(caso, 0, vc.getVerifyStatusCheck());
		}
	}

	@Test
	public void busteAnnidateVerificateSoloSeRichiesto() throws Exception {
		byte[] interna = busta(firmatario, TESTO, false);
		// The outer envelope is the outsider's, the inner one the trusted signer's.
		byte[] esterna = busta(estraneo, interna, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// With nesting on, both levels are verified and only the innermost content reaches out.
		verifica(esterna, out, true, false, 3, pila);
		assertEquals(2, pila.numeroElementi());
		assertArrayEquals(TESTO, out.toByteArray());
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().checksWithErrors()); // interna, per prima
		// Code 89 sits alongside zero checks with errors here, so that code on its own is not
		// counted as an error.
		assertEquals(89, pila.topRisultati()[0].getVerifyChecks().getSignerTrustCodeCheck());

		out = new ByteArrayOutputStream();
		pila = new PilaRisultatiVerifica();
		verifica(esterna, out, false, false, 3, pila);
		// Without nesting only the outer level is verified and out receives the inner envelope
		// unchanged.
		assertEquals(1, pila.numeroElementi());
		assertArrayEquals(interna, out.toByteArray());
	}

	@Test
	public void base64AmmessoSoloSeAbilitato() throws Exception {
		// Base64 text of a valid envelope: decoded and accepted when the Base64 flag is true, a
		// MalformedDataException otherwise.
		byte[] b64 = Base64.encode(busta(firmatario, TESTO, false));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RisultatiVerifica[] r = verifica(b64, out, false, true, 3, new PilaRisultatiVerifica());
		assertEquals(0, r[0].getVerifyChecks().checksWithErrors());
		assertArrayEquals(TESTO, out.toByteArray());
		try {
			verifica(b64, null, false, false, 3, new PilaRisultatiVerifica());
			fail("Base64 non ammesso");
		} catch (MalformedDataException e) {
		}
	}

	/** Attached CAdES of chiave (algoritmo) with certificate cert, whose signing-certificate-v2 names riferito. */
	static byte[] bustaCon(PrivateKey chiave, String algoritmo, X509Certificate cert, X509Certificate riferito) throws Exception {
		JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(CADESUtils.addSigningCertificatev2(riferito, null)));
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(b.build(new JcaContentSignerBuilder(algoritmo).setProvider("BC").build(chiave), cert));
		// riferito is added to the certificate set, so the verifier can find the certificate the
		// attribute names even when it is not the signer's.
		g.addCertificates(new JcaCertStore(Arrays.asList(cert, riferito)));
		return g.generate(new CMSProcessableByteArray(TESTO), true).getEncoded();
	}

	@Test
	public void signingCertificateDiUnAltroCertificatoNonVale() throws Exception {
		// Signed by the trusted signer but naming the outsider's certificate, expected as code
		// 352.
		byte[] b = bustaCon(firmatario.chiavi.getPrivate(), "SHA256withRSA", firmatario.cert, estraneo.cert);
		RisultatiVerifica r = verifica(b, null, false, false, 3, new PilaRisultatiVerifica())[0];
		assertEquals(352, r.getVerifyChecks().getSigningCertCodeCheck());
	}

	@Test
	public void algoritmoDiCifraturaNonPrevistoSegnalato() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "BC");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// The CA signs this certificate with RSA, so only the envelope's own signature uses DSA.
		X509Certificate dsa = new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
				ca.cert, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - Pki.GIORNO),
				new Date(System.currentTimeMillis() + Pki.GIORNO), new X500Name("CN=Dsa,O=Prova,C=IT"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(ca.chiavi.getPrivate())));
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Unlike verifica, this passes VER_ITA as the policy; the signature stays intact
		// (integrity code 0) while the encryption-algorithm check flags it.
		verifier.desecure(new ByteArrayInputStream(bustaCon(kp.getPrivate(), "SHA256withDSA", dsa, dsa)), null, pila,
				"VER_ITA", null, null, 501, false, false, true, false, 3, true);
		RisultatiVerifica r = pila.copia().topRisultati()[0];
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(1, r.getVerifyChecks().getEncryptionAlgCodeCheck());
	}

	@Test
	public void marcaConDigestIgnotoNonHaFormatoValido() throws Exception {
		// a TSA signing with SHA3-256, which BouncyCastle 1.49 does not know
		MessageDigest md = MessageDigest.getInstance("SHA3-256");
		ByteArrayOutputStream dati = new ByteArrayOutputStream();
		// Buffers every written byte and hashes them only in getDigest; getAlgorithmIdentifier is
		// what the token declares as its digest.
		DigestCalculator sha3 = new DigestCalculator() {
			public AlgorithmIdentifier getAlgorithmIdentifier() { return new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.8")); }
			public OutputStream getOutputStream() { return dati; }
			public byte[] getDigest() { return md.digest(dati.toByteArray()); }
		};
		// id -> sha3 returns the same calculator for any identifier asked for, so the signer info
		// carries that declared digest.
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new SignerInfoGeneratorBuilder(id -> sha3).build(
				new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(tsaChiave), new JcaX509CertificateHolder(tsa)),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2"));
		g.addCertificates(new JcaCertStore(Arrays.asList(tsa)));
		// A bare token, not a full response, is what validaMarca is fed.
		byte[] token = g.generate(richiesta(TESTO), BigInteger.ONE, new Date()).getEncoded();
		RisultatiVerificaMarca r = new RisultatiVerificaMarca();
		verifier.validaMarca(new ByteArrayInputStream(token), r, "VER_MARCA", true, null);
		assertEquals(1, r.getVerifyChecks().getIsCadesCheck());
		assertEquals(26, r.getVerifyChecks().getIsCadesCodeCheck());
	}

	@Test
	public void tipoSenzaClasseRiportaIlFormato() throws Exception {
		// a type that names no class that can be built (TELEMATICO is abstract), over a broken envelope
		byte[] b = busta(estraneo, TESTO, false);
		// The same one-bit change as in verificaEstraeIlContenutoESegnalaIntegrita, so the
		// envelope fails its integrity check.
		b[new String(b, "ISO-8859-1").indexOf(new String(TESTO, "ISO-8859-1"))] ^= 1;
		String f = scrivi("tipo.txt.p7m", b).getPath();
		String out = Uscita.di(() -> esempi.EsempioVerificaABlocchi.main(new String[] { conf, policy, f, "false", "VER_FIRMA",
				"false", "TELEMATICO", "VER_MARCA" }));
		assertTrue(out.contains(util.getMessage(400)));
		RisultatiVerifica r = verifica(b, null, false, false, 3, new PilaRisultatiVerifica())[0];
		// The type is set only after verification, so getVerifyResults must still put 400 first
		// among the certificate error codes.
		r.setTipoCertificato("TELEMATICO");
		Vector<utility.Errors> v = new Vector<utility.Errors>();
		utility.VerifyUtils.getVerifyResults(r, v, true);
		assertEquals(400, v.get(0).getCodiciErroriCertificato()[0].intValue());
	}
}
