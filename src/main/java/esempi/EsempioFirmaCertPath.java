package esempi;

import evvalio.CertificateUtils;
import evvalio.Property;
import evvalio.initEnv;
import evvalio.signer;
import evvalio.utils;

import java.io.File;
import java.security.cert.X509Certificate;

/** In questa classe un test di firma avente per fulcro una directory in cui sono posti dei
 * certificati.
 */

public class EsempioFirmaCertPath {

	
	public static void main(String[] args) throws Exception {
		String filein = "";
		String fileout = "";
		initEnv ini = new initEnv();
		ini.loadProvider();
		Property p = new Property();
		p.set_signature_RepositoryPath(args[1]);
		p.set_signature_SignatureKU("1");
		p.set_signature_TipoVault(1);
		p.set_signature_SignaturePassword(args[2]);
		p.set_signature_SignAsCades("1");
		
		utils.writeLog2("Sto caricando l'ambiente di firma");
		ini.loadSignEnv(p);
		
		//firma --> testo la presenza del parametro lista certificati!
		filein = args[0];
		// The signed output sits next to the input with ".p7m" appended.
		fileout = filein + ".p7m";
		signer firmatario = new signer();
		
		utils.writeLog2("Sto eseguendo la firma");
		X509Certificate[] certs = null; //args[3] contiene il path dei certificati
		String[] files = null;
		int size = 0;
		// args[3] must be a directory. If it is not, certs stays null and sign receives null.
		// Every file in it is parsed as a certificate, in the order File.list returns them. Paths
		// are joined with the system separator.
		File fd = new File(args[3]);
		if(fd.exists() && fd.isDirectory()) {
			files = fd.list();
			size = files.length;
			certs = new X509Certificate[size];
			for(int i=0; i<size; i++) {
				String certificato = fd.getAbsolutePath()+File.separator+files[i];
				certs[i]=CertificateUtils.makeX509Cert(certificato);
			}
			
		}
		String dir_cert_path = "";
		signer.sign(filein, fileout,null,null, certs);
		utils.writeLog2("....firma eseguita");
	
	}
}
