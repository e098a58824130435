/*
 * Checks the SCADENZA message for a certificate valid now, one that expired yesterday and one
 * valid only from tomorrow, each issued by a fresh CA, with the output captured by `Uscita.di`.
 */
package evvalio;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScadenzaTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String scadenza(long from, long to) throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		File f = Pki.emetti(ca, "CN=Utente,O=Prova,C=IT", false, KeyUsage.nonRepudiation, from, to, null)
				.der(dir.newFile());
		// `main` gets no configuration or policy paths here, only the command, the DER file and
		// "x".
		return Uscita.di(() -> EvvaLio.main(new String[] { "SCADENZA", f.getPath(), "x" }));
	}

	@Test
	public void ogniStatoHaIlSuoMessaggio() throws Exception {
		assertTrue(scadenza(-Pki.GIORNO, Pki.GIORNO).contains("SCADRA'"));
		assertTrue(scadenza(-2 * Pki.GIORNO, -Pki.GIORNO).contains("SCADUTO IL"));
		assertTrue(scadenza(Pki.GIORNO, 2 * Pki.GIORNO).contains("NON ANCORA VALIDO"));
	}
}
