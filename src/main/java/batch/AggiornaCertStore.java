package batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.util.Vector;

/**
 * Aggiornamento di una cartella di CA del certstore (CERTSSTORE/CA/cartella).
 */
public class AggiornaCertStore
{
	/**
	 * Sostituisce i certificati di CA della cartella con quelli di dirCertificati e salva l'indice
	 * della cartella firmato con la chiave di CERTSTOREKEY aperta con password. Restituisce 0 se
	 * tutti i certificati sono stati importati, 1 se qualcuno non lo e' o se l'indice non e' stato
	 * salvato. Se dirCertificati non esiste o la chiave non si apre la cartella non viene toccata.
	 */
	public static int aggiorna(String cartella, String dirCertificati, String password) throws Exception
	{
		if (!new File(dirCertificati).isDirectory())
		{
			utils.writeLog1("ERRORE - la directory dei certificati " + dirCertificati + " non esiste");
			return 1;
		}
		if (parameters.PAR_CERTSTOREKEY == null || parameters.PAR_CERTSTOREKEY.equals(""))
			throw new Exception("Il parametro CERTSTOREKEY non e' impostato");
		IndexTable index = new IndexTable();
		index.setSignKeys(parameters.PAR_CERTSTOREKEY, password);

		String dir = parameters.PAR_CERTSSTORE + "/CA/" + cartella;
		new File(dir).mkdirs();
		new File(parameters.PAR_CERTSSTORE + "/CRL").mkdirs();
		CertsStore cs = new CertsStore(cartella);
		cs.setIndex(index);
		utils.writeLog3("Aggiornamento della cartella " + dir + " con i certificati di " + dirCertificati);
		cs.removeAll(dir);
		Vector errori = new Vector();
		int ret = cs.addAll(dirCertificati, parameters.TIPO_CA, errori);
		for (int i = 0; i < errori.size(); i++)
			utils.writeLog2("Certificato non importato - " + errori.elementAt(i));
		cs.Save(parameters.TIPO_CA, password);
		if (!new File(dir + "/index").exists())
		{
			utils.writeLog1("ERRORE - l'indice della cartella " + dir + " non e' stato salvato");
			return 1;
		}
		// Un certstore gia' caricato nel pool per questa cartella viene ricaricato.
		if (CertStorePool.getCertStore(cartella) != null)
			CertStorePool.addCertStore(cartella, password);
		utils.writeLog2("Cartella " + dir + " aggiornata: " + index.getSize() + " certificati di CA");
		return ret;
	}

	/**
	 * args: cartella, directory dei certificati, password di CERTSTOREKEY e, facoltativo, il file
	 * di configurazione (conf/Evvalio.properties se assente).
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println("Uso: AggiornaCertStore <cartella> <directory certificati> <password> [configurazione]");
			System.exit(2);
		}
		initEnv.loadEnv(args.length > 3 ? args[3] : "conf/Evvalio.properties");
		System.exit(aggiorna(args[0], args[1], args[2]));
	}
}
