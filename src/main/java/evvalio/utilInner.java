package evvalio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class utilInner {

	/**
	 * Identificativo esadecimale dello SHA1 dei dati.
	 */
	public static String newUniqueId(byte[] data) throws Exception {
		return util.newUniqueId(data, "SHA1");
	}

	/**
	 * Base64 del primo blocco PEM: il testo prima di "-----BEGIN", le intestazioni "Nome: valore"
	 * e quanto segue "-----END" sono scartati. Un testo senza righe PEM (gia' Base64) passa
	 * invariato, senza gli a capo.
	 */
	public static ByteArrayOutputStream pemToB64(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String riga;
		while ((riga = br.readLine()) != null) {
			riga = riga.trim();
			if (riga.startsWith("-----BEGIN"))
				bos.reset();
			else if (riga.startsWith("-----END"))
				break;
			else if (riga.indexOf(':') < 0)
				bos.write(riga.getBytes("ISO-8859-1"));
		}
		return bos;
	}
}
