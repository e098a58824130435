package evvalio;

import exceptions.MalformedDataException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;

/**
 * Verifica delle buste CADES (.p7m): i controlli sono in Verifyutil, qui ci sono i punti di
 * ingresso che leggono la busta, verificano ogni livello di annidamento e scrivono il contenuto.
 */
public class verifier extends Verifyutil
{

	/**
	 * Legge tutto lo stream come CMS SignedData in DER; solo se base64 e' true prova poi a
	 * decodificarlo da Base64. Un input che non e' CMS da' MalformedDataException.
	 */
	public static CMSSignedData getCMSSigneDataDERFormat(InputStream is, boolean base64) throws Exception
	{
		byte[] buffer = util.getBytesFromIs(is, 0);
		try {
			return new CMSSignedData(buffer);
		} catch (Exception e) {
			utils.writeLog3("Dati non in formato CMS DER: " + e.getMessage());
			if (!base64)
				throw new MalformedDataException("Formato file non CMS", e);
		}
		try {
			CMSSignedData signeddata = new CMSSignedData(Base64.decode(buffer));
			utils.writeLog3("Letta busta CMS in formato B64");
			return signeddata;
		} catch (Exception e) {
			utils.writeLog3("Dati non in formato CMS B64: " + e.getMessage());
			throw new MalformedDataException("Formato file non CMS", e);
		}
	}

	/**
	 * Solo lettura della busta, senza verifiche; out non e' usato (l'unico chiamante passa null).
	 */
	public static CMSSignedData desecure(InputStream in, OutputStream out, boolean base64) throws Exception
	{
		return getCMSSigneDataDERFormat(in, base64);
	}

	/**
	 * Verifica con i parametri di configurazione (PAR_...) e la data corrente come riferimento.
	 */
	public static void desecure(InputStream in, OutputStream out, PilaRisultatiVerifica pila) throws Exception
	{
		desecure(in, out, pila, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE,
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"),
				parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"),
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
	}

	/**
	 * Verifica il file con la policy indicata e i parametri di configurazione; il contenuto non
	 * viene scritto.
	 */
	public static void desecure(String file_da_verificare, PilaRisultatiVerifica pila, String policy) throws Exception
	{
		desecure(new FileInputStream(file_da_verificare), null, pila, policy, parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE,
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"),
				parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"),
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
	}

	/**
	 * Come desecure(InputStream, OutputStream, PilaRisultatiVerifica), da file a file con stream
	 * bufferizzati di PAR_STREAMBUFFERSIZE byte.
	 */
	public static void streamDesecure(String file_da_verificare, String file_verificato, PilaRisultatiVerifica pila) throws Exception
	{
		desecure(new BufferedInputStream(new FileInputStream(file_da_verificare), parameters.PAR_STREAMBUFFERSIZE),
				new BufferedOutputStream(new FileOutputStream(file_verificato), parameters.PAR_STREAMBUFFERSIZE), pila);
	}

	public static void desecure(String file_da_verificare, String file_verificato, PilaRisultatiVerifica pila,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean nested, boolean check_crl, boolean controlla_certificato, boolean base64,
			int timestamp_must_be_present, boolean formatcheck) throws Exception
	{
		desecure(new FileInputStream(file_da_verificare), new FileOutputStream(file_verificato), pila,
				pol_firma, pol_marca, data, rif_date, nested, check_crl, controlla_certificato, base64,
				timestamp_must_be_present, formatcheck);
	}

	/**
	 * Mette nella pila un array di risultati per ogni livello della busta (il livello esterno per
	 * primo); con nested il contenuto che e' a sua volta una busta CMS viene verificato anch'esso.
	 * Su out (se non null) scrive il contenuto piu' interno; in e out vengono chiusi. Una policy
	 * di firma null vale PAR_POLICY_FIRMA, una di marca null PAR_POLICY_MARCA.
	 */
	public static void desecure(InputStream in, OutputStream out, PilaRisultatiVerifica pila,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean nested, boolean check_crl, boolean controlla_certificato, boolean base64,
			int timestamp_must_be_present, boolean formatcheck) throws Exception
	{
		if (pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;
		try {
			CMSSignedData signeddata = getCMSSigneDataDERFormat(in, base64);
			byte[] contenuto = null;
			for (int livello = 1; signeddata != null; livello++) {
				utils.writeLog3("Verifica della busta CMS di livello " + livello);
				verifyAndCollectInfo(signeddata, pila, data, rif_date, pol_firma, pol_marca,
						check_crl, controlla_certificato, timestamp_must_be_present, formatcheck);
				CMSProcessable cp = signeddata.getSignedContent();
				contenuto = (cp == null) ? null : (byte[]) cp.getContent();
				signeddata = null;
				if (nested && contenuto != null) {
					try {
						signeddata = getCMSSigneDataDERFormat(new ByteArrayInputStream(contenuto), base64);
						utils.writeLog3("Il contenuto del livello " + livello + " e' una busta CMS annidata");
					} catch (MalformedDataException e) {
						// il contenuto non e' una busta: e' il documento firmato
					}
				}
			}
			if (out != null && contenuto != null)
				out.write(contenuto);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
}
