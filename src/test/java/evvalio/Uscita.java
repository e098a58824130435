package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: runs a program's main and returns what it printed on System.out.
 */
public class Uscita {

	public interface Programma {
		void esegui() throws Exception;
	}

	public static String di(Programma p) throws Exception {
		PrintStream vecchio = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			p.esegui();
		} finally {
			System.setOut(vecchio);
		}
		String s = buf.toString("UTF-8");
		vecchio.print(s);
		return s;
	}
}
