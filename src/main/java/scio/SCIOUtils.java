package scio;

import evvalio.utils;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Accesso ai lettori di smartcard tramite javax.smartcardio (PC/SC).
 */
public class SCIOUtils {

	/**
	 * I lettori che hanno una carta inserita; null se non ce n'e' nessuno
	 * (o se il servizio PC/SC non risponde).
	 */
	public static SCIOReader[] getReaderWithToken() {
		List<CardTerminal> terminals;
		try {
			terminals = TerminalFactory.getInstance("PC/SC", null).terminals().list(CardTerminals.State.CARD_PRESENT);
		} catch (Exception e) {
			utils.writeLog3("Lettori non disponibili: " + e);
			return null;
		}
		if (terminals.isEmpty()) return null;
		SCIOReader[] readers = new SCIOReader[terminals.size()];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = new SCIOReader(terminals.get(i));
			utils.writeLog4("Lettore con carta: " + readers[i].getDescription());
		}
		return readers;
	}

	/** Legge l'ATR della carta nel lettore e lo conserva nel lettore. */
	public static byte[] getATR(SCIOReader reader) throws CardException {
		Card card = reader.terminal.connect("*");
		try {
			reader.atr = card.getATR().getBytes();
		} finally {
			card.disconnect(false);
		}
		return reader.atr;
	}
}
