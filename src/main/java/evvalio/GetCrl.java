/*
 * Fills the CRL cache folder under CERTSSTORE from one of two sources chosen by type, writes each
 * CRL there as <id>.crl and then records it in the CertsStore CRL index. Each certificate or
 * search base that fails is logged and skipped, so one bad source does not stop the others. The
 * file is always written before registra reads it back, because registra loads the CRL from disk.
 */
package evvalio;

import certstore.CertsStore;

import crl.DiskCacheEntry;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Scarico delle CRL nella cache CERTSSTORE/CRL, dove CrlAccelerator le cerca.
 */
public class GetCrl
{
	/**
	 * tipo 520 (CRL_CNIPA): le CRL dei distribution point HTTP dei certificati di CA della
	 * cartella CNIPA, salvate come crl parziali (id = newUniqueId(issuer + uri)), scaricate
	 * direttamente o, con USECRLPROXY=1, attraverso il gateway delle CRL.
	 * tipo 521 (CRL_INTERNE): le CRL delle CA interne lette via LDAP (LDAPHOST, LDAPPORT) dalle
	 * voci searchbase1-3, salvate come crl globali (id = newUniqueId(issuer)).
	 */
	public static void getCRLs(int tipo) throws Exception
	{
		// Created before either branch so that both the LDAP write and DiskCacheEntry have a
		// target; mkdirs does nothing if the folder exists.
		new File(parameters.PAR_CERTSSTORE + "/CRL").mkdirs();
		// Any type other than CRL_CNIPA, not only CRL_INTERNE, takes the LDAP branch.
		if (tipo == parameters.CRL_CNIPA)
			getCRLsCNIPA();
		else
			getCRLsInterne();
	}

	private static void getCRLsCNIPA() throws Exception
	{
		String dir = parameters.PAR_CERTSSTORE + "/CA/" + parameters.CNIPA;
		String[] files = new File(dir).list();
		// File.list returns null when the folder is missing or is not a directory.
		if (files == null)
		{
			utils.writeLog2("La cartella " + dir + " non esiste");
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			// Only .cer files are read, matched without regard to case.
			if (!files[i].toLowerCase().endsWith(".cer"))
				continue;
			X509Certificate cert = null;
			String[] uri = null;
			try
			{
				cert = CertificateUtils.makeX509Cert(dir + "/" + files[i]);
				uri = GestoreCRL.GetCRLDP(cert);
			}
			catch (Exception e)
			{
				utils.writeLog2("Certificato " + files[i] + " non leggibile: " + e.getMessage());
				continue;
			}
			if (uri == null)
			{
				utils.writeLog3("Il certificato " + cert.getSubjectDN() + " non ha distribution point");
				continue;
			}
			String issuer = cert.getIssuerDN().toString();
			for (int j = 0; j < uri.length; j++)
			{
				// Non-HTTP distribution points, such as LDAP URIs, are skipped.
				if (!uri[j].toLowerCase().startsWith("http"))
					continue;
				// Same id formula GestoreCRL.getCRL uses for its file name, so registra finds the
				// file whichever download path ran.
				String id = util.newUniqueId(issuer + uri[j], "SHA1");
				int ret;
				// With the gateway only the return code is used; the CRL array passed in is
				// discarded.
				if (parameters.PAR_USECRLPROXY == 1)
					ret = GestoreCRL.getCRL(uri[j], issuer, new X509CRL[1]);
				else
					ret = new DiskCacheEntry(uri[j], parameters.PAR_CERTSSTORE + "/CRL", id).refresh();
				if (ret == 0)
					registra(id, uri[j]);
				else
					utils.writeLog2("Scarico della crl " + uri[j] + " fallito: " + ret);
			}
		}
	}

	private static void getCRLsInterne() throws Exception
	{
		String[] basi = { parameters.PAR_SEARCHBASE1, parameters.PAR_SEARCHBASE2, parameters.PAR_SEARCHBASE3 };
		String ldap = "ldap://" + parameters.PAR_LDAP_HOST + ":" + parameters.PAR_LDAP_PORT;
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldap);
		// The timeout parameters are in seconds, hence the conversion to milliseconds.
		env.put("com.sun.jndi.ldap.connect.timeout", "" + parameters.PAR_CONNECTION_TIMEOUT * 1000);
		env.put("com.sun.jndi.ldap.read.timeout", "" + parameters.PAR_READ_TIMEOUT * 1000);
		for (int i = 0; i < basi.length; i++)
		{
			if (basi[i] == null || basi[i].trim().equals(""))
				continue;
			try
			{
				// A fresh context per base, closed in finally even when the lookup throws.
				DirContext ctx = new InitialDirContext(env);
				Attribute att = null;
				try
				{
					att = ctx.getAttributes(basi[i], new String[] { "certificateRevocationList;binary" })
							.get("certificateRevocationList;binary");
				}
				finally
				{
					ctx.close();
				}
				if (att == null)
					throw new Exception("attributo certificateRevocationList;binary assente");
				byte[] b = (byte[]) att.get();
				X509CRL crl = CRLUtils.makeX509CRL(b);
				// The id depends on the issuer only, so two bases returning CRLs of the same
				// issuer write the same file and the later one replaces the earlier.
				String id = util.newUniqueId(crl.getIssuerDN().toString(), "SHA1");
				Files.write(new File(parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl").toPath(), b);
				utils.writeLog3("Scaricata la crl di " + basi[i] + " da " + ldap);
				registra(id, ldap + "/" + basi[i]);
			}
			catch (Exception e)
			{
				utils.writeLog2("Scarico della crl di " + basi[i] + " da " + ldap + " fallito: " + e);
			}
		}
	}

	/**
	 * Registra la crl scaricata nell'indice delle crl (caricato da EvvaLio GETCRL): emettitore,
	 * prossimo aggiornamento e origine.
	 */
	private static void registra(String id, String origine) throws Exception
	{
		// Reads the CRL back from the cache; if it cannot be read, nothing is added to the index.
		X509CRL crl = CRLUtils.getCRLByName(id + ".crl", parameters.PAR_CERTSSTORE + "/CRL");
		if (crl != null)
			CertsStore.getIndexCRL().addValues(id, new Object[] { crl.getIssuerDN().toString(), crl.getNextUpdate(), origine });
	}
}
