/*
 * Tests User's license handling: writing the license file and reading every field back, the return
 * codes of readLicense and decodeLicenseInfo, the date from a daytime server, and the days
 * remaining when the clock is turned back. All tests share one static User. Before any test the
 * time server is switched off; before each test the license file is pointed into a fresh temporary
 * folder and clearLicenseData is called, so no test sees another's file.
 */
package com.zalnebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnebex.batchxslt.mainXSLTFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DaytimeServer;

/** The license file, the license code checks and the dates */
public class UserTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static User user;

	@BeforeClass public static void noTimeServer() {
		// Set before the shared User is built; "*" is the host for which getAtomDate returns null.
		mainXSLTFrame.preferredAtomTimeServer = "*";
		user = new User();
	}

	@Before public void licenseFileInTmp() {
		// The folder path ends with the separator. The file name starts with "BX", which
		// readLicense needs: another name gives -3.
		User.setLicenseFileName(tmp.getRoot().getPath() + File.separator, "BXlicense.dat");
		User.clearLicenseData();
	}

	@Test public void licenseFileGivesEveryFieldBack() {
		// The ID goes in as the string "42" and comes back from getLicenseID as the int 42.
		user.setGeneralData("42", null, "1", null, "0");
		// The values with &, < and > check that markup characters survive the round trip
		// unchanged.
		user.setUserData("Mrs", "Smith & <Sons>", "Ann", "Acme & Co", "Main St 1", "Floor <2> & up",
			"ann@example.com", "0123", "8000", "Zurich", "ZH", "CH");
		User.setLicenseData("BX", "3", "0", "5", "7", "20301231", "20260101", "20260202",
			"", "REG-1", "", "/home/ann", "box");
		user.setModifiedExpireDate("20301230");
		assertEquals(0, User.writeLicenseFile());
		// Cleared so that the values checked below can only come from the file.
		User.clearLicenseData();

		assertEquals(0, User.readLicense());
		assertEquals(42, user.getLicenseID());
		assertEquals(1, user.getIsEditable());
		assertEquals(0, user.getMustConnectDB());
		assertEquals("Mrs", user.getTitle());
		assertEquals("Smith & <Sons>", user.getName());
		assertEquals("Ann", user.getFirstname());
		assertEquals("Acme & Co", user.getCompanyname());
		assertEquals("Main St 1", user.getAddress());
		assertEquals("Floor <2> & up", user.getAddress2());
		assertEquals("ann@example.com", user.getEmail());
		assertEquals("0123", user.getPhone());
		assertEquals("8000", user.getZip());
		assertEquals("Zurich", user.getTown());
		assertEquals("ZH", user.getRegion());
		assertEquals("CH", user.getCountry());
		assertEquals("BX", user.getLicenseShortcut());
		assertEquals("3", user.getValidForProductVersion());
		assertEquals("0", user.getLicenseType());
		assertEquals("5", user.getNumUsers());
		assertEquals("7", user.getEnabledFeatures());
		assertEquals("20301231", user.getExpireDate());
		assertEquals("20301230", user.getModifiedExpireDate());
		assertEquals("20260101", user.getFirstStartDate());
		assertEquals("20260202", user.getLastStartDate());
		assertEquals("", user.getLicenseCode());
		assertEquals("REG-1", user.getRegistrationCode());
		assertEquals("/home/ann", user.getUserHomeDir());
		assertEquals("box", user.getMachineName());
	}

	@Test public void readLicenseCodes() throws Exception {
		// -1 means there is no file in the empty folder; a file of 40 zero bytes gives -4.
		assertEquals(-1, User.readLicense());
		Files.write(new File(tmp.getRoot(), "BXlicense.dat").toPath(), new byte[40]);
		assertEquals(-4, User.readLicense());

		User.writeLicenseFile();
		assertEquals(1, User.readLicense());		// no shortcut, no first start date
		User.setLicenseData("BX", null, null, null, null, null, "20260101", null, null, null, null, null, null);
		user.setCompanyname("GENERAL LICENSE");
		User.writeLicenseFile();
		// 999 comes back for the company "GENERAL LICENSE" once a shortcut and a first start date
		// are set.
		assertEquals(999, User.readLicense());
		user.setCompanyname("Acme");
		User.setLicenseFileName(null, "license.dat");
		User.writeLicenseFile();
		assertEquals(-3, User.readLicense());		// the file name does not start with "BX"
	}

	@Test public void licenseCodeErrors() {
		// An empty code gives -100, a code starting with "*" gives -3, text that is not Base64 or
		// is too short gives -2.
		assertEquals(-100, user.decodeLicenseInfo("", null, null, null, null, null, null));
		assertEquals(-3, user.decodeLicenseInfo("*BX", null, null, null, null, null, null));
		assertEquals(-2, user.decodeLicenseInfo("not Base64!", null, null, null, null, null, null));
		assertEquals(-2, user.decodeLicenseInfo("QUJD", "BX", null, null, null, null, null));	// too short
		assertNull(User.computeActivationCodeFromString("*BX"));
		assertFalse(User.isvalidActivationCode("12345"));	// no license code
	}

	@Test public void atomDateFromTheTimeServerOrNone() throws Exception {
		DaytimeServer timeServer = DaytimeServer.start(13);
		try {
			Calendar atom = User.getAtomDate("localhost");
			assertEquals("localhost", User.getTimeServer());
			assertTrue(Math.abs(atom.getTimeInMillis() - System.currentTimeMillis()) < 60000);
		} finally {
			timeServer.stop();
		}
		// The server is stopped by now, but "*" returns null without connecting.
		assertNull(User.getAtomDate("*"));
	}

	@Test public void clockTurnedBackKeepsTheDaysLeft() {
		Calendar today = Calendar.getInstance();
		// Without the atom date, today comes from the local clock.
		user.setIsAtomDate(false);
		User.setLicenseData("BX", null, null, null, null, user.getDateString(inDays(40)), "20260101",
			user.getDateString(inDays(10)), null, null, null, null, null);
		// The last start lies 10 days ahead, as after turning the clock back, so 40 - 10 = 30 days
		// remain.
		assertEquals(30, user.getExpireDaysRemaining());

		assertEquals(user.getDateString(today), user.setLastStartDate(today, false));
		// The 30 days are kept by moving the modified expire date to today + 30.
		assertEquals(user.getDateString(inDays(30)), user.getModifiedExpireDate());
		assertEquals(30, user.getExpireDaysRemaining());
	}

	@Test public void emptyOrZeroExpireDateDoesNotExpire() {
		// Both the empty and the all-zero date count as never expiring.
		user.setExpireDate("");
		assertEquals(User.DOESNOTEXPIRE, user.getExpireDaysRemaining());
		user.setExpireDate("00000000");
		assertEquals(User.DOESNOTEXPIRE, user.getExpireDaysRemaining());
	}

	/**
	 * A date this many days from now, by the local clock.
	 */
	static Calendar inDays(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return calendar;
	}
}
