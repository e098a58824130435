package scio;

import javax.smartcardio.CardTerminal;

/**
 * Lettore PC/SC con una carta inserita: il nome del lettore e l'ATR della carta,
 * letto da SCIOUtils.getATR.
 */
public class SCIOReader {
	CardTerminal terminal;
	byte[] atr;

	SCIOReader(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public String getDescription() {
		return terminal.getName();
	}

	public byte[] getATR() {
		return atr;
	}
}
