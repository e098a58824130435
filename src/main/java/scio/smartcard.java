/*
 * Finds a smart card and picks the PKCS#11 library for it from a properties file keyed by the
 * card's ATR in hex. It then registers a SunPKCS11 provider on the card's slot and signs data with
 * the key held in that token. setup and setup3 drive the flow: they read the ATR, call
 * leggiPKCS11, findToken and addPKCS11Provider, and return the provider. The static pkcs11Provider
 * is shared state: addPKCS11Provider sets it, the setup methods remove and clear it, and sign
 * reads it, so sign needs a prior setup call that installed a provider. findToken relies on
 * getPresentTokens, which loads the library through loadPkcs11 and maps each initialized token's
 * label to its slot list index.
 */
package scio;

import evvalio.utils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import p11gui.ChooseSlotDialog;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class smartcard
{
  /**
   * Provider installed by the latest addPKCS11Provider call and used by sign; each setup call
   * first removes it from Security and clears it.
   */
  private static Provider pkcs11Provider;
  private static KeyStore keyStore=null;
  /**
   * Key store alias under which sign looks up the signing key, its certificate and its chain.
   */
  private static String alias = "Sign";
  private static int slot=0;
  /**
   * When true, addPKCS11Provider returns the stored provider instead of configuring a new one.
   */
  private static boolean letto=false;
  
  public int getSlot() throws Exception
  {
	  return slot;
  	}
  
  /**
   * Returns the value whose key equals the ATR string exactly, or "" when no key matches, so an
   * unknown card yields an empty library path.
   */
  public String leggiPKCS11(String propfile, String ATR) throws Exception
  {
      Properties sysProps = System.getProperties();
      System.setProperties(sysProps);
      Properties props = new Properties();
    try
     { 
        // Tried first as a classpath resource relative to this class; if that fails (for example a
        // missing resource gives a null stream), propfile is opened as a file path and any error
        // there propagates.
        props.load(this.getClass().getResourceAsStream(propfile));
      
     }
    
     catch(Exception e)
      {
         props.load(new FileInputStream(new File(propfile)));
      }
    String par;
    Enumeration enu = props.propertyNames();
    
    while (enu.hasMoreElements()) 
    {
      par = (String) enu.nextElement();
      if (par.equals(ATR))
      {
        return props.getProperty(par);
      }
    }
  
    return "";
  }

  
  /**
   * Same flow as setup, except that in the single-reader branch the provider stays configured for
   * slot list index 0 and is not re-created for the index findToken returns. Returns null when no
   * reader reports a token, when the dialog is cancelled or has no selection, or when the reader
   * array is empty.
   */
  public static Provider setup3(Frame parent, String properties) throws Exception
  {
	  // Deselect pkcs#11 old slot 
	  if(pkcs11Provider!=null)
	    {
		  Security.removeProvider(pkcs11Provider.getName());
		  pkcs11Provider=null;
		  letto=false;
	    }
	  smartcard smart=new smartcard();
  	  SCIOReader reader[]=null;
  	  // A null array means no reader holds a token; this is logged and the call returns null.
  	  reader=SCIOUtils.getReaderWithToken();
  	  byte atr[]=null;
  	  Provider provider=null;
  	  int iselected=0;
  	  if (reader==null) 
  	  {
  		utils.writeLog3("Smartcard non rilevata");
  		return null;
  	  }
  	// With several readers and a parent frame the user picks one in a modal dialog; the picked
  	// reader only supplies the ATR, while the slot comes from findToken, i.e. the lowest slot list
  	// index holding an initialized token.
  	if (reader.length>1 && parent!=null)
    {
  		Vector<String> listSlots=new Vector<String>();
  		for (int i=0;i<reader.length;i++)
  	    {
  	        listSlots.add(reader[i].getDescription());
  	       }
  		if (listSlots.size()>1)
  		{
  		ChooseSlotDialog dlg=new ChooseSlotDialog(parent,listSlots);
  		Dimension dlgSize=dlg.getPreferredSize();
  		Dimension frmSize=parent.getSize();
  		Point loc=parent.getLocation();
  		// Centres the dialog on the parent: for an 800x600 frame at (100,50) and a 300x200 dialog,
  		// x = (800-300)/2+100 = 350 and y = (600-200)/2+50 = 250.
  		dlg.setLocation((frmSize.width-dlgSize.width)/2+loc.x,(frmSize.height-dlgSize.height)/2+loc.y);
  		dlg.setModal(true);
  		dlg.pack();
  		dlg.setVisible(true);
  		int iret=dlg.getReturnStatus();
  		// Only return status 1 goes on; any other status ends the call with null.
  		if(iret!=1) return null;
  		
  		iselected=dlg.getSelectedIndex();
  		if (iselected==-1) return null;
  		SCIOUtils.getATR(reader[iselected]);
  		atr=reader[iselected].getATR();
  		String atrstr=smartcard.showATR(atr);
  		System.out.println("ATR: "+atrstr);
  		String lib=smart.leggiPKCS11(properties,atrstr);
  	    letto=false;
  	    iselected=smartcard.findToken(lib);	
  	    provider=smartcard.addPKCS11Provider(lib, iselected,true);
  	    
  		}
  		return provider;
    }
  	// With one reader or no parent frame, the ATR is read through PC/SC from the first terminal
  	// that has a card present.
  	if (reader.length>0)
  	{
  
	    TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
    
	    List<CardTerminal> terminals = null;
	    terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
    
	    if (terminals == null || terminals.size() == 0) 
	    {
	    

    	throw( new Exception("Non ci sono lettori o smartcard inserite"));
	    }
	    utils.writeLog2("Terminals: " + terminals);

	    CardTerminal terminal = terminals.get(0);

	    Card card = terminal.connect("*");
    
    
	    atr = card.getATR().getBytes();
	    System.out.println("card: " + card);
	    // Passing true resets the card as the connection is released, before the PKCS#11 library
	    // opens it.
	    card.disconnect(true);
    
        String atrstr=smartcard.showATR(atr);
        System.out.println("ATR: "+atrstr);
        String lib=smart.leggiPKCS11(properties,atrstr);
        provider=smartcard.addPKCS11Provider(lib, 0,true);
        iselected=smartcard.findToken(lib);
        letto=false;
  		
  	}
  	return provider;
    }

  
  
  /**
   * Looks up the card's library and returns a provider bound to the token's slot, or null when no
   * reader reports a token, the dialog is cancelled, or the reader array is empty.
   */
  public static Provider setup(Frame parent, String properties) throws Exception
  {
	  // Deselect pkcs#11 old slot 
	  if(pkcs11Provider!=null)
	    {
		  Security.removeProvider(pkcs11Provider.getName());
		  pkcs11Provider=null;
		  letto=false;
	    }
  	  if (letto==true)
  	  {
  		return pkcs11Provider;
  	  }
  	smartcard smart=new smartcard();
  	SCIOReader reader[]=null;
  	reader=SCIOUtils.getReaderWithToken();
  	byte atr[]=null;
  	Provider provider=null;
  	int iselected=0;
  	if (reader==null) 
  	{
  		utils.writeLog3("Smartcard non rilevata");
  		return null;
  	}
	if (reader.length>1 && parent!=null)
    {
		Vector<String> listSlots=new Vector<String>();
		for (int i=0;i<reader.length;i++)
	    {
	        listSlots.add(reader[i].getDescription());
	       }
		if (listSlots.size()>1)
		{
		ChooseSlotDialog dlg=new ChooseSlotDialog(parent,listSlots);
		Dimension dlgSize=dlg.getPreferredSize();
		Dimension frmSize=parent.getSize();
		Point loc=parent.getLocation();
		dlg.setLocation((frmSize.width-dlgSize.width)/2+loc.x,(frmSize.height-dlgSize.height)/2+loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
		int iret=dlg.getReturnStatus();
		if(iret!=1) return null;
		
		iselected=dlg.getSelectedIndex();
		if (iselected==-1) return null;
		SCIOUtils.getATR(reader[iselected]);
		atr=reader[iselected].getATR();
		String atrstr=smartcard.showATR(atr);
		System.out.println("ATR: "+atrstr);
		String lib=smart.leggiPKCS11(properties,atrstr);
	    letto=false;
	    iselected=smartcard.findToken(lib);	
	    provider=smartcard.addPKCS11Provider(lib, iselected,true);
	    
		}
		return provider;
  }
	if (reader.length>0)
	{

    TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
    
    List<CardTerminal> terminals = null;
    terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
    
    if (terminals == null || terminals.size() == 0) 
    {
    

    	throw( new Exception("Non ci sono lettori o smartcard inserite"));
    }
    utils.writeLog2("Terminals: " + terminals);

    CardTerminal terminal = terminals.get(0);

    Card card = terminal.connect("*");
    
    
    atr = card.getATR().getBytes();
    System.out.println("card: " + card);
    card.disconnect(true);
    
    String atrstr=smartcard.showATR(atr);
    System.out.println("ATR: "+atrstr);
    String lib=smart.leggiPKCS11(properties,atrstr);
    // The provider is first added at slot list index 0 so findToken can run, then removed and
    // re-added at the found index; the removal matters because Security.addProvider does not
    // install a second provider under a name already present, and both configurations use the name
    // smartcard.
    provider=smartcard.addPKCS11Provider(lib, 0,true);
    iselected=smartcard.findToken(lib);
    Security.removeProvider(provider.getName());
    letto=false;
    provider=smartcard.addPKCS11Provider(lib, iselected,false);
	}
    return provider;
    
    
  }

  /**
   * Renders the bytes as uppercase hex with two digits each: the bytes 0x3B, (byte)0x8F, 0x05 give
   * "3B8F05"; an empty array gives "".
   */
  public static String showATR(byte[] ATR)
  {
    String hex=new String();
    String result="";

    for (int n = 0; n < ATR.length; n++) 
    {
      // Masking stops sign extension: (byte)0x8F is -113 and becomes 143, printed as 8F.
      int value = 0x000000ff & ((int)ATR[n]);
      hex=Integer.toHexString(value).toUpperCase();
      // Pads single digits, e.g. 5 to "05", so every byte adds exactly two characters and the
      // string can match the property keys.
      if(hex.length()==1) hex="0"+hex;
      result=result+hex;
    }
    return result;
  }

  
  /**
   * Builds an inline SunPKCS11 configuration; slot is a position in the library's slot list, not a
   * slot ID, and a -1 from findToken is passed on unchanged. prima_volta only controls printing
   * the configuration.
   */
  public static Provider addPKCS11Provider(String library, int slot,boolean prima_volta)
  {
	if (letto==true)
  	{
  	  return pkcs11Provider;
  	}  
    StringBuffer cardConfig = new StringBuffer();

    cardConfig.append("slotListIndex=" + slot +"\n");
    cardConfig.append("name=smartcard\n");
    cardConfig.append("library=" + library+"\n");
    String conf=cardConfig.toString();
    if(prima_volta)
    {
        System.out.println(cardConfig.toString());
    }
    // The leading "--" makes configure read the argument as configuration text rather than as a
    // file name.
    pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + conf);
    Security.addProvider(pkcs11Provider);
    
    return pkcs11Provider;
  }
  
  /**
   * Command-line check: reads the ATR of the first card via PC/SC, resolves the library from
   * ../conf/ATR.properties, installs a provider at slot list index 0 and logs the index findToken
   * reports.
   */
  public static void main(String[] args) throws Exception
  {
	  smartcard sm=new smartcard();
	  TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
	    
	    List<CardTerminal> terminals = null;
	    terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
	    
	    if (terminals == null || terminals.size() == 0) 
	    {
	    

	    	throw( new Exception("Non ci sono lettori o smartcard inserite"));
	    }
	    System.out.println("Terminals: " + terminals);

	    CardTerminal terminal = terminals.get(0);

	    Card card = terminal.connect("*");
	    
	    
	    byte[]atr = card.getATR().getBytes();
	    System.out.println("card: " + card);
	    card.disconnect(true);
	    
	    String atrstr=smartcard.showATR(atr);
	    System.out.println("ATR: "+atrstr);
	    String lib=sm.leggiPKCS11("../conf/ATR.properties",atrstr);
	    smartcard.addPKCS11Provider(lib, 0,true);
	    int slot=smartcard.findToken(lib);
	    utils.writeLog2("Trovato slot: "+slot);
   
	   return; 
  }

/**
 * Returns an encoded CMS SignedData with the data embedded (encapsulate true), signed with SHA-1
 * by the token's Sign key and carrying the whole certificate chain; any failure is printed and
 * rethrown.
 */
public static byte[] sign(byte[]dados) throws Exception
  {
	 	byte[]saida=new byte[0];
    
    try 
    {
      	// Key store of the token of pkcs11Provider: the PIN is the one already given to the token
      	// (login) or asked by the provider's callback handler.
      	keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
      	keyStore.load(null, null);
      	Certificate   cert  = keyStore.getCertificate(alias);
      	PrivateKey    key   = (PrivateKey) keyStore.getKey(alias, null);
      	Certificate[] chain = keyStore.getCertificateChain(alias);
      
		// If the token has no entry named Sign, chain is null and building this list throws, which
		// reaches the catch below.
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain)));
        CMSSignedDataGenerator sdatagen = new CMSSignedDataGenerator();
        sdatagen.addSigner(key, (X509Certificate)cert, CMSSignedDataGenerator.DIGEST_SHA1);
        sdatagen.addCertificatesAndCRLs(certStore);
        CMSProcessable     content = new CMSProcessableByteArray(dados);
      CMSSignedData      sdata = sdatagen.generate(content, true, pkcs11Provider.getName());
       
       
       saida=sdata.getEncoded();
      } 
      catch (Exception e)
      {
        
        e.printStackTrace();
        throw e;
      }
      return saida;
  }
	
	/**
	 * Returns the lowest slot list index among the present tokens, or -1 when there are none; e.g.
	 * {"FIRMA"=2, "CNS"=1} gives 1.
	 */
	public static int findToken(String lib) throws Exception
  {
	  Hashtable<String, Integer> tokens = getPresentTokens(lib);
      Enumeration enumer = tokens.keys();
      String tokenLabel = null;
      while (enumer.hasMoreElements())
      {
          // the token of the lowest slot, as the ATR read is that of the first reader
          String label = (String) enumer.nextElement();
          if (tokenLabel == null || tokens.get(label) < tokens.get(tokenLabel))
              tokenLabel = label;
      }
      Integer slotIndex = null;
      if (tokenLabel != null) 
      {
        // Keys are already upper-cased by getPresentTokens, so this lookup finds the entry chosen
        // above.
        slotIndex = tokens.get(tokenLabel.toUpperCase());
      }
      if (slotIndex == null) 
      {
        return -1;
      }
      
      return slotIndex.intValue();

  }
	
	
  /**
   * Exceptions thrown inside the invoked getInstance arrive wrapped in InvocationTargetException.
   */
  private static PKCS11 loadPkcs11(String pkcs11Path) throws IllegalArgumentException,
  IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
      PKCS11 pkcs11;
      Method getInstanceMethod;
      try {
          // Reflection is used because the getInstance signature differs
          // between PKCS11 wrapper versions
          getInstanceMethod = PKCS11.class.getMethod("getInstance", new Class[] { String.class, String.class,
                  CK_C_INITIALIZE_ARGS.class, boolean.class });

          CK_C_INITIALIZE_ARGS ck_c_initialize_args = new CK_C_INITIALIZE_ARGS();
          pkcs11 = (PKCS11) getInstanceMethod.invoke(null, new Object[] { pkcs11Path, "C_GetFunctionList",
                  ck_c_initialize_args, Boolean.FALSE });
          return pkcs11;
      }
      catch (NoSuchMethodException e) {
          // Fall back to the signature without the function list name
          getInstanceMethod = PKCS11.class.getMethod("getInstance", new Class[] { String.class,
              CK_C_INITIALIZE_ARGS.class, boolean.class });
          // This form gets null instead of initialization arguments.
          pkcs11 = (PKCS11) getInstanceMethod.invoke(null, new Object[] {
              pkcs11Path,
             null,
              Boolean.FALSE });
          return pkcs11;
      }

  }
  
  /**
   * Maps each initialized token's trimmed upper-case label to its index in the library's full slot
   * list.
   */
  public static Hashtable<String, Integer> getPresentTokens(String lib) throws Exception
  {
              // Intialization parameters
    CK_C_INITIALIZE_ARGS INIT_ARGS_NO_OS_LOCKING = new CK_C_INITIALIZE_ARGS();
    CK_C_INITIALIZE_ARGS ckCInitializeArgs = INIT_ARGS_NO_OS_LOCKING;

    ckCInitializeArgs.flags = ckCInitializeArgs.flags | PKCS11Constants.CKF_OS_LOCKING_OK;

    PKCS11 _p11 = loadPkcs11(lib);

    // false lists every slot, including empty ones, so i is the position in the full list.
    long[] slots = _p11.C_GetSlotList(false);
    Hashtable<String, Integer> tokenLabels = new Hashtable<String, Integer>();
    for (int i = 0; i < slots.length; i++) 
    {
	      CK_TOKEN_INFO tokenInfo = null;
	      try 
	      {
	        tokenInfo = _p11.C_GetTokenInfo(slots[i]);
	        if (tokenInfo.label != null && (tokenInfo.flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0) 
	        {
	            utils.writeLog2("LABEL TOKEN: "+new String(tokenInfo.label));
	            // Trimming and upper-casing turn padded labels into keys like "FIRMA"; a later
	            // slot with the same label replaces the earlier index.
	            tokenLabels.put(new String(tokenInfo.label).toUpperCase().trim(), i);
	        }
	      } 
	      catch (PKCS11Exception e) 
	      {
	        // Slots whose token is absent, unrecognized or removed are skipped; any other
	        // PKCS11Exception ends the scan and propagates.
	        if((e.getMessage() == null || e.getMessage().indexOf("TOKEN_NOT_PRESENT") < 0)
	           &&(e.getMessage() == null || e.getMessage().indexOf("TOKEN_NOT_RECOGNIZED") < 0)
	           &&(e.getMessage() == null || e.getMessage().indexOf("CKR_DEVICE_REMOVED") < 0))
	        {
	          throw e;
	        }
	      }
    }
    return tokenLabels;
  }


}
