package com.zalnebex.licensemanager;

import com.zalnebex.batchxslt.mainXSLTFrame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.iharder.Base64;

import org.apache.commons.net.daytime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Class User holds the user and license data as class wide fields with setters/getters
 * and reads/writes them from/to the encrypted license file.
 */
public class User extends JFrame implements Serializable
{

	/** <p>This string represents the lowest possible (allowed) machine date string value.
	 * <p>Used in {@link #readLicense()} */
	static String lowestPossibleMachineDate = "20090701";
	/** <p>This value is used, when no ExpireDate is found in {@link #getExpireDaysRemaining()}
	 * to assign a surrogate days number to return. */
	public static final long DOESNOTEXPIRE = 100000000;

	static String licenseFrameTitle = "User's License Administration";

	/** <p>This is the default name of the license file. Its first two characters
	 * must match the license shortcut (see {@link #readLicense()}). */
	static String licenseFileName = "license.dat";
	/** <p>The path where the license file is to be stored.
	 * <i>Set in {@link #setLicenseFileName(String, String)}, {@link #licenseFileWrite(byte[], String)}
	 * and {@link #licenseFileEncAndWrite(String, String)}</i> */
	static String licenseFilePath = "";
	/** <p>Alternative location of the license file: the home directory of the user. */
	static String licenseFilePath2nd 
		= System.getProperty("user.home") + File.separator;
	static byte[] licenseFileData = null;
	/** <p>This is the MD5 checksum of the license record written in front of the
	 * encrypted data of the license file. */
	static byte[] licenseFileChkSum = null;
	/** <p>This is the MD5 checksum of the license characteristics fields
	 * (computed in {@link #makeLicenseDataRecord()}). */
	static byte[] licenseCharacteristicsChkSum = null;
	/** <p>This is the encryption key. It is set in
	 * {@link #setEncryptionKey(byte[])} and returned by {@link #createK()}. */
	static byte[] encryptionKey = null;
	static int isValidLicense = -1;
	/** <p><i>atomDateStr</i> is the date and time string received from the selected timeserver.
	 * It is initialized to {@code "00000000"} and set in {@link #getAtomDate(String)}.
	 */
	static String atomDateStr = "00000000";
	/** <p><i>atomCalendar</i> is the calendar received from the successful timeserver.
	 */
	static Calendar atomCalendar = null;
	/** <p><i>timeServer</i> is the timeserver that was successfully used.
	 */
	static String timeServer = "";

	/** <p><i>isAtomDate</i> represents, whether the date obtained is a time server 
	 * date or the system date.
	 */
	static Boolean isAtomDate = false;

	/**	<p>Version of the license record.</p> */
	private static int recordVersion = 1;
	/**	<p>ID of the license.</p> */
	private static int licenseID = -1;
	/** <p>Initial database state.</p> */
	private static String initialDBState = "0";
	/** <p>Issuer of the license.</p> */
	private static String issuer = "";
	/** <p>Defines whether this license may be edited.</p> */
	private static int isEditable = 0;
	/** <p>Defines whether this application must connect to the database.</p> */
	private static int mustConnectDB = 1;

	/**	<p>Title of the user.</p> */
	private static String title = "";
	/**	<p>Name of the user.</p> */
	private static String name = "";
	/**	<p>Firstname of the user.</p> */
	private static String firstname = "";
	/**	<p>Companyname of the user.</p> */
	private static String companyname = "";
	/**	<p>Address of the user.</p> */
	private static String address = "";
	/**	<p>Address2 of the user.</p> */
	private static String address2 = "";
	/**	<p>Email of the user.</p> */
	private static String email = "";
	/**	<p>Phone of the user.</p> */
	private static String phone = "";
	/**	<p>Zip of the user.</p> */
	private static String zip = "";
	/**	<p>Town of the user.</p> */
	private static String town = "";
	/**	<p>Region of the user.</p> */
	private static String region = "";
	/**	<p>Country of the user.</p> */
	private static String country = "";

	/** <p>The 2 letter shortcut of the product. */
	private static String licenseShortcut = "";
	/** <p>The product version, for which this license is valid. */
	private static String validForProductVersion = "";
	/** <p>The license type number. */
	private static String licenseType = "";
	/** <p>The licensed number of users. */
	private static String numUsers = "";
	/** <p>The enabled features. */
	private static String enabledFeatures = "";
	/** <p>The expiration date (yyyymmdd). */
	private static String expireDate = "";
	/** <p>The expiration date moved by {@link #setLastStartDate(Calendar, Boolean)},
	 * when the clock was turned back. If set, it is used instead of {@link #expireDate}. */
	private static String modifiedExpireDate = "";
	/** <p>The date of the first start (yyyymmdd). */
	private static String firstStartDate = "";
	/** <p>The date of the last start (yyyymmdd). */
	private static String lastStartDate = "";
	/** <p>The Base64 encoded license code. */
	private static String licenseCode = "";
	/** <p>The registration code. */
	private static String registrationCode = "";
	/** <p>The activation code computed from the license code
	 * (see {@link #computeActivationCode(byte[])}). */
	private static String activationCode = "";
	/** <p>The home directory of the user. */
	private static String userHomeDir = "";
	/** <p>The machine name. */
	private static String machineName = "";
	/** <p>The server name of the license database. */
	private static String licDB_serverName = "localhost";
	/** <p>The database name of the license database. */
	private static String licDB_databaseName = "";
	/** <p>The table name of the license database.</p> */
	private static String licDB_tableName = "";
	/** <p>The user name to connect to the database server. */
	private static String licDB_user = "";
	/** <p>The password to connect to the database server. */
	private static String licDB_password = "";
	/** <p>The port to connect to the database server. */
	private static String licDB_port = "3306";
	/** <p>The full connection string to be used for connecting. */
	private static String licDB_url = "";

	/**
	 * All fields are static, so every User instance shares one set of license data. This
	 * assignment also affects the next setLastStartDate(Calendar, Boolean) call that is given a
	 * calendar.
	 */
	public void setIsAtomDate(Boolean isAtomDate) {
		this.isAtomDate = isAtomDate;
	}
	/** sets the field {@link #licDB_url} to the specified value.</p> */
	public static void setLicDB_url(String value) {
		licDB_url = new String(value);
	}
	/** gets the value of the field {@link #licDB_url}.</p> */
	public static String getLicDB_url() {
		return licDB_url;
	}
	/** sets the field {@link #licDB_serverName} to the specified <i>serverName</i> value.</p> */
	public void setLicDB_serverName(String value) {
		licDB_serverName = new String(value);
	}
	/** gets the value of the field {@link #licDB_serverName}.</p> */
	public String getLicDB_serverName() {
		return licDB_serverName;
	}
	/** sets the field {@link #licDB_databaseName} to the specified <I>databasename<I/> value.</p> */
	public void setLicDB_databaseName(String value) {
		licDB_databaseName = new String(value);
	}
	/** gets the value of the field {@link #licDB_databaseName}.</p> */
	public String getLicDB_databaseName() {
		return licDB_databaseName;
	}
	/** sets the field {@link #licDB_tableName} to the specified <I>tablename<I/> value.</p> */
	public void setLicDB_tableName(String value) {
		licDB_tableName = new String(value);
	}
	/** gets the value of the field {@link #licDB_tableName}.</p> */
	public String getLicDB_tableName() {
		return licDB_tableName;
	}
	/** sets the field {@link #licDB_user} to the specified <i>username</i> value.</p> */
	public void setLicDB_user(String value) {
		licDB_user = new String(value);
	}
	/** gets the value of the field {@link #licDB_user}.</p> */
	public String getLicDB_user() {
		return licDB_user;
	}
	/** sets the field {@link #licDB_password} to the specified <i>password</i> value.</p> */
	public void setLicDB_password(String value) {
		licDB_password = new String(value);
	}
	/** gets the value of the field {@link #licDB_password}.</p> */
	public String getLicDB_password() {
		return licDB_password;
	}
	/** sets the field {@link #licDB_port} to the specified <i>port</i> value.</p> */
	public void setLicDB_port(String value) {
		licDB_port = new String(value);
	}
	/** gets the value of the field {@link #licDB_port}.</p> */
	public String getLicDB_port() {
		return licDB_port;
	}
	/** sets the field {@link #licenseID} to the specified value.</p> */
	public void setLicenseID(String value) {
		// Non-numeric or empty input throws NumberFormatException; setGeneralData maps an empty ID
		// to 0 instead.
		licenseID = new Integer(value);
	}
	/** gets the value of the field {@link #licenseID}.</p> */
	public int getLicenseID() {
		return licenseID;
	}
	/** sets the field {@link #initialDBState} to the specified <i>initialDBState<i/> value.</p> */
	public void setInitialDBState(String initialDBState) {
		this.initialDBState = initialDBState;
	}
	/** gets the value of the field {@link #initialDBState}.</p> */
	public String getInitialDBState() {
		return initialDBState;
	}
	/** sets the field {@link #issuer} to the specified <I>issuer</I> value.</p> */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	/** gets the value of the field {@link #issuer}.</p> */
	public String getIssuer() {
		return issuer;
	}
	/** gets the value of the field {@link #isEditable}.</p> */
	public int getIsEditable() {
		return isEditable;
	}
	/** sets the field {@link #isEditable} to the specified isEditable value.</p> */
	public void setIsEditable(String value) {
		// Non-numeric input throws NumberFormatException.
		isEditable = new Integer(value);
	}
	/** gets the value of the field {@link #mustConnectDB}.</p> */
	public int getMustConnectDB() {
		return mustConnectDB;
	}
	/** sets the field {@link #mustConnectDB} to the specified mustConnectDB value.</p> */
	public void setMustConnectDB(String value) {
		// Non-numeric input throws NumberFormatException.
		mustConnectDB = new Integer(value);
	}
	/** sets the field {@link #title} to the specified <I>value<I/>.</p> */
	@Override
	public void setTitle(String value) {
		// Overrides JFrame.setTitle without calling it, so the frame's title bar does not change.
		// A null value leaves the stored title as it is.
		if (value != null) {
			title = new String(value);
		}
	}
	/** gets the content of the field {@link #title}.</p> */
	@Override
	public String getTitle() {
		return title;
	}
	/** sets the field {@link #name} to the specified <I>value<I/>.</p> */
	@Override
	public void setName(String value) {
		// Overrides Component.setName in the same way: only the user's name is stored, and null is
		// ignored.
		if (value != null) {
			name = new String(value);
		}
	}
	/** gets the content of the field {@link #name}.</p> */
	@Override
	public String getName() {
		return name;
	}
	/** sets the field {@link #firstname} to the specified <I>value<I/>.</p> */
	public void setFirstname(String value) {
		if (value != null) {
			firstname = new String(value);
		}
	}
	/** gets the content of the field {@link #firstname}.</p> */
	public String getFirstname() {
		return firstname;
	}
	/** sets the field {@link #companyname} to the specified <I>value<I/>.</p> */
	public void setCompanyname(String value) {
		if (value != null) {
			companyname = new String(value);
		}
	}
	/** gets the content of the field {@link #companyname}.</p> */
	public String getCompanyname() {
		return companyname;
	}
	/** sets the field {@link #address} to the specified <I>value<I/>.</p> */
	public void setAddress(String value) {
		if (value != null) {
			address = new String(value);
		}
	}
	/** gets the content of the field {@link #address}.</p> */
	public String getAddress() {
		return address;
	}
	/** sets the field {@link #address2} to the specified <I>value<I/>.</p> */
	public void setAddress2(String value) {
		if (value != null) {
			address2 = new String(value);
		}
	}
	/** gets the content of the field {@link #address2}.</p> */
	public String getAddress2() {
		return address2;
	}
	/** sets the field {@link #email} to the specified <I>value<I/>.</p> */
	public void setEmail(String value) {
		if (value != null) {
			email = new String(value);
		}
	}
	/** gets the content of the field {@link #email}.</p> */
	public String getEmail() {
		return email;
	}
	/** sets the field {@link #phone} to the specified <I>value<I/>.</p> */
	public void setPhone(String value) {
		if (value != null) {
			phone = new String(value);
		}
	}
	/** gets the content of the field {@link #phone}.</p> */
	public String getPhone() {
		return phone;
	}
	/** sets the field {@link #zip} to the specified <I>value<I/>.</p> */
	public void setZip(String value) {
		if (value != null) {
			zip = new String(value);
		}
	}
	/** gets the content of the field {@link #zip}.</p> */
	public String getZip() {
		return zip;
	}
	/** sets the field {@link #town} to the specified <I>value<I/>.</p> */
	public void setTown(String value) {
		if (value != null) {
			town = new String(value);
		}
	}
	/** gets the content of the field {@link #town}.</p> */
	public String getTown() {
		return town;
	}
	/** sets the field {@link #region} to the specified <I>value<I/>.</p> */
	public void setRegion(String value) {
		if (value != null) {
			region = new String(value);
		}
	}
	/** gets the content of the field {@link #region}.</p> */
	public String getRegion() {
		return region;
	}
	/** sets the field {@link #country} to the specified <I>value<I/>.</p> */
	public void setCountry(String value) {
		if (value != null) {
			country = new String(value);
		}
	}
	/** gets the content of the field {@link #country}.</p> */
	public String getCountry() {
		return country;
	}
	/** sets the field {@link #licenseShortcut} to the specified <I>value<I/>.</p> */
	public void setLicenseShortcut(String value) {
		if (value != null) {
			licenseShortcut = new String(value);
		}
	}
	/** gets the content of the field {@link #licenseShortcut}.</p> */
	public String getLicenseShortcut() {
		return licenseShortcut;
	}
	/** sets the field {@link #validForProductVersion} to the specified <I>value<I/>.</p> */
	public void setValidForProductVersion(String value) {
		if (value != null) {
			validForProductVersion = new String(value);
		}
	}
	/** gets the content of the field {@link #validForProductVersion}.</p> */
	public String getValidForProductVersion() {
		return validForProductVersion;
	}
	/** sets the field {@link #licenseType} to the specified <I>value<I/>.</p> */
	public void setLicenseType(String value) {
		if (value != null) {
			licenseType = new String(value);
		}
	}
	/** gets the content of the field {@link #licenseType}.</p> */
	public String getLicenseType() {
		return licenseType;
	}
	/** sets the field {@link #numUsers} to the specified <I>value<I/>.</p> */
	public void setNumUsers(String value) {
		if (value != null) {
			numUsers = new String(value);
		}
	}
	/** gets the content of the field {@link #numUsers}.</p> */
	public String getNumUsers() {
		return numUsers;
	}
	/** sets the field {@link #enabledFeatures} to the specified <I>value<I/>.</p> */
	public void setEnabledFeatures(String value) {
		if (value != null) {
			enabledFeatures = new String(value);
		}
	}
	/** gets the content of the field {@link #enabledFeatures}.</p> */
	public String getEnabledFeatures() {
		return enabledFeatures;
	}
	/** sets the field {@link #expireDate} to the specified <I>value<I/>.</p> */
	public void setExpireDate(String value) {
		if (value != null) {
			expireDate = new String(value);
		}
	}
	/** <p>sets the field {@link #expireDate} by adding <i>daysToAdd</i> days to either
	 * the specified <i>calendar</i> (if != null) or to the current date (time server
	 * date or, if not available, system date).</p> */
	public String setExpireDate(Calendar calendar, long daysToAdd, Boolean writeFile) {
		// daysToAdd is a long, so the product is computed in long arithmetic. 30 days give
		// 2,592,000,000 ms, which is above the int range.
		long offsetMillis = daysToAdd * 86400*1000;
		Calendar calendar2 = null;
		if (calendar != null) {
			calendar2 = (Calendar) calendar.clone();
		}
		else {
			// With no calendar argument, the time server is asked first, then the system clock.
			try {
				calendar2 = getAtomDate(mainXSLTFrame.preferredAtomTimeServer);
			} catch (Exception e) {
				calendar2 = null;
			}
			if (calendar2 == null) {
				Calendar calendar3 = Calendar.getInstance();
				calendar2 = calendar3;
			}
		}
		long millisCalculated = (long) calendar2.getTimeInMillis() + offsetMillis;

		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(millisCalculated);
		this.expireDate = getDateString(calendar1);
		// Writing is optional, so callers can set several fields and write the file once.
		if (writeFile) {
			writeLicenseFile();
		}
		return this.expireDate;
	}
	/** gets the content of the field {@link #expireDate}.</p> */
	public String getExpireDate() {
		return expireDate;
	}
	/** sets the field {@link #licenseCode} to the specified <I>value<I/>.</p> */
	public void setLicenseCode(String value) {
		if (value != null) {
			licenseCode = new String(value);
		}
	}
	/** gets the content of the field {@link #licenseCode}.</p> */
	public String getLicenseCode() {
		return licenseCode;
	}
	/** sets the field {@link #registrationCode} to the specified <I>value<I/>.</p> */
	public void setRegistrationCode(String value) {
		if (value != null) {
			registrationCode = new String(value);
		}
	}
	/** gets the content of the field {@link #registrationCode}.</p> */
	public String getRegistrationCode() {
		return registrationCode;
	}
	/** gets the content of the field {@link #userHomeDir}.</p> */
	public String getUserHomeDir() {
		return userHomeDir;
	}
	/** sets the field {@link #userHomeDir} to the specified value.</p> */
	public void setUserHomeDir(String value, Boolean rewriteLicenseFile) {
		// Null falls back to the current user's home directory instead of being ignored as in the
		// other setters.
		if (value != null) {
			userHomeDir = new String(value);
		}
		else { // = null
			userHomeDir = System.getProperty("user.home");
		}
		if (rewriteLicenseFile) {
			writeLicenseFile();
		}
	}
	/** gets the content of the field {@link #machineName}.</p> */
	public String getMachineName() {
		return machineName;
	}
	/** sets the field {@link #machineName} to the specified value.</p> */
	public void setMachineName(String value, Boolean rewriteLicenseFile) {
		if (value != null) {
			machineName = new String(value);
		}
		if (rewriteLicenseFile) {
			writeLicenseFile();
		}
	}
	/** sets the field {@link #activationCode} to the specified value.</p> */
	public void setActivationCode(String value) {
		if (value != null) {
			activationCode = new String(value);
		}
	}
	/** gets the content of the field {@link #activationCode}.</p> */
	public String getActivationCode() {
		return activationCode;
	}
	/** sets the field {@link #firstStartDate} to the specified value. String is assumed to be in format yyyymmdd.</p> */
	public String setFirstStartDate(String value) {
		// Only 8-character values are accepted; anything else leaves the field unchanged and
		// returns "". The content is not checked for digits.
		if (value != null && value.length() == 8) {
			firstStartDate = value;
		}
		else {
			return "";
		}

		return firstStartDate;
	}
	/** sets the field {@link #firstStartDate} to the date of the specified calendar.</p> */
	public String setFirstStartDate(Calendar calendar, Boolean rewriteLicenseFile) {
		firstStartDate = getDateString(calendar);
		if (rewriteLicenseFile) {
			writeLicenseFile();
		}
		return firstStartDate;
	}
	/** gets the content of the field {@link #firstStartDate}.</p> */
	public String getFirstStartDate() {
		return firstStartDate;
	}
	/** gets the content of the field {@link #lastStartDate}.</p> */
	public String getLastStartDate() {
		return lastStartDate;
	}
	/** sets the field {@link #lastStartDate} to the specified value. String is assumed to be in format yyyymmdd.</p> */
	public String setLastStartDate(String value) {
		if (value != null && value.length() == 8) {
			lastStartDate = value;
		}
		else {
			return "";
		}
		return lastStartDate;
	}
	/** sets the field {@link #lastStartDate} to today (time server date or, if not
	 * available, system date) in yyyymmdd format. The <i>calendar</i> parameter is ignored.</p> */
	public String setLastStartDateToday(Calendar calendar, Boolean rewriteLicenseFile) {
		// getDateString(null) asks the time server first, then the system clock.
		lastStartDate = getDateString((Calendar) null);
		if (rewriteLicenseFile) {
			writeLicenseFile();
		}
		return lastStartDate;
	}
	/** sets the field {@link #modifiedExpireDate} to the specified value. String is assumed to be in format yyyymmdd.</p> */
	public void setModifiedExpireDate(String value) {
		if (value != null) {
			modifiedExpireDate = new String(value);
		}
	}
	/** gets the content of the field {@link #modifiedExpireDate}.</p> */
	public String getModifiedExpireDate() {
		return modifiedExpireDate;
	}

	/** <p>Returns the User's companyname if a companyname other than "private" was entered.
	 * Otherwise firstname and name (separated by a space), or the name alone, 
	 * or an empty string is returned.</p> */
	public String getCompanyOrName() {
		// "private" matches in any letter case. With a firstname but an empty name, the result
		// ends in a space.
		if (companyname.equals("") || companyname.toLowerCase().equals("private")) {
			if (!firstname.equals("")) {
				return firstname + " " + name;
			} else if (!name.equals("")) {
				return name;
			} else {
				return "";
			}
		} else {
			return companyname;
		}
	}

	/** <p>Sets the <i>lastStartDate</i> to the specified or the current date.
	 * If the date is before the stored last start date (the clock was turned back),
	 * the remaining days are kept by setting {@link #modifiedExpireDate}.
	 * The first start date is set if it is still empty.</p>
	 * @return the new last start date. */
	public String setLastStartDate(Calendar calendar, Boolean writeLicenseFile) {
		Boolean setAKeyDate = false;
		Calendar calendar1 = null;
		if (calendar == null) {
			try {
				calendar1 = getAtomDate(mainXSLTFrame.preferredAtomTimeServer);
			} catch (Exception e) {
				calendar1 = null;
			}
			if (calendar1 == null) {
				calendar1 = Calendar.getInstance();
				isAtomDate = false;
			}
			else {
				isAtomDate = true;
			}
		} else { // calendar != null
			calendar1 = (Calendar) calendar.clone();
		}
		// Only the first call ever sets firstStartDate. It is written to the file together with
		// the other dates below, not here.
		if (firstStartDate.equals("")) {
			this.setFirstStartDate(calendar1, false);
			setAKeyDate = true;
		}
		String newlastStartDate_yyyyMMdd = getDateString(calendar1);

		// BEGIN: Reset any clock-turned-back manipulations -----------------------------------------------------------------------------------
		if (isAtomDate) {
			if (!this.modifiedExpireDate.equals("")) {
				this.modifiedExpireDate = "";
				setAKeyDate = true;
			}
			// Set the lastStartDate to normal state.
			if (!this.lastStartDate.equals(newlastStartDate_yyyyMMdd)) {
				this.lastStartDate = newlastStartDate_yyyyMMdd;
				setAKeyDate = true;
			}
		} // if (isAtomDate) {
		// END: (Re-)set all manipulations done ----------------------------------------------------------------------------------

		String lk_lastStartDate = this.lastStartDate;
		// With no stored last start, the new date is compared with itself, so a first start is
		// never treated as a clock set back.
		if (lk_lastStartDate.equals("")) {
			lk_lastStartDate = newlastStartDate_yyyyMMdd;
			setAKeyDate = true;
		}
		// Dates in yyyymmdd order compare correctly as integers, because the year outranks the
		// month and the month outranks the day. A new date smaller than the stored last start
		// means the clock was set back.
		if (new Integer(newlastStartDate_yyyyMMdd).intValue() < new Integer(lk_lastStartDate).intValue()) { // Turned the clock back.
			Calendar calendar_lk_last = Calendar.getInstance();
			// Both dates must be 8-digit yyyymmdd strings here; substring and the Integer parsing
			// throw otherwise.
			calendar_lk_last. set(new Integer(lk_lastStartDate.substring(0, 4)).intValue(),
					new Integer(lk_lastStartDate.substring(4, 6)).intValue()-1,
					new Integer(lk_lastStartDate.substring(6)).intValue()
					);

			Calendar calendar_expDate = Calendar.getInstance();
			String expDateStr = this.expireDate;
			if (!this.modifiedExpireDate.equals("")) {
				expDateStr = this.modifiedExpireDate;
			}
			calendar_expDate. set(new Integer(expDateStr.substring(0, 4)).intValue(),
					new Integer(expDateStr.substring(4, 6)).intValue()-1,
					new Integer(expDateStr.substring(6)).intValue()
					);

			long lk_lingmillis 
			= (long) calendar_lk_last.getTimeInMillis();

			long lk_exp_millis 
			= (long) calendar_expDate.getTimeInMillis();

			long dayLenInMillis = 86400*1000;
			// Remaining days are kept across a clock that was set back. With the last start on day
			// 10 and expiry on day 31 of the same month, 21 days remain. If the clock now says day
			// 5, modifiedExpireDate becomes day 26, so setting the clock back gains nothing. Both
			// calendars keep the current time of day from getInstance, so it cancels out in the
			// difference.
			long lk_diffDays = (lk_exp_millis - lk_lingmillis) / (long) dayLenInMillis;

			// The date is fetched again here. When a calendar argument was given, the caller's
			// date is replaced by the current one from this point on.
			try {
				calendar1 = getAtomDate(mainXSLTFrame.preferredAtomTimeServer);
			} catch (Exception e) {
				calendar1 = null;
			}
			if (calendar1 == null) {
				Calendar calendar2 = Calendar.getInstance();
				calendar1 = calendar2;
			}
			newlastStartDate_yyyyMMdd = getDateString(calendar1);
			calendar1.add(Calendar.DATE, (int)lk_diffDays);
			String lk_newExpDate_yyyyMMdd = getDateString(calendar1);
			if (!lk_newExpDate_yyyyMMdd.equals(this.modifiedExpireDate)) {
				this.modifiedExpireDate = lk_newExpDate_yyyyMMdd;
				setAKeyDate = true;
			}
		}

		// Set the lastStartDate to normal state.
		if (!this.lastStartDate.equals(newlastStartDate_yyyyMMdd)) {
			this.lastStartDate = newlastStartDate_yyyyMMdd;
			setAKeyDate = true;
		}

		// Write Licensefile
		if (setAKeyDate && writeLicenseFile) {
			writeLicenseFile();
		}

		return this.lastStartDate;
	}

	/** <p>Returns a date string composed of the year, month (+1) and day as yyyymmdd
	 * string. If <i>calendar</i> is null, the time server date or, if not available,
	 * the system date is used.</p> */
	public String getDateString(Calendar calendar) {
		// With a null calendar this asks the time servers over the network, so every
		// getDateString(null) can wait for up to seven connection attempts.
		Calendar calendar1 = null;
		if (calendar == null) {
			try {
				calendar1 = getAtomDate(mainXSLTFrame.preferredAtomTimeServer);
			} catch (Exception e) {
				calendar1 = null;
			}
			if (calendar1 == null) {
				Calendar calendar2 = Calendar.getInstance();
				calendar1 = calendar2;
			}
		} else {
			calendar1 = (Calendar) calendar.clone();
		}
		String year = calendar1.get(Calendar.YEAR) + "";
		// Calendar months start at 0, so 1 is added. Month index 2 becomes "03", and day 5 becomes
		// "05".
		String month = (calendar1.get(Calendar.MONTH) + 1) + "";
		if (month.length() < 2) {month = "0" + month;}
		String day = (calendar1.get(Calendar.DAY_OF_MONTH)) + "";
		if (day.length() < 2) {day = "0" + day;}

		return year + month + day;
	}

	/** Gets the current date from an internet time server (daytime protocol). <br>
	 * The preferred server <i>timeServerStr</i> is tried first (unless empty), then a
	 * fixed list of servers. A server is skipped, if it can not be reached, reports
	 * "99999" or a year before 2006. <br>
	 * The received time is stored in {@link #atomCalendar}, the server in {@link #timeServer}.
	 * @param timeServerStr the preferred time server. If it contains a "*", no server is asked.
	 * @return the calendar received or null if no server could deliver a date. */
	public static Calendar getAtomDate(String timeServerStr) {
		// A "*" in the preferred server switches off all time server lookups, and every caller in
		// this class then falls back to the system clock. A null argument throws at this line; the
		// callers in this class catch that and use the system clock as well.
		if (timeServerStr.indexOf("*") >= 0) { 
			return null;
		}
		int serverIndex = -1; // Set to -1, in order to check the selected preferred atom time server.
		String timeServerList[] = new String[] {"time-C.timefreq.bldrdoc.gov",
				"nist1.datum.com",
				"nist1.nyc.certifiedtime.com",
				"time-nw.nist.gov",
				"utcnist.colorado.edu",
				"nist1.aol-ca.truetime.com",
		};
		// Index -1 is the preferred server and 0..5 the fixed list. The default case (index 6)
		// means every server failed, and -2 ends the loop. Each failure costs one network attempt,
		// so one call makes up to seven attempts.
		while (serverIndex >= -1) { // Set to -1, so the preferred atom clock is preferred.
			if (serverIndex == -1) {
				if (timeServerStr.equals("") || 
						timeServerStr.indexOf("*") >= 0) { // Check if the preferred atom clock is ok and set. If not proceed with next server.
					serverIndex ++; 
					continue;
				}
				timeServer = timeServerStr;
			} // if (i == -1) {...}
			switch (serverIndex) {
			case -1: // use the preferred atom clock provided by the caller of this function.
				break;
			case 0:
				timeServer = timeServerList[0]; break;
			case 1:
				timeServer = timeServerList[1]; break;
			case 2:
				timeServer = timeServerList[2]; break;
			case 3:
				timeServer = timeServerList[3]; break;
			case 4:
				timeServer = timeServerList[4]; break;
			case 5:
				timeServer = timeServerList[5]; break;
			default:
				// all servers failed.
				serverIndex = -2; // Stop the loop here.
			}
			if (serverIndex < -1) { 
				continue;
			}
			try {
				atomDateStr = daytime.daytimeTCP(timeServer);
				String [] atomDateStr_spl = atomDateStr.split(" ");
				// A first token of "99999" is treated as a failed answer, and the next server is
				// tried.
				if (atomDateStr_spl[0].equals("99999")) {
					serverIndex += 1; // Try next one and check if another atom clock server is reachable and ok.
					continue;
				}
				atomCalendar = Calendar.getInstance();
				// Token 1 is read as yy-mm-dd and token 2 as hh:mm:ss. The two-digit year gets
				// "20" in front, and the month is reduced by 1 for Calendar.
				atomCalendar.set(new Integer("20" + atomDateStr_spl[1].substring(0, 2)).intValue(),
						new Integer(atomDateStr_spl[1].substring(3, 5)).intValue()-1,
						new Integer(atomDateStr_spl[1].substring(6)).intValue(),
						new Integer(atomDateStr_spl[2].substring(0, 2)).intValue(),
						new Integer(atomDateStr_spl[2].substring(3, 5)).intValue(),
						new Integer(atomDateStr_spl[2].substring(6)).intValue()
						);
				// The calendar is in the default time zone, so set() read the server's fields as
				// local time. Adding the zone and DST offsets shifts them by the local offset, for
				// example +3600 seconds in a zone one hour ahead with no DST.
				atomCalendar.add(Calendar.SECOND, atomCalendar.get(Calendar.ZONE_OFFSET)/1000);
				atomCalendar.add(Calendar.SECOND, atomCalendar.get(Calendar.DST_OFFSET)/1000);
				// Answers with a year before 2006 are rejected, and the next server is tried.
				if (atomCalendar.get(Calendar.YEAR) < 2006) {
					serverIndex += 1; // Try next one and check if another atom clock server is reachable and ok.
					continue;
				}
			} catch (Exception e) {
				atomCalendar = null;
				atomDateStr = "00000000";
				timeServer = "";
				serverIndex += 1; // Try next one and check if another atom clock server is reachable and ok.
				continue;
			}
			break;
		} // while (i >= -1) {
		// Reaching this with -2 means all servers failed. The statics are reset, so
		// getAtomDateStr, getAtomDateTimeStr and getTimeServer report no result.
		if (serverIndex < -1) {
			atomCalendar = null;
			atomDateStr = "00000000";
			timeServer = "";
		}

		// The "00000000" marker is set only by the failure paths above. A successful answer leaves
		// the raw server reply in atomDateStr.
		if (atomDateStr.equals("00000000")) { // Connection to atom time servers failed.
			return null;
		}
		return atomCalendar;
	}

	public static String getAtomDateStr() {
		return atomDateStr;
	}

	public static String getAtomDateTimeStr() {
		if (atomCalendar == null) {
			return "";
		}
		// The result has the form yyyy/MM/dd HH:mm:ss, or is "" if no server answered in the last
		// getAtomDate call.
		String yearUTC = atomCalendar.get(Calendar.YEAR) + "" ;
		String monthUTC = (atomCalendar.get(Calendar.MONTH) + 1) + "" ;
		String dayUTC = (atomCalendar.get(Calendar.DAY_OF_MONTH) + "") ; 
		String hourUTC = (atomCalendar.get(Calendar.HOUR_OF_DAY) + "") ; 
		String minuteUTC = (atomCalendar.get(Calendar.MINUTE) + "") ; 
		String secondsUTC = (atomCalendar.get(Calendar.SECOND) + "") ;

		String dateStr = yearUTC  + "/";
		if (monthUTC.length() < 2) { dateStr += "0";} dateStr += monthUTC  + "/";
		if (dayUTC.length   () < 2) { dateStr += "0";} dateStr += dayUTC;

		String timeStr = "";
		if (hourUTC.length  () < 2) { timeStr += "0";} timeStr += hourUTC  + ":";
		if (minuteUTC.length() < 2) { timeStr += "0";} timeStr += minuteUTC  + ":";
		if (secondsUTC.length () < 2) { timeStr += "0";} timeStr += secondsUTC;
		return dateStr + " " + timeStr;
	}

	public static String getTimeServer() {
		return timeServer;
	}

	/** <p>Calculates the days difference from {@link #lastStartDate} until {@link #expireDate} or {@link #modifiedExpireDate}
	 * (if set). A negative value may be returned.<br>
	 * If the {@link #expireDate} is empty or "00000000", {@link #DOESNOTEXPIRE} is returned.</p> */
	public long getExpireDaysRemaining() {
		// Both "" and "00000000" mean no expiry.
		if (expireDate.equals("")) {
			return DOESNOTEXPIRE; // Does not expire
		}
		if (expireDate.equals("00000000")) {
			return DOESNOTEXPIRE; // Does not expire

		}

		// An empty last start date is set to today and the license file is rewritten, so this
		// getter can reach the network and the disk.
		if (lastStartDate.equals("")) {
			setLastStartDateToday(null, true);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(new Integer(lastStartDate.substring(0, 4)).intValue(),
				new Integer(lastStartDate.substring(4, 6)).intValue()-1,
				new Integer(lastStartDate.substring(6)).intValue()
				);
		long lastStartms = (long) calendar.getTimeInMillis();

		Calendar calendar2 = Calendar.getInstance();
		String expDate = expireDate;
		if (!modifiedExpireDate.equals("")) {
			expDate = modifiedExpireDate;

		}
		calendar2.set(new Integer(expDate.substring(0, 4)).intValue(),
				new Integer(expDate.substring(4, 6)).intValue()-1,
				new Integer(expDate.substring(6)).intValue()
				);
		long expDatems = (long) calendar2.getTimeInMillis();

		long dayLenInMillis = 86400*1000;
		// Counts from the last start date, not from today; a negative result means expired.
		// modifiedExpireDate takes precedence over expireDate.
		long remainDays = (expDatems - lastStartms) / (long) dayLenInMillis;

		return remainDays;
	}

	public int setGeneralData
	(String paymentID
			,String initialDBState
			,String isEditable
			,String issuer
			,String mustConnectDB
	) {
		// An empty payment ID becomes license ID 0. A non-numeric one throws
		// NumberFormatException, as do non-numeric isEditable and mustConnectDB values. Null
		// leaves a field unchanged, and the return value is always 0.
		if (paymentID != null) {
			if (paymentID.equals("")) {
				this.licenseID = 0;
			} else {
				this.licenseID = new Integer(paymentID);

			}
		}
		if (initialDBState != null) {
			this.initialDBState = new String (initialDBState);
		}
		if (isEditable != null) {
			this.isEditable = new Integer (isEditable);
		}
		if (issuer != null) {
			this.issuer = new String (issuer);
		}
		if (mustConnectDB != null) {
			this.mustConnectDB = new Integer (mustConnectDB);
		}

		return 0;
	}

	/** <p>sets the fields of the class User. <br>
	 * Note: The use of ".. = new String(newTitle));" is to prevent pointing to the
	 * caller's variable.</p> */
	public int setUserData
	(String newTitle
			,String newName
			,String newFirstname
			,String newCompanyname
			,String newAddress
			,String newAddress2
			,String newEmail
			,String newPhone
			,String newZip
			,String newTown
			,String newRegion
			,String newCountry) {
		if (newTitle != null) {this.title = new String (newTitle);}
		if (newName != null) {this.name = new String (newName);}
		if (newFirstname != null) {this.firstname = new String (newFirstname);}
		if (newCompanyname != null) {this.companyname = new String (newCompanyname);}
		if (newAddress != null) {this.address = new String (newAddress);}
		if (newAddress2 != null) {this.address2 = new String (newAddress2);}
		if (newEmail != null) {this.email = new String (newEmail);}
		if (newPhone != null) {this.phone = new String (newPhone);}
		if (newZip != null) {this.zip = new String (newZip);}
		if (newTown != null) {this.town = new String (newTown);}
		if (newRegion != null) {this.region = new String (newRegion);}
		if (newCountry != null) {this.country = new String (newCountry);}

		return 0;
	}

	/** <p>sets the license fields of the class User and resets {@link #modifiedExpireDate}. <br>
	 * Note: The use of ".. = new String(newValidVersion));" is to prevent pointing to the
	 * caller's variable.</p> */
	public static int setLicenseData(String newShortcut
			,String newValidVersion
			,String newType
			,String newUsers
			,String newFeatures
			,String newExpire
			,String newFirstStart
			,String newLastStart
			,String newLicenseCode
			,String newRegistrationCode
			,String newActivationCode, String newUserHomeDir, String newMachineName
	) {
		if (newShortcut != null) {User.licenseShortcut = new String (newShortcut);}
		if (newValidVersion != null) {validForProductVersion = new String (newValidVersion);}
		if (newType != null) {licenseType = new String (newType);}
		if (newUsers != null) {numUsers = new String (newUsers);}
		if (newFeatures != null) {enabledFeatures = new String (newFeatures);}
		if (newExpire != null) {expireDate = new String (newExpire);}
		// modifiedExpireDate is cleared even when newExpire is null, so setting license data
		// always drops a moved expiry.
		modifiedExpireDate = "";
		if (newFirstStart != null) {firstStartDate = new String (newFirstStart);}
		if (newLastStart != null) {lastStartDate = new String (newLastStart);}
		if (newLicenseCode != null) {licenseCode = new String (newLicenseCode);}
		if (newRegistrationCode != null) {registrationCode = new String (newRegistrationCode);}
		if (newActivationCode != null) {activationCode = new String (newActivationCode);}
		if (newUserHomeDir != null) {userHomeDir = new String (newUserHomeDir);}
		if (newMachineName != null) {machineName = new String (newMachineName);}

		return 0;
	}

	public static void setLicenseFrameTitle(String title) {
		licenseFrameTitle = title;
	}

	/** <p>Clears all fields of the class User and sets the values to none.</p>
	 * @see #clearLicenseData(int) */
	public static int clearLicenseData() {
		return clearLicenseData(0);
	}

	/** <p>Clears parts of the fields of the class User depending on <i>mode</i>.</p>
	 * <p>The used modes are:
	 * <ul><li>0 (default) = clear <u>all</u> fields.</li>
	 * <li>1 = clear only the license related data:
	 * <ul><li>licenseShortcut</li>
	 * <li>validForProductVersion</li>
	 * <li>licenseType</li>
	 * <li>numUsers</li>
	 * <li>enabledFeatures</li>
	 * <li>expireDate</li></ul></li>
	 * <li>2 = clear all fields <b>EXCEPT</b> licenseShortcut, validForProductVersion,
	 * numUsers and enabledFeatures; licenseType is set to "1".</li></ul></p>*/
	public static int clearLicenseData(int mode) {
		// Any mode other than 1 and 2 clears everything, like mode 0. Mode 1 leaves
		// modifiedExpireDate, firstStartDate and lastStartDate alone, so a moved expiry survives
		// it.
		switch (mode) {
		case 1: // Clear only license related data.
			licenseShortcut = "";
			validForProductVersion = "";
			licenseType = "";
			numUsers = "";
			enabledFeatures = "";
			expireDate = "";
			break;
		case 2:
			licenseID = -1;
			initialDBState = "0";
			issuer = "";
			isEditable = 0;
			mustConnectDB = 1;
			title = "";
			name = "";
			firstname = "";
			companyname = "";
			address = "";
			address2 = "";
			email = "";
			phone = "";
			zip = "";
			town = "";
			region = "";
			country = "";

			licenseType = "1";
			expireDate = "";
			modifiedExpireDate = "";
			firstStartDate = "";
			lastStartDate = "";
			licenseCode = "";
			registrationCode = "";
			activationCode = "";
			userHomeDir = "";
			machineName = "";
			break;
		default:
			licenseID = -1;
			initialDBState = "0";
			issuer = "";
			isEditable = 0;
			mustConnectDB = 1;
			title = "";
			name = "";
			firstname = "";
			companyname = "";
			address = "";
			address2 = "";
			email = "";
			phone = "";
			zip = "";
			town = "";
			region = "";
			country = "";

			licenseShortcut = "";
			validForProductVersion = "";
			licenseType = "";
			numUsers = "";
			enabledFeatures = "";
			expireDate = "";
			modifiedExpireDate = "";
			firstStartDate = "";
			lastStartDate = "";
			licenseCode = "";
			registrationCode = "";
			activationCode = "";
			userHomeDir = "";
			machineName = "";
			break;
		}
		return 0;
	}

	//(handles unsigned and signed numbers, depending on the beginning of the charNumber array)
	public static final boolean isNumber(String number) {
		if (number == null || number.equals("")) { return false;}
		char[] charNumber = number.toCharArray();

		for (int i = 0; i < charNumber.length; i++) {
			char digit = charNumber[i];
			// A minus sign is accepted only as the first character. "+", a decimal point or spaces
			// make the result false, while "-12" and "0042" give true.
			if ((digit < '0' || digit > '9') && !(i == 0 && digit == '-')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a string with the format yyyymmdd => 8characters to a Calendar date.
	 * @param date in format yyyymmdd.
	 * @return the date in a calendar structure.
	 */
	public Calendar getCalendarFromDatestring(String date) {
		Calendar cal = Calendar.getInstance();
		// Without this, set() would roll an impossible date over, for example month 13 into the
		// next year, instead of failing.
		cal.setLenient(false);
		cal.set(new Integer(date.substring(0, 4)).intValue(),
				new Integer(date.substring(4, 6)).intValue()-1,
				new Integer(date.substring(6)).intValue()
				);
		// These get calls make the non-lenient calendar check the fields set above. An impossible
		// day or month throws here, and decodeLicenseInfo turns that into -4.
		String yearStrPart = cal.get(Calendar.YEAR) + "";
		String monthStrPart = (cal.get(Calendar.MONTH) + 1) + "";
		if (monthStrPart.length () < 2) { monthStrPart  = "0" + monthStrPart ;}
		String dayStrPart = (cal.get(Calendar.DAY_OF_MONTH)) + "";
		if (dayStrPart.length() < 2) { dayStrPart  = "0" + dayStrPart;}
		return cal;
	}

	/** <p>Decodes the Base64 encoded license info <i>encoded</i> and compares its
	 * parts with the specified values (a null value is not compared).</p>
	 * @return Returns one of the following values:
	 * <ul><li>0 - all compared values match.</li>
	 * <li>a bit mask (0x01 shortcut, 0x02 version, 0x04 type, 0x08 users, 0x10 features,
	 * 0x20 expire date) of the values that do not match.</li>
	 * <li>-100 - <i>encoded</i> is empty.</li>
	 * <li>-2 - <i>encoded</i> could not be decoded.</li>
	 * <li>-3 - <i>encoded</i> starts with "*".</li>
	 * <li>-4 - the expire date is invalid.</li></ul> */
	public int decodeLicenseInfo
	(String encoded
			,String lk_licenseShortcut
			,String lk_validForProductVersion
			,String lk_licenseType
			,String lk_numUsers
			,String lk_enabledFeatures
			,String lk_expireDate
			) {
		if (encoded.equals("")) {return -100;}
		byte [] lk_b64Encoded = null;

		String lk_licenseShortcutStr = "";
		String lk_validForProductVersionStr = "";
		String lk_licenseTypeStr = "";
		String lk_numUsersStr = "";
		String lk_enabledFeaturesStr = "";
		String lk_expireDateStr = "";
		int ret = 0;

		// A code starting with "*" is not decoded and gives -3; computeActivationCodeFromString
		// returns null for such a code.
		if (!encoded.startsWith("*")) {
			try {
				lk_b64Encoded = Base64.decode(encoded);
				// Bytes 6 and 13 are swapped back before any field is read. Byte 13 lies inside
				// the expire date at bytes 11..14, so reading before unmix gives a wrong date.
				// After unmix the layout is: bytes 0..1 hold the shortcut as ASCII, bytes 3, 5, 7
				// and 9 hold version, type, users and features, and bytes 11..14 hold the expire
				// date as a big-endian number.
				unmix(lk_b64Encoded);
				lk_licenseShortcutStr = new String(lk_b64Encoded, 0, 2, "US-ASCII");
				// The single byte goes into the lowest position of a zeroed 4-byte array, so it is
				// read as unsigned: byte 0xFF gives "255", not "-1".
				lk_validForProductVersionStr = Integer.toString(byteArrayToInt(
						new byte [] {0, 0, 0, lk_b64Encoded[3]}));
				lk_licenseTypeStr = Integer.toString(byteArrayToInt(
						new byte [] {0, 0, 0, lk_b64Encoded[5]}));
				lk_numUsersStr = Integer.toString(byteArrayToInt(
						new byte [] {0, 0, 0, lk_b64Encoded[7]}));
				lk_enabledFeaturesStr = Integer.toString(byteArrayToInt(
						new byte [] {0, 0, 0, lk_b64Encoded[9]}));
				lk_expireDateStr = Long.toString(byteArrayToLong(
						lk_b64Encoded, 11, 4));
				// The expire number is padded to six digits and read as yyMMdd. A stored 1234
				// gives "001234", then "20001234", which the calendar check rejects (month 12, day
				// 34), so -4 is returned. A stored 0 becomes "000000" and then "00000000", the
				// value getExpireDaysRemaining treats as never expiring. A number with seven or
				// more digits is kept as it is.
				while (lk_expireDateStr.length() < 6) {
					lk_expireDateStr = "0" + lk_expireDateStr;
				}
				if (lk_expireDateStr.length() == 6) { // yyMMdd
					if (!lk_expireDateStr.equals("000000")) {
						lk_expireDateStr =
							"20" + lk_expireDateStr;

						try {
							getCalendarFromDatestring(lk_expireDateStr);
						} catch (Exception e) {
							return -4; // Expire date invalid.
						}
					}
					else { // "000000" -> never expires
						lk_expireDateStr = "00" + lk_expireDateStr;
					}
				}
			} catch (Exception e) {
				return -2;
			}

			// Each mismatch sets its own bit, and a null argument skips that comparison. A wrong
			// type and a wrong user count give 0x04 | 0x08 = 12.
			if (lk_licenseShortcut != null && !lk_licenseShortcutStr.equals(lk_licenseShortcut)) {
				ret = ret | 0x01;}
			if (lk_validForProductVersion != null && !lk_validForProductVersionStr.equals(lk_validForProductVersion)) {
				ret = ret |  (0x01 << 1);}
			if (lk_licenseType != null && !lk_licenseTypeStr.equals(lk_licenseType)) {
				ret = ret |  (0x01 << 2);}
			if (lk_numUsers != null && !lk_numUsersStr.equals(lk_numUsers)) {
				ret = ret |  (0x01 << 3);}
			if (lk_enabledFeatures != null && !lk_enabledFeaturesStr.equals(lk_enabledFeatures)) {
				ret = ret |  (0x01 << 4);}
			if (lk_expireDate != null && !lk_expireDateStr.equals(lk_expireDate)) {ret = ret |  (0x01 << 5);}
			if (ret != 0) {return ret; 	}

			return ret; 	// Everything ok => return 0.
		} // if (!encoded.startsWith("*")) {
		else {
			return -3;
		}
	}

	/** <p>Computes the activation code from a Base64 encoded license code.</p>
	 * @param licenseDataB64Str is a Base64-string containing the encoded license data.
	 * @return the activation code or null if an error is encountered.
	 */
	static public String computeActivationCodeFromString(String licenseDataB64Str) {
		byte[] b64enc = null;
		try {
			if (licenseDataB64Str.startsWith("*")) {
				return null;
			}

			b64enc = Base64.decode(licenseDataB64Str);
			// The activation code is computed over the unmixed bytes. isvalidActivationCode
			// unmixes the same way, so both give the same code for one license code. A leading
			// "*", an undecodable string or a null argument all return null.
			unmix(b64enc);
		} catch (Exception e) {
			return null;
		}
		if (b64enc == null || b64enc.length == 0) {return null;}
		return computeActivationCode(b64enc);
	}

	static public String computeActivationCode(byte []licenseData) {
		long ret = 0;
		for (int i = 0; i < licenseData.length; i++) {
			// Index 0 never contributes, since both terms are multiplied by i. For bytes {0x10,
			// 0x02}, 19*1*2 = 38 plus 7*1*2*2 = 28 gives "66". The direction of the second loop
			// does not change the sum. Bytes are signed, so 0xFF counts as -1 before Math.abs.
			ret += Math.abs(19 * i * licenseData[i]);
		}
		for (int i = licenseData.length - 1; i >= 0; i--) {
			ret += Math.abs(7 * i * licenseData[i] * licenseData[i]);
		}
		return Long.toString(ret);
	}

	/** <p>Determines, whether the specified activation code is valid for the
	 * actual licenseCode.</p>
	 * @param activationCodeValue the activation code to check
	 * @return true, if the activation code is valid, otherwise false.
	 */
	static public Boolean isvalidActivationCode(String activationCodeValue) {
		Boolean ret = false;
		if (activationCodeValue == null || activationCodeValue.equals("")) {
			return ret;
		}
		if (licenseCode == null || licenseCode.equals("")) {
			return ret;
		}
		byte[] b64enc = null;
		try {
			b64enc = Base64.decode(licenseCode);
			unmix(b64enc);
		} catch (Exception e) {
			return ret;
		}
		String knownActivationCode = computeActivationCode(b64enc);
		// The comparison is exact string equality with the decimal sum, so spaces or leading zeros
		// in the entered code make it invalid.
		ret = knownActivationCode.equals(activationCodeValue);
		return ret;
	}

	/**<p>Splits the number into 4 bytes (big-endian).</p>
	 * @param number to be encoded to a byte array.
	 * @return a byte array with 4 bytes */
	public static byte[] intToByteArr(int number) {
		return intToByteArr(number, 4);
	}

	/**<p>Splits the number into bytes, most significant byte first.
	 * For <i>numBytes</i> 1..3 only the lowest bytes are returned, otherwise all 4.</p>
	 * @param intVar to be split to a byte array
	 * @param numBytes determines the length of the (output) array.
	 * @return the byte array.
	 */
	public static byte[] intToByteArr(int intVar, int numBytes) {
		byte[] tmp = new byte[4];

		int shift = 3*8; // start from left byte 
		// Example: 0x01020304 with numBytes 2 gives {0x03, 0x04}. numBytes 0 or above 4 gives all
		// four bytes.
		tmp[0] = (byte) (intVar >>  shift & 0xff);
		shift -= 8; // = shift to the next byte
		tmp[1] = (byte) (intVar >>  shift & 0xff);
		shift -= 8;
		tmp[2] = (byte) (intVar >>  shift & 0xff);
		shift -= 8;
		tmp[3] = (byte) (intVar >>  shift & 0xff);
		switch (numBytes) {
		case 1: return new byte[] { tmp[3] };
		case 2: return new byte[] { tmp[2], tmp[3] };
		case 3: return new byte[] { tmp[1], tmp[2], tmp[3] };
		default:
			return tmp;
		}
	}

	/**<p>Splits the number into 8 bytes (big-endian).</p>
	 * @param number to be encoded to a byte array.
	 * @return a byte array with 8 bytes */
	public static byte[] longToByteArr(long number) {
		return longToByteArr(number, 8);
	}

	/**<p>Splits the number into bytes, most significant byte first.
	 * For <i>numBytes</i> 1..4 only the lowest bytes are returned, otherwise all 8.</p>
	 * @param number number to be split to an array
	 * @param numBytes determines the length of the (output) array.
	 * @return the byte array.
	 */
	public static byte[] longToByteArr(long number, int numBytes) {
		byte[] tmp = new byte[8];

		int shift = 7*8; // start from left byte 
		// Example: 0x0102030405060708L with numBytes 4 gives {0x05, 0x06, 0x07, 0x08}. numBytes 0
		// or above 4 gives all eight bytes.
		tmp[0] = (byte) (number >>  shift & 0xff);
		shift -= 8; // = shift to the next byte
		tmp[1] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[2] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[3] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[4] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[5] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[6] = (byte) (number >>  shift & 0xff);
		shift -= 8;
		tmp[7] = (byte) (number >>  shift & 0xff);
		switch (numBytes) {
		case 1: return new byte[] { tmp[7] };
		case 2: return new byte[] { tmp[6], tmp[7] };
		case 3: return new byte[] { tmp[5], tmp[6], tmp[7] };
		case 4: return new byte[] { tmp[4], tmp[5], tmp[6], tmp[7] };
		default:
			return tmp;
		}
	}

	/**<p>Builds an int from the first (up to) 4 bytes of the array, most significant byte first.</p> */
	public static int byteArrayToInt(byte[] byteArrayToInt) {
		return byteArrayToInt(byteArrayToInt, 0);
	}

	/**<p>Builds an int from (up to) 4 bytes starting at <i>offset</i>, most significant byte first.
	 * The bytes are masked with 0xff to avoid sign extension.</p>
	 * @param arrayToInt byte array containing the number to be built from the bytes.
	 * @param offset the offset of the first byte
	 * @return an int representing the number specified in <i>arrayToInt</i>.
	 */
	public static int byteArrayToInt(byte[] arrayToInt, int offset) {
		int retInt = 0;

		int amtArrayLengthOfInt = 4; 
		for (int i = 0; i < amtArrayLengthOfInt && i < arrayToInt.length; i++) { // as first byte in array assumed to be leftmost byte
			// The mask with 0xff keeps a negative byte from sign-extending over the higher bytes.
			retInt += (arrayToInt[i + offset] & 0xff) << (((amtArrayLengthOfInt-1)-i) * 8);
		}
		return retInt;
	}

	/**<p>Builds a long from <i>lengthOfLong</i> bytes starting at <i>offset</i>, most significant byte first.</p>
	 * @param longByteArr byte array containing the number to be built from the bytes.
	 * @param offset the offset of the first byte
	 * @param lengthOfLong how long the long number (in bytes) is. A number within range 1..8 is to be 
	 * specified.
	 * @return a long representing the number specified in <i>longByteArr</i>.
	 */
	public static long byteArrayToLong(byte[] longByteArr, int offset, int lengthOfLong) {
		long retLong = 0;

		int amtArrayLengthOfLong = 8; // Always used here to define byte storage size of long
		for (int i = 0; i < amtArrayLengthOfLong && i < lengthOfLong; i++) { // as first byte in array assumed to be leftmost byte in long
			// The cast to long before shifting keeps lengths 5..8 from overflowing int. Bytes 00
			// 01 E2 40 at offset 0 with length 4 give 123456.
			retLong += ((long) (longByteArr[i + offset] & 0xff) << ((lengthOfLong-1)-i) * 8);
		}
		return retLong;
	}

	public static void setEncryptionKey(byte[] encryptionKeyBytes) {
		if (encryptionKeyBytes == null) {
			return;
		}
		// The key is copied, so later changes to the caller's array do not change it. A null
		// argument keeps the key set before.
		User.encryptionKey = new byte[encryptionKeyBytes.length];
		System.arraycopy(encryptionKeyBytes, 0, User.encryptionKey, 0, encryptionKeyBytes.length);
	}

	/** <p>Returns the encryption key set by {@link #setEncryptionKey(byte[])} or else a 200 byte key buffer.</p>
	 * @return byte array with the encryption key to be used. */
	public static byte[] createK() {
		if (User.encryptionKey != null) {
			// The stored array itself is returned, not a copy, so changes by the caller alter the
			// key.
			return User.encryptionKey;
		}
		byte[] part1 = "KEY_PART_1_PLACEHOLDER".getBytes(); 
		byte[] part2 = "KEY_PART_2_PLACEHOLDER".getBytes(); 
		byte[] part3 = "KEY_PART_3_PLACEHOLDER".getBytes(); 
		byte[] part4 = "KEY_PART_4_PLACEHOLDER".getBytes(); 
		byte[] key = new byte[200];
		int idx = 0;
		for (int i = part1.length; i < part1.length; i++, idx++) {key[idx] = part1[i];}
		for (int i = part2.length; i < part2.length; i++, idx++) {key[idx] = part2[i];}
		for (int i = part3.length; i < part3.length; i++, idx++) {key[idx] = part3[i];}
		for (int i = part4.length; i < part4.length; i++, idx++) {key[idx] = part4[i];}
		return key;
	}

	/** <p>Sets both, the path and the name of the file containing the license data to be stored.
	 * Note: If a parameter is null, the corresponding field is not altered.</p>
	 * @param licenseFilePathSet path to be used for the license file.
	 * @param licenseFileNameSet name of the license file
	 */
	public static void setLicenseFileName(String licenseFilePathSet, String licenseFileNameSet) {
		if (licenseFilePathSet != null) {
			licenseFilePath = licenseFilePathSet;
		}
		if (licenseFileNameSet != null) {
			licenseFileName = licenseFileNameSet;
		}
	}

	/** Replaces the XML-characters <, > and & in a string by their entities.
	 * @param unsafeStr string with XML-characters. 
	 * @return string where the XML-characters were replaced.
	 */
	static public String makeXMLsafeString(String unsafeStr) {
		String valsafeStr = MyRegex.replace("&", // string to be searched and replaced .
				MyRegex.replace(">", MyRegex.replace("<", unsafeStr, "&lt;"), "&gt;"), // string that contains all already replaced ones.
				"&amp;"); // replacement
		return valsafeStr;
	}

	/** Replaces the entities &lt;, &gt; and &amp; in a string back to <, > and &.
	 */
	static public String unmakeXMLsafeString(String valsafeStr) {
		String unsafeStr = MyRegex.replace("&amp;", // string to be searched and replaced.
				MyRegex.replace("&gt;", MyRegex.replace("&lt;", // string that contains all already replaced ones.
						valsafeStr, "<"), ">"), // string that contains all already replaced ones.
						"&"); // replacement
		return unsafeStr;
	}

	/** <p>Transforms all fields of the class User to an XML license record and computes
	 * {@link #licenseCharacteristicsChkSum} and {@link #licenseFileChkSum}.
	 * Returns an empty string, if the checksum could not be computed.<p> */
	static public String makeLicenseDataRecord() {
		String licenseRecord = "";

		licenseRecord += recordVersion + "\n";
		licenseRecord += isEditable + "\n";
		licenseRecord += mustConnectDB + "\n";

		licenseRecord += licenseID + "\n";
		licenseRecord += licenseShortcut + "\n";
		licenseRecord += validForProductVersion + "\n";
		licenseRecord += licenseType + "\n";
		licenseRecord += numUsers + "\n";
		licenseRecord += enabledFeatures + "\n";
		licenseRecord += expireDate + "\n";

		try {
			// This checksum covers only the newline-joined general and license fields, in this
			// order. Changing the order, the set of fields or their text changes it. It uses the
			// platform default charset, unlike the file checksum below.
			licenseCharacteristicsChkSum 
			= ChecksumMaker.createChecksum(licenseRecord.getBytes(), "MD5");
		} catch (Exception e) {
			licenseCharacteristicsChkSum = null;
		}

		//=== Writing the XML section ==============================================================================
		licenseRecord = "";
		// The declared encoding must match the getBytes("UTF-8") used for the checksum and the
		// encryption.
		licenseRecord += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		licenseRecord += "<!DOCTYPE license [\n";
		licenseRecord += "<!ELEMENT license (generalData?, userData?, licenseData?)>\n";
		licenseRecord += "<!ELEMENT generalData ANY>\n";
		// Each id attribute is declared of type ID so that doc.getElementById in readLicense can
		// find the element. An element added without its ATTLIST line cannot be looked up that
		// way.
		licenseRecord += "<!ATTLIST generalData id ID #IMPLIED>\n";
		licenseRecord += "<!ELEMENT userData ANY>\n";
		licenseRecord += "<!ATTLIST userData id ID #IMPLIED>\n";
		licenseRecord += "<!ELEMENT licenseData ANY>\n";
		licenseRecord += "<!ATTLIST licenseData id ID #IMPLIED>\n";

		licenseRecord += "<!ELEMENT recordVersion (#PCDATA)>\n";
		licenseRecord += "<!ATTLIST recordVersion id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT isEditable (#PCDATA)>\n";
		licenseRecord += "<!ATTLIST isEditable id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT mustConnectDB (#PCDATA)>\n";
		licenseRecord += "<!ATTLIST mustConnectDB id ID #REQUIRED>\n";

		licenseRecord += "<!ELEMENT licenseID (#PCDATA)>\n";
		licenseRecord += "<!ATTLIST licenseID id ID #REQUIRED>\n";

		licenseRecord += "<!ELEMENT title ANY>\n";
		licenseRecord += "<!ATTLIST title id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT name ANY>\n";
		licenseRecord += "<!ATTLIST name id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT firstname ANY>\n";
		licenseRecord += "<!ATTLIST firstname id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT companyname ANY>\n";
		licenseRecord += "<!ATTLIST companyname id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT address ANY>\n";
		licenseRecord += "<!ATTLIST address id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT address2 ANY>\n";
		licenseRecord += "<!ATTLIST address2 id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT email ANY>\n";
		licenseRecord += "<!ATTLIST email id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT phone ANY>\n";
		licenseRecord += "<!ATTLIST phone id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT zip ANY>\n";
		licenseRecord += "<!ATTLIST zip id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT town ANY>\n";
		licenseRecord += "<!ATTLIST town id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT region ANY>\n";
		licenseRecord += "<!ATTLIST region id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT country ANY>\n";
		licenseRecord += "<!ATTLIST country id ID #REQUIRED>\n";

		licenseRecord += "<!ELEMENT licenseShortcut ANY>\n";
		licenseRecord += "<!ATTLIST licenseShortcut id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT validForProductVersion ANY>\n";
		licenseRecord += "<!ATTLIST validForProductVersion id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT licenseType ANY>\n";
		licenseRecord += "<!ATTLIST licenseType id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT numUsers ANY>\n";
		licenseRecord += "<!ATTLIST numUsers id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT enabledFeatures ANY>\n";
		licenseRecord += "<!ATTLIST enabledFeatures id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT expireDate ANY>\n";
		licenseRecord += "<!ATTLIST expireDate id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT modifiedExpireDate ANY>\n";
		licenseRecord += "<!ATTLIST modifiedExpireDate id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT firstStartDate ANY>\n";
		licenseRecord += "<!ATTLIST firstStartDate id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT lastStartDate ANY>\n";
		licenseRecord += "<!ATTLIST lastStartDate id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT licenseCode ANY>\n";
		licenseRecord += "<!ATTLIST licenseCode id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT registrationCode ANY>\n";
		licenseRecord += "<!ATTLIST registrationCode id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT activationCode ANY>\n";
		licenseRecord += "<!ATTLIST activationCode id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT userHomeDir ANY>\n";
		licenseRecord += "<!ATTLIST userHomeDir id ID #REQUIRED>\n";
		licenseRecord += "<!ELEMENT machineName ANY>\n";
		licenseRecord += "<!ATTLIST machineName id ID #REQUIRED>\n";
		licenseRecord += "]>\n";

		licenseRecord += "<license>\n";
		licenseRecord += "<generalData id=\"generalData\">\n";
		licenseRecord += "<recordVersion id=\"recordVersion\">" + recordVersion + "</recordVersion>\n";
		licenseRecord += "<isEditable id=\"isEditable\">" + isEditable + "</isEditable>\n";
		licenseRecord += "<mustConnectDB id=\"mustConnectDB\">" + mustConnectDB + "</mustConnectDB>\n";
		licenseRecord += "<licenseID id=\"licenseID\">" + licenseID + "</licenseID>\n";
		licenseRecord += "</generalData>\n";
		licenseRecord += "<userData id=\"userData\">\n";
		licenseRecord += "<title id=\"title\">" + makeXMLsafeString(title) + "</title>\n";
		licenseRecord += "<name id=\"name\">" + makeXMLsafeString(name) + "</name>\n";
		licenseRecord += "<firstname id=\"firstname\">" + makeXMLsafeString(firstname) + "</firstname>\n";
		licenseRecord += "<companyname id=\"companyname\">" + makeXMLsafeString(companyname) + "</companyname>\n";
		licenseRecord += "<address id=\"address\">" + makeXMLsafeString(address) + "</address>\n";
		licenseRecord += "<address2 id=\"address2\">" + makeXMLsafeString(address2) + "</address2>\n";
		licenseRecord += "<email id=\"email\">" + makeXMLsafeString(email) + "</email>\n";
		licenseRecord += "<phone id=\"phone\">" + makeXMLsafeString(phone) + "</phone>\n";
		licenseRecord += "<zip id=\"zip\">" + makeXMLsafeString(zip) + "</zip>\n";
		licenseRecord += "<town id=\"town\">" + makeXMLsafeString(town) + "</town>\n";
		licenseRecord += "<region id=\"region\">" + makeXMLsafeString(region) + "</region>\n";
		licenseRecord += "<country id=\"country\">" + makeXMLsafeString(country) + "</country>\n";
		licenseRecord += "</userData>\n";
		licenseRecord += "<licenseData id=\"licenseData\">\n";
		licenseRecord += "<licenseShortcut id=\"licenseShortcut\">" + licenseShortcut + "</licenseShortcut>\n";
		licenseRecord += "<validForProductVersion id=\"validForProductVersion\">" + validForProductVersion + "</validForProductVersion>\n";
		licenseRecord += "<licenseType id=\"licenseType\">" + licenseType + "</licenseType>\n";
		licenseRecord += "<numUsers id=\"numUsers\">" + numUsers + "</numUsers>\n";
		licenseRecord += "<enabledFeatures id=\"enabledFeatures\">" + enabledFeatures + "</enabledFeatures>\n";
		licenseRecord += "<expireDate id=\"expireDate\">" + expireDate + "</expireDate>\n";
		licenseRecord += "<modifiedExpireDate id=\"modifiedExpireDate\">" + modifiedExpireDate + "</modifiedExpireDate>\n";
		licenseRecord += "<firstStartDate id=\"firstStartDate\">" + firstStartDate + "</firstStartDate>\n";
		licenseRecord += "<lastStartDate id=\"lastStartDate\">" + lastStartDate + "</lastStartDate>\n";
		licenseRecord += "<licenseCode id=\"licenseCode\">" + licenseCode + "</licenseCode>\n";
		licenseRecord += "<registrationCode id=\"registrationCode\">" + registrationCode + "</registrationCode>\n";
		licenseRecord += "<activationCode id=\"activationCode\">" + activationCode + "</activationCode>\n";
		licenseRecord += "<userHomeDir id=\"userHomeDir\">" + userHomeDir + "</userHomeDir>\n";
		licenseRecord += "<machineName id=\"machineName\">" + machineName + "</machineName>\n";
		licenseRecord += "</licenseData>\n";

		licenseRecord += "</license>\n";

		try {
			// This MD5 of the UTF-8 record becomes the 16-byte header of the file, and its bytes
			// 3..10 are the DES key; licenseFileReadAndDec relies on both. An empty return makes
			// writeLicenseFile return -10.
			licenseFileChkSum 
			= ChecksumMaker.createChecksum(licenseRecord.getBytes("UTF-8"), "MD5");
		} catch (Exception e) {
			licenseFileChkSum = null;
			return "";
		}
		return licenseRecord;
	}

	/** <p>Transforms all fields of the class User to a license record, encrypts it and writes it to
	 * file.<p>
	 * @return the output of {@link #licenseFileWrite(byte[], String)} or -10, if no licenseRecord could be created.
	 * -11 is returned, if encodeLicenseDataRecord fails. */
	static public int writeLicenseFile() {
		return writeLicenseFile(null);
	}

	/**
	 * A null path keeps the current licenseFilePath.
	 */
	static public int writeLicenseFile(String licenseFilePathStr) {
		int ret = 0;

		String licenseRecord = makeLicenseDataRecord ();
		if (licenseRecord.equals("")) {
			return -10;
		}
		byte [] licenseRecordByte = null;
		try {
			// A failure inside encodeLicenseDataRecord returns null instead of throwing, so
			// licenseFileWrite then returns -2. -11 is only reached if getBytes itself throws.
			licenseRecordByte = encodeLicenseDataRecord(
					licenseRecord.getBytes("UTF-8"), licenseFileChkSum);
		} catch (Exception e) {
			return -11;
		}
		ret = licenseFileWrite(licenseRecordByte, licenseFilePathStr);
		return ret;
	}

	/** <p>Encrypts a license data buffer with DES, using bytes 3..10 of the checksum
	 * as key (the MD5 checksum of the data is used, if no checksum is given).
	 * The checksum is placed in front of the encrypted data.</p>
	 * @param licenseRecordByte byte array with license data.
	 * @param checksum the checksum used as key.
	 * @return byte array with the encoded license record or null on error.
	 */
	static public byte[] encodeLicenseDataRecord(byte[] licenseRecordByte, byte[] checksum) {
		// Null or empty data returns null without encrypting anything.
		if (licenseRecordByte == null || licenseRecordByte.length == 0) {
			return null;
		}
		CipherInputStream encCIS = null;
		InputStream istream = null;
		ByteBuffer encryByteByteBuff = null;
		boolean exceptionOccured = false;
		byte [] lk_checksum = null; 
		try {
			lk_checksum = checksum;
			if (lk_checksum == null || lk_checksum.length == 0) {
				lk_checksum = ChecksumMaker.createChecksum(licenseRecordByte, "MD5");
			}
			// Only bytes 3..10 of the checksum form the key, so the checksum needs at least 11
			// bytes; an MD5 sum has 16.
			SecretKeySpec lk_desKeySpec 
			= new SecretKeySpec(lk_checksum, 3, 8, "DES");
			Cipher lk_encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

			// byte array to encrypted byte array
			lk_encryptCipher.init(Cipher.ENCRYPT_MODE, lk_desKeySpec);
			// wrap the data to be encrypted into a stream
			istream = new ByteArrayInputStream(licenseRecordByte);
			// link the encryption cipher to the input stream through the cipher stream
			encCIS = new CipherInputStream(istream, lk_encryptCipher);

			int lk_checksumLen = lk_checksum.length;
			// The ciphertext must fit into 8192 bytes; a larger record overflows this buffer and
			// the method returns null. PKCS5 padding always adds 1..8 bytes: a 100-byte record
			// becomes 104 bytes, and a 96-byte one also becomes 104. The result is 16 bytes longer
			// than the ciphertext.
			ByteBuffer javaBuff = ByteBuffer.allocate(8192);		
			byte[] buff = new byte[4096];
			for (int i = encCIS.read(buff);
			i != -1;
			i = encCIS.read(buff)) {

				javaBuff.put(buff, 0, i);
			}
			int encBuffLen = javaBuff.position();
			encryByteByteBuff = ByteBuffer.allocate(lk_checksumLen + encBuffLen);
			encryByteByteBuff.put(lk_checksum);
			encryByteByteBuff.put(javaBuff.array(), 0,encBuffLen);

			istream.close();
			encCIS.close();
		} catch (Exception e) {
			exceptionOccured = true;
		} 

		// The streams are closed a second time for the error path. On an early failure they are
		// still null, and the NullPointerException is ignored.
		try {
			istream.close();
		} catch (Exception e) {
		}
		try {
			encCIS.close();
		} catch (Exception e) {
		}
		if (exceptionOccured) {return null;}
		return encryByteByteBuff.array();
	}

	/** <p>Encrypts the specified string and writes it with the checksum in front to the file
	 * {@link #licenseFileName} in the path {@link #licenseFilePath}.</p>
	 * @param licenseContent a string which has all the license data to be encoded and written in the file.
	 * @param licenseFilePath the path to store in. If this parameter is null or empty
	 * the current {@link #licenseFilePath} is used instead.
	 * @return 0 on success, -1, if an exception was encountered or a IO-Error occurred. 
	 * -2 is returned, if an illegal license content is given as parameter.
	 */
	static public int licenseFileEncAndWrite(String licenseContent, String licenseFilePath) {
		if (licenseContent == null || licenseContent.equals("")) {
			return -2;
		}
		int ret = 0; 
		CipherInputStream encCIS = null;
		InputStream istream = null;
		FileOutputStream fos = null; 
		try {
					
			// A checksum left by the last makeLicenseDataRecord is reused as the key; it is only
			// computed over this content when none is set. On failure it is cleared, so the next
			// write recomputes it.
			if (licenseFileChkSum == null || licenseFileChkSum.length == 0) {
				licenseFileChkSum = ChecksumMaker.createChecksum(licenseContent.getBytes("UTF-8"), "MD5");
			}
			SecretKeySpec lk_desKeySpec 
			= new SecretKeySpec(licenseFileChkSum, 3, 8, "DES");
			Cipher lk_encryptCipher = Cipher
			.getInstance("DES/ECB/PKCS5Padding");

			// byte array to encrypted byte array
			lk_encryptCipher.init(Cipher.ENCRYPT_MODE, lk_desKeySpec);
			// wrap the data to be encrypted into a stream
			istream = new ByteArrayInputStream(licenseContent.getBytes());
			// link the encryption cipher to the input stream through the cipher stream
			encCIS = new CipherInputStream(istream, lk_encryptCipher);

			File f = null; 
			if (licenseFilePath != null && !licenseFilePath.equals("")) {
				// A non-empty path replaces User.licenseFilePath for all later reads and writes,
				// not only for this call. With an empty licenseFilePath, the file name is resolved
				// against the working directory.
				User.licenseFilePath = licenseFilePath;
			}
			if (!User.licenseFilePath.equals("")) {
				if (!User.licenseFilePath.endsWith(File.separator)) {
					User.licenseFilePath += File.separator;
				}
				File f2 = new File (User.licenseFilePath);
				if (!f2.exists()) {
					f2.mkdirs();
				}
			}

			// FileOutputStream replaces any existing license file.
			f = new File(User.licenseFilePath + licenseFileName);
			fos = new FileOutputStream(f);
			fos.write(licenseFileChkSum);

			int i = 0;
			byte[] buff = new byte[1024];

			for (i = encCIS.read(buff); i != -1; i = encCIS.read(buff)) {
				fos.write(buff, 0, i);
			}

		} catch (Exception e) {
			licenseFileChkSum = null;
			e.printStackTrace();
			ret = -1;
		}

		// fos is null if the failure happened before the file was opened; that exception is
		// ignored.
		try {fos.flush();
		} catch (Exception e) {}
		try {fos.close();
		} catch (Exception e) {}
		try {encCIS.close();
		} catch (Exception e) {}
		try {istream.close();
		} catch (Exception e) {}

		return ret;
	}

	/** <p>Writes the specified byte array to the file {@link #licenseFileName}
	 * in the path {@link #licenseFilePath}.</p>
	 * @param licenseContent the encoded license data to be written in the file.
	 * @param licenseFilePath the path to store in. If this parameter is null or empty
	 * the current {@link #licenseFilePath} is used instead.
	 * @return 0 on success, -1, if an exception was encountered or a IO-Error occurred. 
	 * -2 is returned, if an illegal license content is given as parameter.
	 */
	static public int licenseFileWrite(byte[] licenseContent, String licenseFilePath) {
		if (licenseContent == null || licenseContent.equals("")) {
			return -2;
		}
		int ret = 0;
		FileOutputStream fos = null; 
		try {

			File f = null; 
			// Same path rule as in licenseFileEncAndWrite: a non-empty argument is kept for all
			// later calls.
			if (licenseFilePath != null && !licenseFilePath.equals("")) {
				User.licenseFilePath = licenseFilePath;
			}
			if (!User.licenseFilePath.equals("")) {
				if (!User.licenseFilePath.endsWith(File.separator)) {
					User.licenseFilePath += File.separator;
				}
				File f2 = new File (User.licenseFilePath);
				if (!f2.exists()) {
					f2.mkdirs();
				}
			}

			f = new File(User.licenseFilePath + licenseFileName);
			fos = new FileOutputStream(f);
			// licenseContent already holds the 16-byte checksum in front, as built by
			// encodeLicenseDataRecord.
			fos.write(licenseContent);
		} catch (Exception e) {
			licenseFileChkSum = null;
			e.printStackTrace();
			ret = -1;
		}

		try {fos.flush();
		} catch (Exception e) {}
		try {fos.close();
		} catch (Exception e) {}

		return ret;
	}

	/** <p>Reads and decrypts the license file and sets the fields of the class User
	 * from the contained XML record.</p>
	 * @return <ul><li>0 - license loaded</li>
	 * <li>1 - no license shortcut or first start date found</li>
	 * <li>999 - the general license was loaded</li>
	 * <li>-1 - license file not found</li>
	 * <li>-2 - machine date is before {@link #lowestPossibleMachineDate}</li>
	 * <li>-3 - the license file name does not start with the license shortcut</li>
	 * <li>-4 - license file could not be decrypted</li>
	 * <li>-5 - XML parser could not be created</li>
	 * <li>-6 - license record could not be parsed</li></ul>
	 */
	public static int readLicense() {
		Calendar calendar = Calendar.getInstance();

		// Today comes from the system clock only, not from the time server. It is used for the
		// lowestPossibleMachineDate check at the end.
		String todayStr = calendar.get(Calendar.YEAR) + "" ;
		String tmp = (calendar.get(Calendar.MONTH) + 1) + "" ;
		if (tmp.length  () < 2) {todayStr += "0";} todayStr += tmp;
		tmp = (calendar.get(Calendar.DAY_OF_MONTH)) + "";
		if (tmp.length  () < 2) {todayStr += "0";} todayStr += tmp  ;

		String licenseRecord = licenseFileReadAndDec();

		if (licenseRecord.equals("*ERROR FNF*")) {
			return -1;
		}
		if (licenseRecord.equals("*ERROR DEC*")) {
			return -4;
		}

		//first parse xml documents
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = null;

		// The record is validated against its inline DTD. External entities are switched off where
		// the parser supports it.
		factory.setValidating(true);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser: keep its defaults
		}
		try {
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return -5;
		}

		Document doc = null;
		try {
			// parse the decrypted record as UTF-8 bytes
			doc = parser.parse(new ByteArrayInputStream(
					licenseRecord.getBytes("UTF-8")));
		} catch (Exception e) {
			return -6;
		}

		// read record version
		String recordVer = myGetNodeValue((Element) doc.getElementById("recordVersion"));
		if (recordVer != null && !recordVer.equals("")) {
			// A non-numeric value here throws NumberFormatException out of readLicense rather than
			// returning a code. Missing or empty elements get the same defaults as
			// clearLicenseData, except licenseID, which becomes 0 instead of -1.
			recordVersion = (new Integer(recordVer)).intValue();
		} else {recordVersion = 1;}

		// read isEditable
		String str = myGetNodeValue((Element) doc.getElementById("isEditable"));
		if (str != null && !str.equals("")) {
			isEditable = (new Integer(str)).intValue();
		} else {isEditable = 0;}

		// read mustConnectDB
		str = myGetNodeValue((Element) doc.getElementById("mustConnectDB"));
		if (str != null && !str.equals("")) {
			mustConnectDB = (new Integer(str)).intValue();
		} else {mustConnectDB = 1;}

		// read licenseID
		str = myGetNodeValue((Element) doc.getElementById("licenseID"));
		if (str != null && !str.equals("")) {
			licenseID = (new Integer(str)).intValue();
		} else {licenseID = 0;}

		// read title
		str = myGetNodeValue((Element) doc.getElementById("title"));
		if (str != null && !str.equals("")) {
			// The parser has already resolved entities in the element text; unmakeXMLsafeString
			// then replaces any entity text still left in it.
			title = new String(unmakeXMLsafeString(str));
		} else {title = "";}

		// read name
		str = myGetNodeValue((Element) doc.getElementById("name"));
		if (str != null && !str.equals("")) {
			name = new String(unmakeXMLsafeString(str));
		} else {name = "";}

		// read firstname
		str = myGetNodeValue((Element) doc.getElementById("firstname"));
		if (str != null && !str.equals("")) {
			firstname = new String(unmakeXMLsafeString(str));
		} else {firstname = "";}

		// read companyname
		str = myGetNodeValue((Element) doc.getElementById("companyname"));
		if (str != null && !str.equals("")) {
			companyname = new String(unmakeXMLsafeString(str));
		} else {companyname = "";}

		// read address
		str = myGetNodeValue((Element) doc.getElementById("address"));
		if (str != null && !str.equals("")) {
			address = new String(unmakeXMLsafeString(str));
		} else {address = "";}

		// read address2
		str = myGetNodeValue((Element) doc.getElementById("address2"));
		if (str != null && !str.equals("")) {
			address2 = new String(unmakeXMLsafeString(str));
		} else {address2 = "";}

		// read email
		str = myGetNodeValue((Element) doc.getElementById("email"));
		if (str != null && !str.equals("")) {
			email = new String(unmakeXMLsafeString(str));
		} else {email = "";}

		// read phone
		str = myGetNodeValue((Element) doc.getElementById("phone"));
		if (str != null && !str.equals("")) {
			phone = new String(unmakeXMLsafeString(str));
		} else {phone = "";}

		// read zip
		str = myGetNodeValue((Element) doc.getElementById("zip"));
		if (str != null && !str.equals("")) {
			zip = new String(unmakeXMLsafeString(str));
		} else {zip = "";}

		// read town
		str = myGetNodeValue((Element) doc.getElementById("town"));
		if (str != null && !str.equals("")) {
			town = new String(unmakeXMLsafeString(str));
		} else {town = "";}

		// read region
		str = myGetNodeValue((Element) doc.getElementById("region"));
		if (str != null && !str.equals("")) {
			region = new String(unmakeXMLsafeString(str));
		} else {region = "";}

		// read country
		str = myGetNodeValue((Element) doc.getElementById("country"));
		if (str != null && !str.equals("")) {
			country = new String(unmakeXMLsafeString(str));
		} else {country = "";}

		// read licenseShortcut
		str = myGetNodeValue((Element) doc.getElementById("licenseShortcut"));
		if (str != null && !str.equals("")) {
			licenseShortcut = new String(str);
		} else {licenseShortcut = "";}

		// read validForProductVersion
		str = myGetNodeValue((Element) doc.getElementById("validForProductVersion"));
		if (str != null && !str.equals("")) {
			validForProductVersion = new String(str);
		} else {validForProductVersion = "";}

		// read licenseType
		str = myGetNodeValue((Element) doc.getElementById("licenseType"));
		if (str != null && !str.equals("")) {
			licenseType = new String(str);
		} else {licenseType = "";}

		// read numUsers
		str = myGetNodeValue((Element) doc.getElementById("numUsers"));
		if (str != null && !str.equals("")) {
			numUsers = new String(str);
		} else {numUsers = "";}

		// read enabledFeatures
		str = myGetNodeValue((Element) doc.getElementById("enabledFeatures"));
		if (str != null && !str.equals("")) {
			enabledFeatures = new String(str);
		} else {enabledFeatures = "";}

		// read expireDate
		str = myGetNodeValue((Element) doc.getElementById("expireDate"));
		if (str != null && !str.equals("")) {
			expireDate = new String(str);
		} else {expireDate = "";}

		// read modifiedExpireDate
		str = myGetNodeValue((Element) doc.getElementById("modifiedExpireDate"));
		if (str != null && !str.equals("")) {
			modifiedExpireDate = new String(str);
		} else {modifiedExpireDate = "";}

		// read firstStartDate
		str = myGetNodeValue((Element) doc.getElementById("firstStartDate"));
		if (str != null && !str.equals("")) {
			firstStartDate = new String(str);
		} else {firstStartDate = "";}

		// read lastStartDate
		str = myGetNodeValue((Element) doc.getElementById("lastStartDate"));
		if (str != null && !str.equals("")) {
			lastStartDate = new String(str);
		} else {lastStartDate = "";}

		// read licenseCode
		str = myGetNodeValue((Element) doc.getElementById("licenseCode"));
		if (str != null && !str.equals("")) {
			licenseCode = new String(str);
		} else {licenseCode = "";}

		// read registrationCode
		str = myGetNodeValue((Element) doc.getElementById("registrationCode"));
		if (str != null && !str.equals("")) {
			registrationCode = new String(str);
		} else {registrationCode = "";}

		// read activationCode
		str = myGetNodeValue((Element) doc.getElementById("activationCode"));
		if (str != null && !str.equals("")) {
			activationCode = new String(str);
		} else {activationCode = "";}

		// read userHomeDir
		str = myGetNodeValue((Element) doc.getElementById("userHomeDir"));
		if (str != null && !str.equals("")) {
			userHomeDir = new String(str);
		} else {userHomeDir = "";}

		// read machineName
		str = myGetNodeValue((Element) doc.getElementById("machineName"));
		if (str != null && !str.equals("")) {
			machineName = new String(str);
		} else {machineName = "";}

		// All fields are set from the file before these checks, so they hold the file's values
		// even when -2, -3 or 1 is returned. The general license is returned before the machine
		// date is checked.
		if (companyname.equals("GENERAL LICENSE")) {
			return 999; // The general machine license has been loaded.
		}
		// machine date lower than the lowest possible date
		else if (new Integer(todayStr).intValue() < new Integer(lowestPossibleMachineDate).intValue()) {
			return -2;
		} else if (licenseShortcut.equals("") || firstStartDate.equals("")) {
			// "no license" found
			return 1; 
		} else if ((!licenseFileName.substring(0, 2).equals(licenseShortcut))) {
			return -3;
		}

		return 0;
	}

	static public String myGetNodeValue(Element el) {
		if (el == null) {
			return null;
		}
		// Only the first child is read. A missing element and an empty one both give null, and
		// readLicense treats both as "".
		Node textNode = el.getFirstChild();
		if (textNode == null) {
			return null;
		}
		String uncoded = "";
		String str = null;
		try {
			str = new String(textNode.getNodeValue());
		} catch (Exception e) {
			return null;
		}
		if (str == null) {
			return null;
		}
		return str;
	}

	/** <p>Reads the license file and decrypts it. The first 16 bytes of the file are the
	 * checksum; bytes 3..10 of it form the DES key.</p>
	 * @return the decrypted license record, "*ERROR FNF*" if the file does not exist,
	 * or "*ERROR DEC*" if it could not be read or decrypted. */
	static public String licenseFileReadAndDec() {
		String licenseData = "";
		CipherInputStream decCIS = null;
		InputStream istream = null;
		FileInputStream fis = null;

		boolean exceptionOccured = false;
		try {
			File f = null;
			f = new File(licenseFilePath + licenseFileName);

			if (!f.exists()) {
				return "*ERROR FNF*";
			}
			fis = new FileInputStream(f);
			// available() is taken as the file size. A file shorter than 16 bytes gives a negative
			// array size, which ends in "*ERROR DEC*".
			long availRead = fis.available();
			// first get the 16 byte checksum from the file
			byte[] checksum16Bytes = new byte[16];
			// The first 16 bytes are the checksum header written by encodeLicenseDataRecord or
			// licenseFileEncAndWrite, and bytes 3..10 of it are the DES key.
			fis.read(checksum16Bytes, 0, checksum16Bytes.length);
			SecretKeySpec desKeySpec = new SecretKeySpec(checksum16Bytes, 3, 8, "DES");
			// DES encrypted input
			byte[] licenseFileDataEnc = new byte[(int) availRead - 16];
			int tempByteRead = 0;
			// read may return fewer bytes than asked, so the loop goes on until the buffer is full
			// or the stream ends.
			for (int bytesRead = 0; bytesRead < licenseFileDataEnc.length; bytesRead += tempByteRead) {
				tempByteRead = fis.read(licenseFileDataEnc, bytesRead, licenseFileDataEnc.length - bytesRead);
				if (tempByteRead < 0) {
					break;
				}
			}
			// wrap the data to be decrypted into a stream
			istream = new ByteArrayInputStream(licenseFileDataEnc);

			Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// link the decryption cipher to the input stream through the cipher stream
			desCipher.init(Cipher.DECRYPT_MODE, desKeySpec);
			decCIS = new CipherInputStream(istream, desCipher);
			// decipher data and put them into the stringbuffer
			StringBuffer stB = new StringBuffer();
			int bytesDecoded = 0;
			byte buff[] = new byte[8192];
			for ( bytesDecoded = decCIS.read(buff);
			bytesDecoded != -1;
			bytesDecoded = decCIS.read(buff)) {
				stB.append(new String(buff, 0, bytesDecoded, "UTF-8"));
			}
			licenseData = stB.toString();
			istream.close();
			decCIS.close();
			fis.close();
		} catch (Exception e) {
			exceptionOccured = true;
		} 

		try {
			istream.close();
		} catch (Exception e) {
		}
		try {
			decCIS.close();
		} catch (Exception e) {
		}
		try {
			fis.close();
		} catch (Exception e) {
		}
		// Any exception, including one from a wrong key, gives "*ERROR DEC*", which readLicense
		// maps to -4.
		if (exceptionOccured) {return "*ERROR DEC*";}
		return licenseData;
	}

	/**
	 * mix and unmix swap the same two bytes, so each undoes the other. The array needs at least 14
	 * bytes.
	 */
	public static void mix(byte[] data) {
		byte tmp = data[6];
		data[6] = data[13];
		data[13] = tmp;
	}

	public static void unmix(byte[] data) {
		byte tmp = data[13];
		data[13] = data[6];
		data[6] = tmp;
	}
}
