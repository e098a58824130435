/*
 * Static checks that decide whether a CRL may be used for a certificate, each returning 0 on
 * success or a non-zero code from parameters. getValidCRLFromCache reads a CRL file from the
 * store's CRL folder and runs the status check. Only if that passes does it run the
 * distribution-point check. Its one-element crlHolder array carries the CRL out only when every
 * check passed and is null otherwise. The status check goes to CRLUtils, either against the
 * issuing authority certificate or against a certificate store.
 */
package crl;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.parameters;
import evvalio.utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

public  abstract class AcceleratorUtil
{
	
	/**
	 * Set only by the one-argument constructor; the no-argument one leaves it empty.
	 */
	String policy = "";
	
	public AcceleratorUtil(String _policy) throws Exception
	{
		this.policy = _policy;
	}
	
	public AcceleratorUtil() throws Exception
	{

	}

	/**
	 * A CRL without an issuing distribution point passes. Otherwise the point must match cdp
	 * ignoring case, e.g. "ABC" and "abc" give 0, so cdp must then be non-null.
	 */
	public static int crlValidationIDP(X509CRL crl, String name, String cdp) throws Exception
	{
		int iret = 0;
		
		String idp_name = CertificateParse.getIDP(crl);
		if (idp_name!= null)
		{
			if (!idp_name.toLowerCase().equals(cdp.toLowerCase()))
			{		
				iret = parameters.CRL_IDP_NOT_EXPECTED;	
				utils.writeLog2("IDP check failed FOR crl " + name + ", Crl'IDP: " + idp_name + ", certificate's cdp: " + cdp);
			} else {
				utils.writeLog4("IDP check OK FOR crl " + name);
			}
		}
		
		return iret;
	}
	
	public static int crlValidationIssuerDN(X509CRL crl, String name, X509Certificate cert)
	{
		int iret = 0;
		X500Principal principal_crl = crl.getIssuerX500Principal();
		X500Principal principal_cert = cert.getIssuerX500Principal();
	
		if (!principal_crl.equals(principal_cert))
		{		
			iret = parameters.CRL_ISSUER_MISMATCH;	
			utils.writeLog2("crl's issuer check failed: crl's issuer: " + principal_crl + ", certificates's issuer: " + principal_cert + " - id " + name);
		} else {
			utils.writeLog4("crl's issuer check OK - id " + name);
		}
		
		return iret;
	}

	public static int getValidCRLFromCache(X509Certificate cert, X509Certificate authority, X509CRL[] crlHolder, String crlname, Date data, CertsStore certStore, String cdp, boolean is_subca) throws Exception
	{
		// For crlname "ca1" this gives PAR_CERTSSTORE + "/CRL/ca1.crl".
		String crlPath = parameters.PAR_CERTSSTORE + "/CRL/" + crlname + ".crl";
		crlHolder[0] = null;
		
		try{
			// Any failure to read or parse the file ends as CRL_NULL, the same as a null result.
			crlHolder[0] = CRLUtils.makeX509CRL(crlPath);
		} catch (Exception ee)
        {
	        crlHolder[0] = null;       	
        }
		
		if (crlHolder[0] ==null)
			return parameters.CRL_NULL;
		
		int iret = crlValidation(cert, authority, crlHolder[0], crlname, data, certStore, is_subca);
		if (iret == 0)
		{
			iret = crlValidationIDP(crlHolder[0], crlname, cdp);
			if (iret != 0)
				crlHolder[0] = null;
		} else {
			crlHolder[0] = null;
		}		
		
		return iret;		
	}

	/**
	 * Same order as the cache path: the distribution-point check runs only after the status check
	 * returns 0.
	 */
	public static int crlValidation(X509Certificate cert, X509Certificate authority, X509CRL crl, String name, Date data, CertsStore certStore, String cdp, boolean is_subca) throws Exception
	{
		int iret = crlValidation(cert, authority, crl, name, data, certStore, is_subca);
		if (iret == 0)
			iret = crlValidationIDP(crl, name, cdp);
		return iret;
				
	}

	public static int crlValidation(X509Certificate cert, X509Certificate certAuthority, X509CRL crl, String name, Date data, CertsStore certStore,  boolean is_subca) throws Exception
	{    				
        HashSet list = CertStorePool.getCertstores();
        boolean stop = false;
        list.iterator();
        list.size();
        CertsStore store = null;
		int iret = 0;
		int count = 0;
		
		store = certStore;
		// The CRL's id is used only by the store-based branch below.
		String hex = CRLUtils.getIdCRL(crl);
		
		//subca
		if (is_subca || certAuthority !=null)
			iret = CRLUtils.checkCRLStatus(cert, certAuthority, crl, name, data, is_subca);
		else if (certStore != null)
			iret = CRLUtils.checkCRLStatus(hex, crl, name, certStore, data);
		else 
		{
			utils.writeLog2("Non e' stato possibile valutare attendibilita' della crl " + name + ": certstore null" );
			// With neither a sub-CA flag, an authority certificate nor a store, there is nothing
			// to check the CRL against, so it is reported as failed with code 1.
			iret = 1;
		}
		
		return iret;

	}
}
