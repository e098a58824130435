package evvalio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class util {

	/**
	 * Messaggio del codice di errore, come ReadErrors.getMessage(code, false).
	 */
	public static String getMessage(int code) {
		return ReadErrors.getMessage(code, false);
	}

	/**
	 * Legge lo stream fino alla fine, o al piu' len byte quando len e' maggiore di 0. Lo stream
	 * non viene chiuso. Vale anche per DataInputStream.
	 */
	public static byte[] getBytesFromIs(InputStream is, int len) throws IOException {
		return len > 0 ? is.readNBytes(len) : is.readAllBytes();
	}

	public static byte[] getBytesFromFile(String filename) throws IOException {
		try (FileInputStream fis = new FileInputStream(filename)) {
			return fis.readAllBytes();
		}
	}

	/**
	 * True quando il buffer non e' vuoto e contiene solo caratteri Base64 e spazi (un DER o un PEM
	 * con intestazione danno false).
	 */
	public static boolean isBase64Encoded(byte[] b) {
		if (b == null) return false;
		int utili = 0;
		for (int i = 0; i < b.length; i++) {
			char c = (char) (b[i] & 0xff);
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t') continue;
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '+' || c == '/' || c == '='))
				return false;
			utili++;
		}
		return utili > 0 && utili % 4 == 0;
	}

	/**
	 * Digest di data; alg e' "SHA1", "SHA256" (o un nome JCA come "SHA-256").
	 */
	public static byte[] digest(byte[] data, String alg) throws Exception {
		String nome = alg.toUpperCase().trim();
		if (nome.matches("SHA\\d+"))
			nome = "SHA-" + nome.substring(3);
		return MessageDigest.getInstance(nome).digest(data);
	}

	/**
	 * Identificativo esadecimale del digest dei dati: stabile e usabile come nome di file.
	 */
	public static String newUniqueId(byte[] data, String alg) throws Exception {
		return bytes2Hex(digest(data, alg));
	}

	public static String newUniqueId(String s, String alg) throws Exception {
		return newUniqueId(s.getBytes("UTF-8"), alg);
	}

	/**
	 * Esadecimale minuscolo, nello stesso formato degli id del CertsStore.
	 */
	public static String bytes2Hex(byte[] b) {
		return new String(Hex.encode(b));
	}

	public static boolean confronta(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Scrive il certificato in formato DER nel file dir/name.
	 */
	public static void fileCopy(X509Certificate cert, String name, String dir) throws Exception {
		FileOutputStream fos = new FileOutputStream(new File(dir, name));
		try {
			fos.write(cert.getEncoded());
		}
		finally {
			fos.close();
		}
	}

	/**
	 * Cancella i file contenuti nella cartella; le sottocartelle restano.
	 */
	public static void deletefilesInDir(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++)
			if (files[i].isFile() && !files[i].delete())
				utils.writeLog2("Impossibile cancellare il file " + files[i]);
	}

	public static boolean deleteDirectory(File path) {
		return utils.deleteDirectory(path);
	}
}
