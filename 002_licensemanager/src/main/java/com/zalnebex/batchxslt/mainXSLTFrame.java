package com.zalnebex.batchxslt;

import com.zalnebex.licensemanager.User;

/*
 * The part of the BatchXSLT main frame that the license classes call.
 * The time server and the License Server URL are read from the system properties
 * "preferredAtomTimeServer" and "licDB_url" when the class is loaded.
 */
public class mainXSLTFrame
{
	/** <p>The time server asked first for the date (empty: the built-in list is used). */
	public static String preferredAtomTimeServer = System.getProperty("preferredAtomTimeServer", "");
	/** <p>Set while the license window {@link com.zalnebex.licensemanager.UserInfo} is open. */
	public static boolean userLicenseUserInfo_isOpen = false;

	static {
		// Read once when the class loads; a later User.setLicDB_url call replaces it.
		User.setLicDB_url(System.getProperty("licDB_url", ""));
	}

	/** <p>Update licence data in the main frame: re-reads the license file.</p>
	 * @return the code returned by {@link User#readLicense()}. */
	public int getLicense() {
		return User.readLicense();
	}
}
