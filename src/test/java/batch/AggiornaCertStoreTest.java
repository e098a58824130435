/*
 * Checks that filling the TEST certificate store with a CA makes a user certificate it issued
 * trusted. Flipping one bit of the store's index then makes the same user untrusted again. fiducia
 * runs ValidaCertificato under policy VER_TEST and returns the signer trust check. The test
 * expects 1 before the store is filled and 0 after.
 */
package batch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import certstore.CertStorePool;
import evvalio.Ambiente;
import evvalio.Pki;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;

public class AggiornaCertStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int fiducia(Pki utente) throws Exception {
		RisultatiVerifica ris = new RisultatiVerifica();
		new ValidaCertificato(utente.cert, "VER_TEST", null, false).eseguiControlli(ris);
		return ris.getVerifyChecks().getSignerTrustCheck();
	}

	@Test
	public void riempieLoStoreEDiffidaDiUnIndiceAlterato() throws Exception {
		Ambiente a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_TEST=GENERICO,TEST" },
				"ENABLECRLCHECK=0").carica();
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki utente = Pki.emetti(ca, "CN=Utente,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		assertEquals(1, fiducia(utente));
		assertEquals(0, a.riempi("TEST", ca.cert));
		assertEquals(0, fiducia(utente));

		File indice = new File(a.store, "CA/TEST/index");
		try (RandomAccessFile f = new RandomAccessFile(indice, "rw")) {
			// Flips the lowest bit of the last byte of the index file.
			f.seek(f.length() - 1);
			f.write(f.read() ^ 1);
		}
		// Only after the TEST store is added to CertStorePool again does the altered index change
		// the trust result.
		CertStorePool.addCertStore("TEST", "1234");
		assertEquals(1, fiducia(utente));
	}
}
