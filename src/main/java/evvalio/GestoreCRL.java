package evvalio;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Distribution point delle CRL e scarico delle CRL attraverso il gateway delle CRL.
 *
 * Protocollo del gateway: GET http://PROXYCRLHOST:PROXYCRLPORT/PROXYCRLURL?url=URI, con URI il
 * distribution point codificato in URL (UTF-8). Il gateway scarica la CRL da URI e risponde 200
 * con la CRL (DER) nel corpo; ogni altro codice HTTP indica che la CRL non e' disponibile.
 */
public class GestoreCRL
{
	/**
	 * Restituisce le URI (fullName di tipo URI) dei CRL distribution point del certificato, null
	 * se il certificato non ne ha.
	 */
	public static String[] GetCRLDP(X509Certificate cert) throws Exception
	{
		byte[] ext = cert.getExtensionValue("2.5.29.31");
		if (ext == null)
			return null;
		CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets()));
		Vector<String> uri = new Vector<String>();
		DistributionPoint[] dps = cdp.getDistributionPoints();
		for (int i = 0; i < dps.length; i++)
		{
			DistributionPointName dpn = dps[i].getDistributionPoint();
			if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
				continue;
			GeneralName[] names = GeneralNames.getInstance(dpn.getName()).getNames();
			for (int j = 0; j < names.length; j++)
				if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier)
					uri.add(DERIA5String.getInstance(names[j].getName()).getString());
		}
		return uri.isEmpty() ? null : uri.toArray(new String[0]);
	}

	/**
	 * Scarica dal gateway la CRL del distribution point uri e la scrive in
	 * CERTSSTORE/CRL/id.crl, con id = newUniqueId(issuer + uri) come la cerca CrlAccelerator.
	 * Restituisce 0 con la CRL in crl[0]; altrimenti crl[0] e' null e il codice e' 200 timeout,
	 * 201 host sconosciuto, 202 errore di connessione, 203 CRL non disponibile o non valida,
	 * 205 CRL emessa da una CA diversa da issuer.
	 */
	public static int getCRL(String uri, String issuer, X509CRL[] crl) throws Exception
	{
		crl[0] = null;
		String gw = "http://" + parameters.PAR_PROXYCRLHOST + ":" + parameters.PAR_PROXYCRLPORT + "/"
				+ parameters.PAR_PROXYCRLURL + "?url=" + URLEncoder.encode(uri, "UTF-8");
		utils.writeLog3("Richiesta al gateway delle CRL: " + gw);
		byte[] buff = null;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(gw).openConnection();
			conn.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT * 1000);
			conn.setReadTimeout(parameters.PAR_READ_TIMEOUT * 1000);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				utils.writeLog2("Il gateway delle CRL ha risposto " + status + " per " + uri);
				conn.disconnect();
				return parameters.CRLGW_CRL_ERROR;
			}
			InputStream in = conn.getInputStream();
			buff = in.readAllBytes();
			in.close();
		}
		catch (SocketTimeoutException e)
		{
			utils.writeLog2("Timeout verso il gateway delle CRL " + gw + ": " + e.getMessage());
			return parameters.CRLGW_TIMEOUT;
		}
		catch (UnknownHostException e)
		{
			utils.writeLog2("Gateway delle CRL sconosciuto: " + parameters.PAR_PROXYCRLHOST);
			return parameters.CRLGW_UNKNOWN_HOST;
		}
		catch (Exception e)
		{
			utils.writeLog2("Errore di connessione al gateway delle CRL " + gw + ": " + e);
			return parameters.CRLGW_CONNECT_EXCEPTION;
		}
		X509CRL c = null;
		try
		{
			c = CRLUtils.makeX509CRL(buff);
		}
		catch (Exception e)
		{
			utils.writeLog2("La crl " + uri + " restituita dal gateway e' corrotta");
			return parameters.CRLGW_CRL_ERROR;
		}
		if (c == null)
			return parameters.CRLGW_CRL_ERROR;
		if (!c.getIssuerDN().toString().equalsIgnoreCase(issuer))
		{
			utils.writeLog2("La crl " + uri + " e' emessa da " + c.getIssuerDN() + " e non da " + issuer);
			return parameters.CRLGW_ISSUER_NOT_MATCHED;
		}
		File dir = new File(parameters.PAR_CERTSSTORE + "/CRL");
		dir.mkdirs();
		Files.write(new File(dir, util.newUniqueId(issuer + uri, "SHA1") + ".crl").toPath(), buff);
		crl[0] = c;
		utils.writeLog3("Scaricata dal gateway la crl " + uri + " emessa da " + issuer);
		return 0;
	}
}
