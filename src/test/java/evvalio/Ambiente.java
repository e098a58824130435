package evvalio;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: an environment in a folder — main properties file, policy file, CERTSTOREKEY p12
 * (password "1234") and the store root — and a store folder filled through
 * batch.AggiornaCertStore.aggiorna, the project's own store code.
 */
public class Ambiente {

	public final File dir, conf, policy, store, chiave;

	/**
	 * Writes dir/nomeConf with CERTSSTORE, CERTSTOREKEY, LOG_LEVEL=3 and then the given key=value
	 * pairs (a later key wins), and dir/policy.properties with the given lines (e.g.
	 * "VER_TEST=GENERICO,TEST").
	 */
	public Ambiente(File dir, String nomeConf, String[] righePolicy, String... chiavi) throws Exception {
		this.dir = dir;
		conf = new File(dir, nomeConf);
		policy = new File(dir, "policy.properties");
		store = new File(dir, "store");
		chiave = Pki.ca("CN=Chiave CertStore,O=Prova,C=IT").p12(new File(dir, "certstore.p12"), "1234");
		store.mkdirs();
		List<String> righe = new ArrayList<String>(Arrays.asList("CERTSSTORE=" + store.getAbsolutePath(),
				"CERTSTOREKEY=" + chiave.getAbsolutePath(), "LOG_LEVEL=3"));
		righe.addAll(Arrays.asList(chiavi));
		Files.write(conf.toPath(), righe, StandardCharsets.ISO_8859_1);
		Files.write(policy.toPath(), Arrays.asList(righePolicy), StandardCharsets.ISO_8859_1);
	}

	/** Loads this environment (once per JVM) and the policy file with password "1234". */
	public Ambiente carica() throws Exception {
		initEnv.loadEnv(conf.getAbsolutePath());
		initEnv.loadVerifyEnv("1234", policy.getAbsolutePath());
		return this;
	}

	/**
	 * Replaces the CA certificates of store folder cartella with the given ones through
	 * AggiornaCertStore.aggiorna; needs the configuration loaded in this JVM. Returns its result.
	 */
	public int riempi(String cartella, X509Certificate... ca) throws Exception {
		File certs = Files.createTempDirectory(dir.toPath(), "ca").toFile();
		for (int i = 0; i < ca.length; i++)
			Files.write(new File(certs, "ca" + i + ".cer").toPath(), ca[i].getEncoded());
		return batch.AggiornaCertStore.aggiorna(cartella, certs.getPath(), "1234");
	}

	/** Standard input of the next esegui (e.g. Starter's menu choices, one a line). */
	public String ingresso = "";
	/** Exit code of the last esegui. */
	public int codiceUscita;

	/**
	 * Runs a main class in a new JVM (this test's class path and the README's JDK flags) with
	 * working directory dir and ingresso on its standard input, as the README starts it; returns
	 * stdout and stderr.
	 */
	public String esegui(String... mainEArgomenti) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainEArgomenti));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		try (OutputStream os = p.getOutputStream()) {
			os.write(ingresso.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		codiceUscita = p.waitFor();
		System.out.print(out);
		return out;
	}
}
