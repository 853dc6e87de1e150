/*
 * Opens the license window through UserInfo.main with the license file in a temporary folder and
 * the License Server URL pointed at the server UserLicDBconnectTest starts, then drives it by
 * typing into fields and clicking buttons on the Swing event thread. Each test starts from cleared
 * license data and disposes the frame afterwards. Buttons and fields are found by their text and
 * the info lines by their place in the content pane, so changes to those texts or that layout
 * break these tests.
 */
package com.zalnebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalnebex.batchxslt.mainXSLTFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The license window as UserInfo.main opens it, its buttons clicked with the mouse */
public class UserInfoTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static HttpServer server;
	static User user;

	/**
	 * One server and one User serve the whole class; startLicenseServer also sets the time server
	 * to *.
	 */
	@BeforeClass public static void start() throws Exception {
		server = UserLicDBconnectTest.startLicenseServer();
		user = new User();
	}

	@AfterClass public static void stop() {
		server.stop(0);
	}

	@Before public void licenseFileInTmp() {
		// The folder path ends with a separator and the file name is given apart; each test gets a
		// new empty folder, so no license file exists until writeLicense or Register writes one.
		User.setLicenseFileName(tmp.getRoot().getPath() + File.separator, "BXlicense.dat");
		User.setLicDB_url(UserLicDBconnectTest.serverUrl);
		// License data is static in User, so it is cleared to keep one test's data out of the
		// next.
		User.clearLicenseData();
	}

	@After public void closeWindow() throws Exception {
		// Disposal runs on the event thread and relies on open having set UserInfo.frame.
		onEdt(new Runnable() { public void run() { UserInfo.frame.dispose(); } });
	}

	@Test public void withoutLicenseFileOnlyCodeClearAndRegisterAreEnabled() throws Exception {
		open();
		assertEquals("Sorry! No lisense file could be found!", info(0));
		for (JTextField f : all(JTextField.class)) {
			// Each text field must be enabled exactly when it is the License Code field.
			assertEquals(f == field("License Code *:"), f.isEnabled());
		}
		assertTrue(button("Clear Data").isEnabled());
		assertTrue(button("Register").isEnabled());
		assertFalse(button("Revert").isEnabled());
		assertFalse(button("Transfer").isEnabled());
		assertTrue(mainXSLTFrame.userLicenseUserInfo_isOpen);
	}

	@Test public void registerWithoutCodeWritesTheLicenseFile() throws Exception {
		open();
		click("Register");
		// Register writes the file even when the data is incomplete.
		assertTrue(new File(tmp.getRoot(), "BXlicense.dat").exists());
		assertEquals("Sorry! Your given license information is not complete!", info(0));
	}

	@Test public void registerWithCodeIsRefusedByTheLicenseServer() throws Exception {
		// License type 0 with a code filled in, so the request reaches the License Server, which
		// refuses the code.
		writeLicense("0", "0");
		open();
		setText(field("License Code *:"), "NOT-A-CODE");
		click("Register");
		assertEquals("Sorry! This is not a valid License Code!", info(0));

		// With an empty URL the second click reports on the second info line.
		User.setLicDB_url("");
		click("Register");
		assertEquals("Invalid URL to License Server.", info(1));
	}

	@Test public void demoLicenseOrEmptyCodeIsNotTransferred() throws Exception {
		// License type 1 gives the demo message on Transfer; type 0 with an empty code field gives
		// the empty-code message.
		writeLicense("1", "0");
		open();
		click("Transfer");
		assertEquals("Demo licenses may not be transferred!", info(0));

		// The window is disposed here before opening it again; the After method disposes the
		// second one.
		closeWindow();
		writeLicense("0", "0");
		open();
		click("Transfer");
		assertEquals("Empty license code may not be transferred!", info(0));
	}

	@Test public void clearRevertAndClose() throws Exception {
		// The file is written with editable 1; Revert must restore the name read from the file,
		// and Clear Data must empty the fields, License Type included.
		writeLicense("0", "1");
		open();
		setText(field("Name *:"), "Changed");
		click("Revert");
		assertEquals("Ann", field("Name *:").getText());

		click("Clear Data");
		assertEquals("", field("Name *:").getText());
		assertEquals("", field("License Type:").getText());

		click("Close");
		// Close must dispose the frame and clear the open flag.
		assertFalse(UserInfo.frame.isDisplayable());
		assertFalse(mainXSLTFrame.userLicenseUserInfo_isOpen);
	}

	static void writeLicense(String licenseType, String isEditable) {
		// Fills User with fixed user data and then the static license data; writeLicenseFile must
		// return 0.
		user.setUserData("Mr", "Ann", "Lee", "Acme", "Main St 1", "", "ann@example.com", "", "8000", "Zurich", "", "CH");
		user.setIsEditable(isEditable);
		User.setLicenseData("BX", "3", licenseType, "1", "0", "", "20260101", "20260101", "", "", "", "", "");
		assertEquals(0, User.writeLicenseFile());
	}

	static void open() throws Exception {
		UserInfo.main(new String[0]);
		// The empty task is queued after the work main left on the event thread, so invokeAndWait
		// returns only once the window is built.
		onEdt(new Runnable() { public void run() {} });
	}

	static void click(String text) throws Exception {
		final JButton button = button(text);
		onEdt(new Runnable() { public void run() {
			// A mouse-click event at (5,5) with one click is sent straight to the button;
			// dispatchEvent runs the handlers at once, so their work is done when click returns.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false));
		} });
	}

	static void setText(final JTextField field, final String text) throws Exception {
		onEdt(new Runnable() { public void run() { field.setText(text); } });
	}

	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** the text of the info line (0 to 2) */
	static String info(int line) {
		JPanel infoPanel = (JPanel) UserInfo.frame.getContentPane().getComponent(2);
		return ((JLabel) infoPanel.getComponent(line)).getText();
	}

	static JButton button(String text) {
		for (JButton b : all(JButton.class)) {
			if (b.getText().equals(text)) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/** the text field that follows its label */
	static JTextField field(String label) {
		for (JLabel l : all(JLabel.class)) {
			if (l.getText().equals(label)) {
				Container parent = l.getParent();
				for (int i = 0; i < parent.getComponentCount(); i++) {
					// The field is the component right after the label in the same parent; a cast
					// error follows if that component is not a text field.
					if (parent.getComponent(i) == l) return (JTextField) parent.getComponent(i + 1);
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	static <T> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(UserInfo.frame.getContentPane(), type, found);
		return found;
	}

	static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			// Depth first in component order, so lists and first matches follow the layout order.
			if (c instanceof Container) collect((Container) c, type, found);
		}
	}
}
