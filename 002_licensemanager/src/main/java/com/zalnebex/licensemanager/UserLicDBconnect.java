package com.zalnebex.licensemanager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the license record from the most recent getLicenseInfo call and the outcome of the most
 * recent server call. All state is static and shared, so a second call overwrites what the first
 * one left; callers must read the getters before the next call.
 */
public class UserLicDBconnect {
	
	/*
	 * 
	 * M e m b e r s  |  f u n c t i o n s
	 * 
	 */    
	
	/* Retrieved Fields from License DB */
	private static String _recordversion			= "";
	private static String _dbstate					= "";
    private static String _licenseid				= "";
    private static String _issuer					= "";
    private static String _iseditable				= "";
    private static String _mustconnect				= "";   
	private static String _licensecode				= "";
	private static String _licenseshortcut			= "";
	private static String _validforproductversion	= "";
	private static String _licensetype				= "";
	private static String _numusers					= "";
	private static String _enabledfeatures			= "";
	private static String _expiredate				= "";
	private static String _modifiedexpiredate		= "";
	private static String _firststartdate			= "";
	private static String _laststartdate			= "";
	private static String _registrationcode			= "";
	private static String _activationcode			= "";
	private static String _usrhome					= "";
	private static String _machinename				= "";
	private static String _title					= "";
	private static String _name						= "";
	private static String _firstname				= "";
	private static String _companyname				= "";
	private static String _address					= "";
	private static String _address2					= "";
	private static String _email					= "";
	private static String _phone					= "";
	private static String _zip						= "";
	private static String _town						= "";
	private static String _region					= "";
	private static String _country					= "";
    
	/**
	* Name : clearRetrievedLicenseInfo()
	* Description : Just clear any retrieved License info for error or not. 
	* 
	* @param 		void
	* @return 		void
	**/	
	static void clearRetrievedLicenseInfo( )
	{
		/* Clear everything */
		_recordversion			= "";
		// After this runs, recordVersion, dbState, isEditable and mustConnect read as "" rather
		// than the "1"/"0" defaults a successful parse stores. An early failure return can
		// therefore be told apart from a parsed record with empty fields.
		_dbstate				= "";
        _issuer					= "";
        _iseditable				= "";
        _mustconnect			= "";		
        _licenseid				= "";   		
        _title					= "";
		_name					= "";
		_firstname				= "";
		_companyname			= "";
		_address				= "";
		_address2				= "";
		_email					= "";
		_phone					= "";
		_zip					= "";
		_town					= "";
		_region					= "";
		_country				= "";        
		_licenseshortcut		= "";
		_validforproductversion	= "";
		_licensetype			= "";
		_numusers				= "";
		_enabledfeatures		= "";
		_expiredate				= "";
		_modifiedexpiredate		= "";		
		_firststartdate			= "";
		_laststartdate			= "";
		_licensecode			= "";
		_registrationcode		= "";
		_activationcode			= "";
		_usrhome				= "";
		_machinename			= "";
	}

	
	/*
	 * 
	 * G E T T E R    F U N C T I O N
	 * 
	 */
	 	
	public static String getRecordVersion() {
		return _recordversion;
	}
		
	public static String getDBState() {
		return _dbstate;
	}
	
	public static String getLicenseID() {
		return _licenseid;
	}
	
	public static String getIsEditable() {
		return _iseditable;
	}
	
	public static String getIssuer() {
		return _issuer;
	}
	
	public static String getMustConnect() {
		return _mustconnect;
	}
		
	public static String getLicenseCode() {
		return _licensecode;
	}
	
	public static String getLicenseShortcut() {
		return _licenseshortcut;
	}
	
	public static String getValidForProductVersion() {
		return _validforproductversion;
	}
	
	public static String getLicenseType() {
		return _licensetype;
	}	
	
	public static String getNumUsers() {
		return _numusers;
	}
	
	public static String getEnabledFeatures() {
		return _enabledfeatures;
	}
	
	public static String getExpireDate() {
		return _expiredate;
	}
	
	public static String getFirstStartDate() {
		return _firststartdate;
	}
	
	public static String getLastStartDate() {
		return _laststartdate;
	}
	
	public static String getRegistrationCode() {
		return _registrationcode;
	}
	
	public static String getActivationCode() {
		return _activationcode;
	}
	
	public static String getUserHome() {
		return _usrhome;
	}
	
	public static String getMachineName() {
		return _machinename;
	}
	
	public static String getTitle() {
		return _title;
	}
	
	public static String getName() {
		return _name;
	}
	
	public static String getFirstName() {
		return _firstname;
	}
	
	public static String getCompanyName() {
		return _companyname;
	}
	
	public static String getAddress() {
		return _address;
	}
	
	public static String getAddress2() {
		return _address2;
	}
	
	public static String getEmail() {
		return _email;
	}
	
	public static String getPhone() {
		return _phone;
	}
	
	public static String getZip() {
		return _zip;
	}
	
	public static String getTown() {
		return _town;
	}
	
	public static String getRegion() {
		return _region;
	}
	
	public static String getCountry() {
		return _country;
	}
	
	
	/*
	 * 
	 * W E B    U S I N G
	 * 
	 */
	
	private static String lastConnectionMessage		= "";
	private static String lastConnectionState		= "";
	private static String lastConnectionCode		= "";
	
	/**
	* Name : getLastConnectionMessage()
	* Description : Returns the message of the last connection to the License Server. 
	* 
	* @param 		void
	* @return 		String
	**/
	public static String getLastConnectionMessage()
	{
		return lastConnectionMessage ;
	}


	/**
	* Name : getLastConnectionState()
	* Description : Returns the state of the last connection. 
	* 
	* @param 		void
	* @return 		String
	**/
	public static String getLastConnectionState()
	{
		return lastConnectionState ;
	}


	/**
	* Name : getLastConnectionCode()
	* Description : Returns the result code of the last connection to the License Server. 
	* 
	* @param 		void
	* @return 		String
	**/
	public static String getLastConnectionCode()
	{
		return lastConnectionCode ;
	}
	
	
	/**
	* Name : getLicenseInfo()
	* Description : <p>Function that sends the applications variables for authentication,
	* and if authenticated it will receive the response body in XML form. 
	* The XML includes License accreditation, which is parsed and stored. 
	* 
	* @param 	productShortcut
	* @param 	licenseCode
	* @param 	licenseID
	* 
	* @return 	int - according to the following values:</p>
	* <br>    		0 = If a server connection was established, and the parsing of the returned XML file was successful.
	* <br>		-1 = If Product Code or License Code variable is empty.
	* <br>		-2 = If Url is not filled.
	* <br>		-3 = If any other error occur concerning the server connection.
	* <br>		-4 = If the server did not return an XML document.
	* <br>		-5 = XML parse configuration error.
	* <br>		-6 = XML file reading error.
	* <br>		-7 = Unsupported Encoding when url encoding the strings
	* <br>		-10 = Invalid user home Mismatch between License Object's home and returned user's home
	* <br>		-11 = Invalid machine name Found in the License Object
	* <br>		-12 = Invalid user home and machine name
	*
	**/
	public static int getLicenseInfo( 
							String productShortcut, 
							String licenseCode, 
							int licenseID )
	
	{
		
		String 			strURL;
		DocumentBuilder	builder = null;	
		String 			strResult;

		// Reset first, so no message, state or code from an earlier call survives a return on any
		// path below.
		lastConnectionMessage	= "";
		lastConnectionState		= "";
		lastConnectionCode		= "";
		
		
		/* First initialize all strings */
		clearRetrievedLicenseInfo();
		
		/* Check for empty shortcut */
		if ( (productShortcut == null) || (productShortcut.equals(""))){
		     lastConnectionMessage 	= "Product Code is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}

		/* Check for empty License Code */
		if (( licenseCode == null) || (licenseCode.equals(""))){
		     lastConnectionMessage 	= "License Code is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}
		  
		/* Get the url of the License Server */
		strURL = User.getLicDB_url();
		   
		/* Check if Database Url is not filled before use */
		if ( strURL.equals("") ) {
			 lastConnectionMessage 	= "Invalid URL to License Server.";
			 lastConnectionCode 	= "-2";
			 return -2; 
		}


		if ( !strURL.endsWith("/") ) {
			   strURL += "/";
		}
			   
		try {
			// url encode the parameters
			strURL 	+= "getLicenseInfo.aspx?ps=" + URLEncoder.encode(productShortcut, "UTF-8"); 
			strURL 	+= "&lc=" + URLEncoder.encode(licenseCode, "UTF-8");
			// A license ID of 0 or below is left out of the query, so the server sees only the
			// product shortcut and license code.
			if (licenseID >= 1){
				strURL 	+= "&li=" + URLEncoder.encode(""+licenseID, "UTF-8");	
			}
		} 
			catch (UnsupportedEncodingException e) {
			lastConnectionMessage 	= e.getMessage();
			lastConnectionCode 		= "-7";
			return -7;
		}

		
		/* create the connection */
		strResult = webcall(strURL);
		// webcall returns "" after a transport or protocol error and has already set the message.
		// It returns text starting with "*" for a non-200 status. Both cases map to -3 here, and
		// the code webcall set is overwritten.
		if (strResult.equals("") || strResult.startsWith("*")) {
			if (!strResult.equals("")) lastConnectionMessage 	= new String(strResult);	// else keep webcall's message
			lastConnectionCode 		= "-3";
			return -3;
		}
		
		// First check if the document is in xml format
		if (!strResult.startsWith("<?xml"))
		{
			lastConnectionMessage 	= new String(strResult);
			lastConnectionCode 		= "-4";
			return -4;
		
		}

		DocumentBuilderFactory factory 	= DocumentBuilderFactory.newInstance();

		// getElementById below only finds elements whose attribute is declared of type ID, for
		// example by the response's DTD. If nothing declares it, every lookup yields null and each
		// field takes its default.
		factory.setValidating(true);	

		/* Do not resolve external entities in the server response */
		try {
			// Each feature is set in its own try block. A parser that does not support one of them
			// still gets the others and parsing continues.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {}
		try {
			factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException e) {}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);


		/* Get an instance of the parser */
		try {
			builder = factory.newDocumentBuilder();

		} catch (ParserConfigurationException e) {
				lastConnectionMessage 		= "An Exception trying to parse the result returned from License Server!";
				lastConnectionCode = "-5";
				return -5; 
		}

		Document document 	= null;
			
		/* Parse the returned result */
		try {
			// webcall decoded the body as UTF-8, so it is encoded back to UTF-8 bytes here. An
			// encoding named in the XML declaration is then applied to these bytes.
			document = builder.parse(new ByteArrayInputStream(strResult.getBytes("UTF-8")));
		} catch (Exception f) {
				lastConnectionMessage = "An Exception occured while parsing the result returned from License Server!";
				lastConnectionCode = "-6";
				return -6; 
		}
		

		Element  eleRecordVersion	= null; 
		Element  eleState			= null;
		Element  eleIssuer			= null;
		Element  eleEdit			= null;
		Element  eleMustConnect		= null;
		Element  eleLicenseID		= null;
		Element  eleTitle			= null; 
		Element  eleName			= null; 
		Element  eleFirstname		= null; 
		Element  eleCompanyname		= null; 
		Element  eleAddress			= null; 
		Element  eleAddress2		= null; 
		Element  eleEmail			= null; 
		Element  elePhone			= null; 
		Element  eleTown			= null; 
		Element  eleZip				= null; 
		Element  eleRegion			= null; 
		Element  eleCountry			= null;
		Element  eleShortcut		= null;
		Element  eleverForProduct	= null;
		Element  eleType			= null;
		Element  eleNumUsers		= null;
		Element  eleEnabledFeatures	= null;
		Element  eleExpireDate		= null;
		Element  eleModifiedExpire	= null;
		Element  eleFirstStartDate	= null;
		Element  eleLastStartDate	= null;
		Element  eleLicenseCode		= null;
		Element  eleRegistration	= null;
		Element  eleActivation		= null;
		Element  eleUserHome 		= null;
		Element  eleMachineName 	= null;
			
		String sRecordVersion		= null;
		String sState				= null;
		String sIssuer				= null;
		String sEdit				= null;
		String sMustConnect			= null;
		String sLicenseID			= null;
		String sTitle				= null; 
		String sName				= null; 
		String sFirstname			= null; 
		String sCompanyname			= null; 
		String sAddress				= null; 
		String sAddress2			= null; 
		String sEmail				= null; 
		String sPhone				= null; 
		String sZip					= null; 
		String sTown				= null; 
		String sRegion				= null; 
		String sCountry				= null;
		String sShortcut			= null;
		String sverForProduct		= null;
		String sType				= null;
		String sNumUsers			= null;
		String sEnabledFeatures		= null;
		String sExpireDate			= null;
		String sModifiedExpire		= null;
		String sFirstStartDate		= null;
		String sLastStartDate		= null;
		String sLicenseCode			= null;
		String sRegistration		= null;
		String sActivation			= null;
		String sUserHome 			= null;
		String sMachineName 			= null;

		
		/* Get all nodes */ 
			eleRecordVersion	=	 document.getElementById("recordVersion");
			// The fields below follow one rule: a null or empty value from myGetNodeValue stores a
			// default and never leaves null. The default is "1" for recordVersion, "0" for
			// dbState, isEditable and mustConnect, and "" for every other field.
			sRecordVersion = User.myGetNodeValue(eleRecordVersion);
			if (sRecordVersion == null || sRecordVersion.equals("")) {	_recordversion = "1";	} // default valid one
			else						{	_recordversion = new String(sRecordVersion);	}
			
			eleState			= document.getElementById("dbState");
			sState = User.myGetNodeValue(eleState);
			if (sState == null || sState.equals("")) {	_dbstate = "0";	} // default valid one
			else									 {	_dbstate = new String(sState); }

			eleIssuer			= document.getElementById("issuer") ;
			sIssuer = User.myGetNodeValue(eleIssuer);
			if (sIssuer == null || sIssuer.equals("")) {	_issuer = "";	} // default valid one
			else							{	_issuer = new String(sIssuer); }

			eleEdit				= document.getElementById("isEditable") ;
			sEdit = User.myGetNodeValue(eleEdit);
			if (sEdit == null || sEdit.equals("")) {	_iseditable = "0";	} // default valid one	
			else								{	_iseditable = new String(sEdit);		}

			eleMustConnect		= document.getElementById("mustConnectDB") ;
			sMustConnect = User.myGetNodeValue(eleMustConnect);
			if (sMustConnect == null || sMustConnect.equals("")) {	_mustconnect = "0";	} // default valid one
			else										{	_mustconnect = new String(sMustConnect);		}

			eleLicenseID		= document.getElementById("licenseID") ;
			sLicenseID = User.myGetNodeValue(eleLicenseID);
			if (sLicenseID == null || sLicenseID.equals("")) {	_licenseid = "";	} // default valid one
			else										{	_licenseid = new String(sLicenseID);			}
			
			eleTitle			= document.getElementById("title") ;
	  		sTitle = User.myGetNodeValue(eleTitle);
			if (sTitle == null || sTitle.equals("")) {	_title = "";	} // default valid one
			else										{	_title = new String(sTitle);					}

			eleName				= document.getElementById("name") ;
			sName = User.myGetNodeValue(eleName);
			if (sName == null || sName.equals("")) {	_name = "";	} // default valid one
			else										{	_name = new String(sName);						}

			eleFirstname		= document.getElementById("firstname");
			sFirstname = User.myGetNodeValue(eleFirstname);
			if (sFirstname == null || sFirstname.equals("")) {	_firstname = "";	} // default valid one
			else {  _firstname = new String(sFirstname);										}

			eleCompanyname		= document.getElementById("companyname") ;
			sCompanyname = User.myGetNodeValue(eleCompanyname);
			if (sCompanyname == null || sCompanyname.equals("")) {	_companyname = "";	} // default valid one
			else										{	_companyname = new String(sCompanyname);		}

			eleAddress = document.getElementById("address");
			sAddress = User.myGetNodeValue(eleAddress);
			if (sAddress == null || sAddress.equals("")) {	_address = "";	} // default valid one
			else										{	_address = new String(sAddress);				}

			eleAddress2			= document.getElementById("address2") ;
			sAddress2 = User.myGetNodeValue(eleAddress2);
			if (sAddress2 == null || sAddress2.equals("")) {	_address2 = "";	} // default valid one
			else										{	_address2 = new String(sAddress2);				}

			eleEmail 			= document.getElementById("email");
	  		sEmail = User.myGetNodeValue(eleEmail);
			if (sEmail == null || sEmail.equals("")) {	_email = "";	} // default valid one
			else										{	_email = new String(sEmail);					}

			elePhone			= document.getElementById("phone");
			sPhone = User.myGetNodeValue(elePhone);
			if (sPhone == null || sPhone.equals("")) {	_phone = "";	} // default valid one
			else										{	_phone = new String(sPhone);					}

			eleTown				= document.getElementById("town") ;
			sTown = User.myGetNodeValue(eleTown);
			if (sTown == null || sTown.equals("")) {	_town = "";	} // default valid one
			else										{	_town = new String(sTown);						}

			eleZip				= document.getElementById("zip") ;
			sZip = User.myGetNodeValue(eleZip);
			if (sZip == null || sZip.equals("")) {	_zip = "";	} // default valid one
			else										{	_zip = new String(sZip);						}

			eleRegion			= document.getElementById("region") ;
			sRegion = User.myGetNodeValue(eleRegion);
			if (sRegion == null || sRegion.equals("")) {_region = "";	} // default valid one
			else										{	_region = new String(sRegion);					}

			eleCountry			= document.getElementById("country") ;
			sCountry = User.myGetNodeValue(eleCountry);
			if (sCountry == null || sCountry.equals("")) {	_country = "";	} // default valid one
			else										{	_country = new String(sCountry);				}

			eleShortcut			= document.getElementById("licenseShortcut") ;
			sShortcut = User.myGetNodeValue(eleShortcut);
			if (sShortcut == null || sShortcut.equals("")) {	_licenseshortcut = "";	} // default valid one
			else													{ _licenseshortcut = new String(sShortcut);	}
				
			eleverForProduct	= document.getElementById("validForProductVersion") ;
			sverForProduct = User.myGetNodeValue(eleverForProduct);
			if (sverForProduct == null || sverForProduct.equals("")) {	_validforproductversion = "";	} // default valid one
			else										{_validforproductversion = 	new String(sverForProduct);	}

			eleType				= document.getElementById("licenseType") ;
			sType = User.myGetNodeValue(eleType);
			if (sType == null || sType.equals("")) {	_licensetype = "";	} // default valid one
			else										{	_licensetype = new String(sType);				}
				
			eleNumUsers			= document.getElementById("numUsers") ;	
			sNumUsers = User.myGetNodeValue(eleNumUsers);
			if (sNumUsers == null || sNumUsers.equals("")) {	_numusers = "";	} // default valid one
			else										{_numusers = new String(sNumUsers);			}
				
			eleEnabledFeatures	= document.getElementById("enabledFeatures") ;
			sEnabledFeatures = User.myGetNodeValue(eleEnabledFeatures);
			if (sEnabledFeatures == null || sEnabledFeatures.equals("")) {	_enabledfeatures = "";} // default valid one
			else										{	_enabledfeatures= 	new String(sEnabledFeatures);	}
			
			eleExpireDate		= document.getElementById("expireDate") ;
			sExpireDate = User.myGetNodeValue(eleExpireDate);
			if (sExpireDate == null || sExpireDate.equals("")) {	_expiredate = ""; } // default valid one
			else										{	_expiredate = 	new String(sExpireDate);	}

			// modifiedExpireDate is stored but is not reported through any getter of this class.
			eleModifiedExpire	= document.getElementById("modifiedExpireDate") ;
			sModifiedExpire = User.myGetNodeValue(eleModifiedExpire);
			if (sModifiedExpire == null || sModifiedExpire.equals("")) {	_modifiedexpiredate = ""; } // default valid one
			else										{	_modifiedexpiredate = 	new String(sModifiedExpire);	}
			
			eleFirstStartDate	= document.getElementById("firstStartDate") ;
			sFirstStartDate = User.myGetNodeValue(eleFirstStartDate);
			if (sFirstStartDate == null || sFirstStartDate.equals("")) {	_firststartdate = "";	} // default valid one
			else										{	_firststartdate = 	new String(sFirstStartDate);	}
				
			eleLastStartDate	= document.getElementById("lastStartDate");
			sLastStartDate = User.myGetNodeValue(eleLastStartDate);
			if (sLastStartDate == null || sLastStartDate.equals("")) {	_laststartdate = "";} // default valid one
			else										{	_laststartdate = 	new String(sLastStartDate);	}
				
			eleLicenseCode		= document.getElementById("licenseCode") ;
			sLicenseCode = User.myGetNodeValue(eleLicenseCode);
			if (sLicenseCode == null || sLicenseCode.equals("")) {	_licensecode = "";	} // default valid one
			else										{	_licensecode = 	new String(sLicenseCode);	}
				
			eleRegistration		= document.getElementById("registrationCode") ;
			sRegistration = User.myGetNodeValue(eleRegistration);
			if (sRegistration == null || sRegistration.equals("")) {	_registrationcode = "";} // default valid one
			else										{	_registrationcode = 	new String(sRegistration);	}
				
			eleActivation		= document.getElementById("activationCode") ;
			sActivation = User.myGetNodeValue(eleActivation);
			if (sActivation == null || sActivation.equals("")) {	_activationcode = "";	} // default valid one
			else										{	_activationcode = 	new String(sActivation);	}

			eleUserHome 		= document.getElementById("userHomeDir");
			sUserHome = User.myGetNodeValue(eleUserHome);
			if (sUserHome == null || sUserHome.equals("")) {	_usrhome = "";	} // default valid one
			else										{	_usrhome = 	new String(sUserHome);	}
				
			eleMachineName		= document.getElementById("machineName") ;
			sMachineName = User.myGetNodeValue(eleMachineName);
			if (sMachineName == null || sMachineName.equals("")) {	_machinename = "";	} // default valid one
			else										{	_machinename = 	new String(sMachineName);	}

			/* Now check the values of usrhome and machinename to check if the loaded license used for this program */
			int retval = 0;
			
			// An empty home directory in the record skips this check. A non-empty one must equal
			// the local "user.home" property exactly, including case and separators.
			if (_usrhome != null && !_usrhome.equals("")){
				if (!_usrhome.equals(System.getProperty("user.home"))){ // home dir mismatch
			 		retval = -10;
				}
			}
			
			// An empty machine name in the record skips this check.
			if (_machinename != null && !_machinename.equals("")){
				String mname="";
				// If the local host cannot be resolved, mname stays "". A non-empty stored machine
				// name then counts as a mismatch.
				try {
					InetAddress addr = InetAddress.getLocalHost();
					mname = addr.getHostName();
					} 
				catch (Exception ex) {}
				
				if (!_machinename.equals(mname)){ // machine name mismatch
			 		// -12 is returned only when the home directory check above already produced
			 		// -10. A machine mismatch alone gives -11.
			 		if (retval == -10)		retval = -12;
			 		else 					retval = -11;					
				}
				else{
					retval = 0;
				}
			}
			
			return retval;
		
	}
	

	/**
	* Name : updateLicenseDatesInfo()
	* Description : <p>Function that sends the applications variables for authentication
	* to update the license dates at the License Server.</p> 
	* 
	* @param 		productShortcut
	* @param 		licenseID
	* @param 		licenseCode  
	* @param 		userHome 
	* @param 		machineName
	* @param 		iFirstStartDate
	* @param 		iLastStartDate
	* @param 		iModifiedExpDate
	* 
	* @return 		int - according to the following values:</p>
	*
	* <br>    		0 = Success if the server receivers a successful response.
	* <br>		-1 = If Product shortcut, License ID or License Code variable is empty.
	* <br>		-2 = If Url is not filled.
	* <br>		-3 = Unsupported Encoding when url encoding the strings. 
	* <br>		-4 = If server error occur concerning the server connection.
	**/
	public static int updateLicenseDatesInfo( 
								String productShortcut,
							 	String licenseID,	     
							 	String licenseCode,
							 	String userHome,
							 	String machineName,  	
							 	String iFirstStartDate,
							 	String iLastStartDate,
								String iModifiedExpDate)
	{					
		String strURL;
		String result;
		
		lastConnectionMessage	= "";
		lastConnectionState		= "";
		lastConnectionCode		= "";
		
		// Only the shortcut, the license ID and the license code are checked. userHome,
		// machineName and the three date strings must be non-null, because URLEncoder.encode
		// throws NullPointerException on null and that is not caught here.
		if ( (productShortcut == null) || (productShortcut.equals(""))){
		     lastConnectionMessage 	= "Product shortcut is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}
		
		if ( (licenseID == null) || (licenseID.equals("")) ){
		     lastConnectionMessage 	= "License ID is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}		
				
		if (( licenseCode == null) || (licenseCode.equals("")) ){
		     lastConnectionMessage 	= "License Code is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}
		
		/* Get the url of the License Server */
		strURL = User.getLicDB_url();
		   
		/* Check if Database Url is not filled before use */
		if ( strURL.equals("") ) {
			 lastConnectionMessage 	= "Invalid URL to License Server.";
			 lastConnectionCode 	= "-2";
			 return -2; 
		}


		// The page name is appended directly, so the base URL needs a trailing slash.
		if ( !strURL.endsWith("/") ){
			   strURL += "/";
		}

		try {
			// url encode the parameters
			strURL 	+= "updateLicenseDatesInfo.aspx?ps=" + URLEncoder.encode(productShortcut, "UTF-8"); 
			// Unlike getLicenseInfo, the license ID here is a required string and is always sent.
			strURL 	+= "&li=" + URLEncoder.encode(licenseID, "UTF-8");	
			strURL 	+= "&lc=" + URLEncoder.encode(licenseCode, "UTF-8");
			strURL 	+= "&uh=" + URLEncoder.encode(userHome, "UTF-8");
			strURL 	+= "&mn=" + URLEncoder.encode(machineName, "UTF-8");
			strURL 	+= "&fd=" + URLEncoder.encode(iFirstStartDate, "UTF-8");
			strURL 	+= "&ld=" + URLEncoder.encode(iLastStartDate, "UTF-8");
			strURL 	+= "&md=" + URLEncoder.encode(iModifiedExpDate, "UTF-8");
		} 
			catch (UnsupportedEncodingException e) {
			lastConnectionMessage 	= e.getMessage();
			lastConnectionCode 		= "-3";
			return -3;
		}

		result = webcall(strURL);
		// "" means webcall failed and already set the message. A leading "*" means a non-200
		// status. Both map to -4 here, and the code webcall set is overwritten.
		if (result.equals("") || result.startsWith("*")) {
			if (!result.equals("")) lastConnectionMessage 	= new String(result);	// else keep webcall's message
			lastConnectionCode 		= "-4";
			return -4;
		}


		// Success means only a 200 status with a non-empty body that does not start with "*". The
		// body is not inspected further and is passed back as the message.
		lastConnectionMessage 	= new String(result);
		lastConnectionCode 		= "0";
		return 0;
	
	}

	
	
	
	/**
	* Name : transferLicense()
	* Description : <p>Function here applications variables for authentication, and it 
	* will receive the response body from the server if the license was transfered to a new user or not.</p>
	* 
	* @param 		productShortcut
	* @param 		licenseCode  
	* @param 		userHome 
	* @param 		machineName
	* 
	* @return 		int - according to the following values:</p>
	*
	* <br>    		0 = Success if the server receivers a successful response.
	* <br>			-1 = If Product shortcut or License Code variable is empty.
	* <br>			-2 = If Url is not filled.
	* <br>			-3 = Unsupported Encoding when url encoding the strings. 
	* <br>			-4 = If server error occur concerning the server connection.
	**/
	public static int transferLicense( 
								String productShortcut,
							 	String licenseCode,
							 	String userHome,
							 	String machineName )  	
	{					

		String strURL;
		String result;
		
		lastConnectionMessage	= "";
		lastConnectionState		= "";
		lastConnectionCode		= "";
		
		// No license ID is sent for a transfer. userHome and machineName must be non-null, because
		// URLEncoder.encode throws NullPointerException on null.
		if ( (productShortcut == null) || (productShortcut.equals(""))){
		     lastConnectionMessage 	= "Product shortcut is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}
		
	
				
		if (( licenseCode == null) || (licenseCode.equals("")) ){
		     lastConnectionMessage 	= "License Code is empty.";
			 lastConnectionCode 	= "-1";
			 return -1;	
		}
		
		/* Get the url of the License Server */
		strURL = User.getLicDB_url();
		   
		/* Check if Database Url is not filled before use */
		if ( strURL.equals("") ) {
			 lastConnectionMessage 	= "Invalid URL to License Server.";
			 lastConnectionCode 	= "-2";
			 return -2; 
		}


		// The page name is appended directly, so the base URL needs a trailing slash.
		if ( !strURL.endsWith("/") ){
			   strURL += "/";
		}

		try {
			// url encode the parameters
			strURL 	+= "transferLicense.aspx?ps=" + URLEncoder.encode(productShortcut, "UTF-8"); 
			strURL 	+= "&lc=" + URLEncoder.encode(licenseCode, "UTF-8");
			strURL 	+= "&uh=" + URLEncoder.encode(userHome, "UTF-8");
			strURL 	+= "&mn=" + URLEncoder.encode(machineName, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			lastConnectionMessage 	= e.getMessage();
			lastConnectionCode 		= "-3";
			return -3;
		}

		result = webcall(strURL);
		// The same result mapping as in updateLicenseDatesInfo: "" or a leading "*" returns -4,
		// and any other body counts as success.
		if (result.equals("") || result.startsWith("*")) {
			if (!result.equals("")) lastConnectionMessage 	= new String(result);	// else keep webcall's message
			lastConnectionCode 		= "-4";
			return -4;
		}


		// The server's reply text is passed back unchanged as the message. Whether the transfer
		// actually happened has to be read from that text.
		lastConnectionMessage 	= new String(result);
		lastConnectionCode 		= "0";
		return 0;
	
	}
	
	
	/**
	* Name : webcall()
	* Description : <p>This function makes the network connection with the server, 
	* communicating the variables, and returning a String with the response. 
	* Case of an error it will return an appropriate text in the lastConnectionMessage variable. 
	* 
	* @param 	psUrl - The string containing the attributes, ready to be sent to the server
	* 
	* @return 	response - String that contains the response from server.
	*
	**/
	public static String webcall(String psUrl)
	{
		// Callers treat the result in three ways. "" means a failure already described in
		// lastConnectionMessage. Text starting with "*" means a non-200 status. Anything else is
		// the decoded body.
		HttpClient client = new HttpClient();
		GetMethod   method = new GetMethod(psUrl);
		byte[] 		responseBody = null;
		
		// Retry up to 3 times. The false flag stops a retry once the request has been fully sent,
		// so the server never sees the same GET twice from this handler.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

		try {
			// Execute the method.
			int statusCode = client.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + 
								   method.getStatusLine() );
				// The leading "*" is the marker the callers test for. A 200 body that itself
				// starts with "*" is treated the same way.
				return "*Method failed: " + method.getStatusLine();
			}
	 
			// Read the response body.
			responseBody = method.getResponseBody();


		} 
		catch (HttpException e) {			
			// The codes set here and in the other catch blocks are overwritten by the calling
			// methods. Only the message survives to the caller.
			lastConnectionMessage	= "Fatal protocol violation: " + e.getMessage();
			lastConnectionState 	= "";
            lastConnectionCode 		= "-1";
		} 
		catch (IOException e) {
			lastConnectionMessage	= "Fatal transport error: " + e.getMessage();
			lastConnectionState 	= "";
			lastConnectionCode 		= "-2";
		} 
		finally {
			// Release the connection.
			method.releaseConnection();
		}  

		// Deal with the response.
		// Use caution: ensure correct character encoding and is not binary data

		if (responseBody == null){
			// Reached after either exception above, with the message already set, so callers can
			// treat "" as a described failure.
			return "";
		}
		
		String returnstring ="";
		try {
			// The body is always decoded as UTF-8, whatever charset the server declares. If
			// decoding fails, "" is returned with the exception text as the message.
			returnstring = new String(responseBody, "UTF-8");
		} catch (Exception afe) {
		 	lastConnectionMessage	= (afe.getMessage());
			lastConnectionState 	= "";
            lastConnectionCode 		= "-2";
		}		

		return returnstring;		
	}
	
}
