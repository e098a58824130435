/*
 * Modal dialog that lists the given slots with the first one preselected. OK stores status 1 and
 * Annulla stores status 0, then hides and disposes the dialog. Because the dialog is modal, a
 * caller's setVisible(true) blocks until then; afterwards getReturnStatus and getSelectedIndex
 * report the choice.
 */
package p11gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Finestra per scegliere il lettore quando piu' lettori hanno una carta inserita.
 * getReturnStatus() vale 1 se la scelta e' confermata con OK, 0 altrimenti.
 */
public class ChooseSlotDialog extends JDialog {
	/**
	 * Stays 0 when the window is closed from its frame, since that path disposes without calling
	 * chiudi.
	 */
	private int returnStatus = 0;
	private JList<Object> lista;

	public ChooseSlotDialog(Frame parent, Vector slots) {
		super(parent, "Scelta del lettore", true);
		lista = new JList<Object>(slots);
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lista.setSelectedIndex(0);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> chiudi(1));
		JButton annulla = new JButton("Annulla");
		annulla.addActionListener(e -> chiudi(0));
		JPanel bottoni = new JPanel();
		bottoni.add(ok);
		bottoni.add(annulla);
		getContentPane().add(new JScrollPane(lista), BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		// Pressing Enter inside the dialog acts as OK.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void chiudi(int stato) {
		returnStatus = stato;
		setVisible(false);
		dispose();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	public int getSelectedIndex() {
		return lista.getSelectedIndex();
	}
}
