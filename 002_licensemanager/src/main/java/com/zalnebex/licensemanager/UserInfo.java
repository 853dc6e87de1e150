/*
 * Shows a Swing window where a user views and edits the license record held in the static license
 * object. From that window the user can register the record with a license server or release it
 * for transfer. createInfoFrame lays out the fields, attaches listeners, reads the local license
 * file and fills the fields, while key listeners copy each user field back into license as the
 * user types. The register and transfer handlers query UserLicDBconnect, then write the license
 * file with writeLicenseFile, read it back with readLicense and refresh the display through
 * setPanelFields. Because license and frame are static and every instance shares them, license
 * must exist before createInfoFrame runs, as createAndShowAdminGUI ensures; closing the window
 * clears mainXSLTFrame.userLicenseUserInfo_isOpen.
 */
package com.zalnebex.licensemanager;

import com.zalnebex.batchxslt.BatchXSLT;
import com.zalnebex.batchxslt.mainXSLTFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import net.iharder.Base64;

/**
 * This Class is used by Users to edit and transfer or register
 * their license information, which is stored in a local file.
 */

public class UserInfo extends User {
	/**
	 * Chooses the look and feel that initLookAndFeel applies. The recognised values are Metal,
	 * System, Motif and GTK+; any other non-null value falls back to the cross-platform one. With
	 * null, as here, initLookAndFeel skips every branch and the current look and feel stays in
	 * place.
	 */
	static final String LOOKANDFEEL = null;
	
	/**
	* The license data shown in the frame
	*/
	static User license = null;
	
	/**
	* The frame showing the license data
	*/
	static JFrame frame = null;
	
    /**
     * normal_color is used for ordinary text and to restore text after an error, and red_color
     * marks error messages and rejected license codes. Both are static, so every window built by
     * this class shares them.
     */
    private static Color normal_color = new Color(20,20,20);
    private static Color red_color = new Color(255,90,40);
    private static Color green_color = new Color(0,160,0);
	/**
	 * Background given to every text field in createInfoFrame, whether the field is editable or
	 * disabled.
	 */
	private static Color fieldBackground_color = new Color(240, 240, 240);
	
	/**
	* Saves all data from text fields to 
	* 'license' object of this class.
	*/
	public void storeLincenseDataFromFields() {
		// Zero passes the explicit all == 0 test in both branches of the overload below, so the
		// license ID, user data and license data are all copied.
		storeLincenseDataFromFields(0);		// 0 = save all data
	}
	/**
	* Saves data from text fields to 
	* 'license' object of this class.
	* @param all Use '1' = user data only; '2' = license data only; '0' = all data
	*/
	public void storeLincenseDataFromFields(int all) {
		// This call sits before both mask checks, so the license ID text is copied into license on
		// every call whatever the mask; the other four general values are passed as null.
		license.setGeneralData(
			licenseIDFld.getText(),
			null,
			null,
			null,
			null
		);
		// Bit 0 selects the user data. For example, all = 1 or all = 3 take this branch and all =
		// 2 does not. Zero has no bits set, so it is caught by the separate all == 0 test.
		if ( all == 0 || (all & 0x01) == 1 ) {		// user data
			license.setUserData(
				titleFld.getText(),
				nameFld.getText(),
				firstnameFld.getText(),
				companynameFld.getText(),
				addressFld.getText(),
				address2Fld.getText(),
				emailFld.getText(),
				phoneFld.getText(),
				zipFld.getText(),
				townFld.getText(),
				regionFld.getText(),
				countryFld.getText()
			);
		}
		// Bit 1 selects the license data. (all & 0x02) == 2 holds for 2 and 3; for all = 1 it
		// gives 1 & 2 = 0, so these fields are skipped. The modified expire date field is not
		// among the values copied.
		if ( all == 0 || (all & 0x02) == 2 ) {		// license data
			license.setLicenseData(
				licenseShortcutFld.getText(),			// Product Shortcut
				validForProductVersionFld.getText(),	// Product Version
				licenseTypeFld.getText(),				// License type
				numUsersFld.getText(),					// Number of users
				enabledFeaturesFld.getText(),			// Enabled features
				expireDateFld.getText(),				// Expire Date
				firstStartDateFld.getText(),			// First Start Date
				lastStartDateFld.getText(),				// Last Start Date
				licenseCodeFld.getText(),				// Personal License Code
				registrationCodeFld.getText(),			// Product Registration Code
				activationCodeFld.getText(),			// Product Activation Code
				userHomeDirFld.getText(),				// User's Home Directory
				machineNameFld.getText()				// Machine name
			);
		}
	}
	
// Declaration of GUI variables

    JLabel titleLbl = new JLabel();
    /**
     * Each user field has a label beside it, and for both the order of the add calls in
     * createInfoFrame decides the grid position. The key listeners in createInfoFrame write each
     * field's text into license as soon as a key is released.
     */
    JTextField titleFld = new JTextField();
    JLabel nameLbl = new JLabel();
    JTextField nameFld = new JTextField();
    JLabel firstnameLbl = new JLabel();
    JTextField firstnameFld = new JTextField();
    JLabel companynameLbl = new JLabel();
    JTextField companynameFld = new JTextField();
    JLabel addressLbl = new JLabel();
    JTextField addressFld = new JTextField();
    JLabel address2Lbl = new JLabel();
    JTextField address2Fld = new JTextField();
    JLabel emailLbl = new JLabel();
    JTextField emailFld = new JTextField();
    JLabel phoneLbl = new JLabel();
    JTextField phoneFld = new JTextField();
    JLabel zipLbl = new JLabel();
    JTextField zipFld = new JTextField();
    JLabel townLbl = new JLabel();
    JTextField townFld = new JTextField();
    JLabel regionLbl = new JLabel();
    JTextField regionFld = new JTextField();
    JLabel countryLbl = new JLabel();
    JTextField countryFld = new JTextField();	// End of user's data
	
// Licence data
	JLabel licenseIDLbl = new JLabel();
	/**
	 * Created disabled, so its text comes only from setPanelFields. storeLincenseDataFromFields
	 * still copies it back into license on every call.
	 */
	JTextField licenseIDFld = new JTextField();
    JLabel licenseShortcutLbl = new JLabel();
    JTextField licenseShortcutFld = new JTextField();
    JLabel validForProductVersionLbl = new JLabel();
    JTextField validForProductVersionFld = new JTextField();
    JLabel licenseTypeLbl = new JLabel();
    JTextField licenseTypeFld = new JTextField();
    JLabel numUsersLbl = new JLabel();
    JTextField numUsersFld = new JTextField();
    JLabel enabledFeaturesLbl = new JLabel();
    JTextField enabledFeaturesFld = new JTextField();
    JLabel expireDateLbl = new JLabel();
    JTextField expireDateFld = new JTextField();
	JLabel modifiedExpireDateLbl = new JLabel();
	JTextField modifiedExpireDateFld = new JTextField();
    JLabel firstStartDateLbl = new JLabel();
    JTextField firstStartDateFld = new JTextField();
    JLabel lastStartDateLbl = new JLabel();
    JTextField lastStartDateFld = new JTextField();
    JLabel licenseCodeLbl = new JLabel();
    JTextField licenseCodeFld = new JTextField();
    JLabel registrationCodeLbl = new JLabel();
    JTextField registrationCodeFld = new JTextField();
    JLabel activationCodeLbl = new JLabel();
    JTextField activationCodeFld = new JTextField();
    JLabel userHomeDirLbl = new JLabel();
    JTextField userHomeDirFld = new JTextField();
    JLabel machineNameLbl = new JLabel();
    JTextField machineNameFld = new JTextField();	// End of license data
	
// Buttons
	JButton clearBtn = new JButton();
    JButton revertBtn = new JButton();
    JButton registerBtn = new JButton();
    JButton transferBtn = new JButton();
    JButton closeBtn = new JButton();
	
// Messages
    JLabel info1Lbl = new JLabel();
    /**
     * info1Lbl, info2Lbl and info3Lbl form the message area: info1Lbl carries the main status,
     * info2Lbl the detail or the server's last connection message, and info3Lbl a closing hint.
     * clearInfoStrings blanks all three.
     */
    JLabel info2Lbl = new JLabel();
    JLabel info3Lbl = new JLabel();

	/**
	* Creates and shows the frame where license data can be edited.
	*/
	public void createInfoFrame() throws Exception {
    // Every component gets a location and size here. However, the panels they are added to use
    // GridLayout, BoxLayout or JPanel's default FlowLayout, and these layout managers compute the
    // bounds themselves, so those coordinates do not decide placement. Text, font, color,
    // alignment and tooltips do take effect.
    titleLbl.setText("Title:");
    titleLbl.setLocation(new Point(1, 13));
    titleLbl.setSize(new Dimension(100, 12));
    titleLbl.setForeground(normal_color);
    titleLbl.setVisible(true);
    titleLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    titleLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    // Tooltip text that starts with <html> is rendered by Swing as HTML, which gives the bold
    // centred heading above a horizontal rule.
    titleLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Title</p><hr>Mrs, Mr, Señor....</html>");
    titleLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    titleFld.setLocation(new Point(105, 10));
    titleFld.setSize(new Dimension(60, 18));
    titleFld.setVisible(true);
  	titleFld.setBackground(fieldBackground_color);
  	titleFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    titleFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Title</p><hr>Mrs, Mr, Señor....</html>");
    // Enables Swing's default drag support, so selected text can be dragged out of the field into
    // another component.
    titleFld.setDragEnabled(true);

    // An asterisk in a label marks a value that isLicenseInfoComplete counts when empty: name,
    // firstname, company name, address, email, zip, town and country, plus the license code.
    nameLbl.setText("Name *:");
    nameLbl.setLocation(new Point(1, 33));
    nameLbl.setSize(new Dimension(100, 12));
    nameLbl.setForeground(normal_color);
    nameLbl.setVisible(true);
    nameLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    nameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    nameLbl.setToolTipText("Your name");
    nameLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    nameFld.setLocation(new Point(105, 30));
    nameFld.setSize(new Dimension(130, 18));
    nameFld.setVisible(true);
  	nameFld.setBackground(fieldBackground_color);
  	nameFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    nameFld.setToolTipText("Your Name");
    nameFld.setDragEnabled(true);

    firstnameLbl.setText("Firstname *:");
    firstnameLbl.setLocation(new Point(1, 53));
    firstnameLbl.setSize(new Dimension(100, 12));
    firstnameLbl.setForeground(normal_color);
    firstnameLbl.setVisible(true);
    firstnameLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    firstnameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    firstnameLbl.setToolTipText("Your First Name");
    firstnameLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    firstnameFld.setLocation(new Point(105, 50));
    firstnameFld.setSize(new Dimension(130, 18));
    firstnameFld.setVisible(true);
  	firstnameFld.setBackground(fieldBackground_color);
  	firstnameFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    firstnameFld.setToolTipText("Your First Name");
    firstnameFld.setDragEnabled(true);

    companynameLbl.setText("Company Name *:");
    companynameLbl.setLocation(new Point(1, 73));
    companynameLbl.setSize(new Dimension(100, 12));
    companynameLbl.setForeground(normal_color);
    companynameLbl.setVisible(true);
    companynameLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    companynameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    companynameLbl.setToolTipText("Your Company's Name, or 'Private'");
    companynameLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    companynameFld.setLocation(new Point(105, 70));
    companynameFld.setSize(new Dimension(130, 18));
    companynameFld.setVisible(true);
  	companynameFld.setBackground(fieldBackground_color);
  	companynameFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    companynameFld.setToolTipText("Your Company's Name, or 'Private'");
    companynameFld.setDragEnabled(true);

    addressLbl.setText("Address *:");
    addressLbl.setLocation(new Point(1, 93));
    addressLbl.setSize(new Dimension(100, 12));
    addressLbl.setForeground(normal_color);
    addressLbl.setVisible(true);
    addressLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    addressLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    addressLbl.setToolTipText("Your Address");
    addressLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    addressFld.setLocation(new Point(105, 90));
    addressFld.setSize(new Dimension(130, 18));
    addressFld.setVisible(true);
  	addressFld.setBackground(fieldBackground_color);
  	addressFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    addressFld.setToolTipText("Your Address");
    addressFld.setDragEnabled(true);

    address2Lbl.setText("Address+:");
    address2Lbl.setLocation(new Point(1, 113));
    address2Lbl.setSize(new Dimension(100, 12));
    address2Lbl.setForeground(normal_color);
    address2Lbl.setVisible(true);
    address2Lbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    address2Lbl.setHorizontalAlignment(SwingConstants.RIGHT);
    address2Lbl.setToolTipText("More Address");
    address2Lbl.setHorizontalTextPosition(SwingConstants.LEFT);

    address2Fld.setLocation(new Point(105, 110));
    address2Fld.setSize(new Dimension(130, 18));
    address2Fld.setVisible(true);
  	address2Fld.setBackground(fieldBackground_color);
  	address2Fld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    address2Fld.setToolTipText("More Address");
    address2Fld.setDragEnabled(true);

    emailLbl.setText("Email *:");
    emailLbl.setLocation(new Point(1, 133));
    emailLbl.setSize(new Dimension(100, 12));
    emailLbl.setForeground(normal_color);
    emailLbl.setVisible(true);
    emailLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    emailLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    emailLbl.setToolTipText("Your Email Address");
    emailLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    emailFld.setLocation(new Point(105, 130));
    emailFld.setSize(new Dimension(130, 18));
    emailFld.setVisible(true);
  	emailFld.setBackground(fieldBackground_color);
  	emailFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    emailFld.setToolTipText("Your Email Address");
    emailFld.setDragEnabled(true);

    phoneLbl.setText("Phone:");
    phoneLbl.setLocation(new Point(1, 153));
    phoneLbl.setSize(new Dimension(100, 12));
    phoneLbl.setForeground(normal_color);
    phoneLbl.setVisible(true);
    phoneLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    phoneLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    phoneLbl.setToolTipText("Your Phone Number");
    phoneLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    phoneFld.setLocation(new Point(105, 150));
    phoneFld.setSize(new Dimension(130, 18));
    phoneFld.setVisible(true);
  	phoneFld.setBackground(fieldBackground_color);
  	phoneFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    phoneFld.setToolTipText("Your Phone Number");
    phoneFld.setDragEnabled(true);

    zipLbl.setText("Zip *:");
    zipLbl.setLocation(new Point(1, 173));
    zipLbl.setSize(new Dimension(100, 12));
    zipLbl.setForeground(normal_color);
    zipLbl.setVisible(true);
    zipLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    zipLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    zipLbl.setToolTipText("Your Zip Code");
    zipLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    zipFld.setLocation(new Point(105, 170));
    zipFld.setSize(new Dimension(130, 18));
    zipFld.setVisible(true);
  	zipFld.setBackground(fieldBackground_color);
  	zipFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    zipFld.setToolTipText("Your Zip Code");
    zipFld.setDragEnabled(true);

    townLbl.setText("Town *:");
    townLbl.setLocation(new Point(1, 193));
    townLbl.setForeground(normal_color);
    townLbl.setVisible(true);
    townLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    townLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    townLbl.setToolTipText("Town");
    townLbl.setSize(new Dimension(100, 12));
    townLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    townFld.setLocation(new Point(105, 190));
    townFld.setSize(new Dimension(130, 18));
    townFld.setVisible(true);
  	townFld.setBackground(fieldBackground_color);
  	townFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    townFld.setToolTipText("Town");
    townFld.setDragEnabled(true);

    regionLbl.setText("Region:");
    regionLbl.setLocation(new Point(1, 213));
    regionLbl.setSize(new Dimension(100, 12));
    regionLbl.setForeground(normal_color);
    regionLbl.setVisible(true);
    regionLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    regionLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    regionLbl.setToolTipText("Region");
    regionLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    regionFld.setLocation(new Point(105, 210));
    regionFld.setSize(new Dimension(130, 18));
    regionFld.setVisible(true);
  	regionFld.setBackground(fieldBackground_color);
  	regionFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    regionFld.setToolTipText("Region");
    regionFld.setDragEnabled(true);

    countryLbl.setText("Country *:");
    countryLbl.setLocation(new Point(1, 233));
    countryLbl.setSize(new Dimension(100, 12));
    countryLbl.setForeground(normal_color);
    countryLbl.setVisible(true);
    countryLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    countryLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    countryLbl.setToolTipText("Country");
    countryLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    countryFld.setLocation(new Point(105, 230));
    countryFld.setSize(new Dimension(130, 18));
    countryFld.setVisible(true);
  	countryFld.setBackground(fieldBackground_color);
  	countryFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    countryFld.setToolTipText("Country");
    countryFld.setDragEnabled(true);
	
    licenseIDLbl.setText("License ID:");
    licenseIDLbl.setLocation(new Point(245, 13));
    licenseIDLbl.setSize(new Dimension(100, 12));
    licenseIDLbl.setForeground(normal_color);
    licenseIDLbl.setVisible(true);
	// License data fields start out disabled, so they can be read but not typed into.
	// licenseCodeFld and registrationCodeFld are not disabled here, and enableEdit never switches
	// the license fields back on, so only those two can take input.
	licenseIDLbl.setEnabled(false);
    licenseIDLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseIDLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    licenseIDLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">The License ID</p></html>");
    licenseIDLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    licenseIDFld.setLocation(new Point(349, 10));
    licenseIDFld.setSize(new Dimension(130, 18));
    licenseIDFld.setVisible(true);
    licenseIDFld.setEnabled(false);
  	licenseIDFld.setBackground(fieldBackground_color);
  	licenseIDFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseIDFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">The License ID</p></html>");
    licenseIDFld.setDragEnabled(true);

    licenseShortcutLbl.setText("Product Shortcut:");
    licenseShortcutLbl.setLocation(new Point(245, 13));
    licenseShortcutLbl.setSize(new Dimension(100, 12));
    licenseShortcutLbl.setForeground(normal_color);
    licenseShortcutLbl.setVisible(true);
	licenseShortcutLbl.setEnabled(false);
    licenseShortcutLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseShortcutLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    licenseShortcutLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Product Shortcut</p><hr>The product's shortcut this license is valid for</html>");
    licenseShortcutLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    licenseShortcutFld.setLocation(new Point(349, 10));
    licenseShortcutFld.setSize(new Dimension(130, 18));
    licenseShortcutFld.setVisible(true);
    licenseShortcutFld.setEnabled(false);
  	licenseShortcutFld.setBackground(fieldBackground_color);
  	licenseShortcutFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseShortcutFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Product Shortcut</p><hr>The product's shortcut this license is valid for</html>");
    licenseShortcutFld.setDragEnabled(true);

    validForProductVersionLbl.setText("Valid For Version:");
    validForProductVersionLbl.setLocation(new Point(245, 33));
    validForProductVersionLbl.setSize(new Dimension(100, 12));
    validForProductVersionLbl.setForeground(normal_color);
    validForProductVersionLbl.setVisible(true);
	validForProductVersionLbl.setEnabled(false);
    validForProductVersionLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    validForProductVersionLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    validForProductVersionLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Valid for Version</p><hr>The product version this license is valid for</html>");
    validForProductVersionLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    validForProductVersionFld.setLocation(new Point(349, 30));
    validForProductVersionFld.setSize(new Dimension(130, 18));
    validForProductVersionFld.setVisible(true);
    validForProductVersionFld.setEnabled(false);
  	validForProductVersionFld.setBackground(fieldBackground_color);
  	validForProductVersionFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    validForProductVersionFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Valid for Version</p><hr>The product version this license is valid for</html>");
    validForProductVersionFld.setDragEnabled(true);

    licenseTypeLbl.setText("License Type:");
    licenseTypeLbl.setLocation(new Point(245, 73));
    licenseTypeLbl.setSize(new Dimension(100, 12));
    licenseTypeLbl.setForeground(normal_color);
    licenseTypeLbl.setVisible(true);
	licenseTypeLbl.setEnabled(false);
    licenseTypeLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseTypeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    licenseTypeLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">License Type</p><hr>0 = Normal; 1 = DEMO</html>");
    licenseTypeLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    licenseTypeFld.setLocation(new Point(349, 70));
    licenseTypeFld.setSize(new Dimension(130, 18));
    licenseTypeFld.setVisible(true);
    licenseTypeFld.setEnabled(false);
  	licenseTypeFld.setBackground(fieldBackground_color);
  	licenseTypeFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseTypeFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">License Type</p><hr>0 = Normal; empty or 1 = DEMO</html>");
    licenseTypeFld.setDragEnabled(true);

    numUsersLbl.setText("Number of Users:");
    numUsersLbl.setLocation(new Point(245, 93));
    numUsersLbl.setSize(new Dimension(100, 12));
    numUsersLbl.setForeground(normal_color);
    numUsersLbl.setVisible(true);
	numUsersLbl.setEnabled(false);
    numUsersLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    numUsersLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    numUsersLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Number of concurrent users</p><hr>0 means not limited</html>");
    numUsersLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    numUsersFld.setLocation(new Point(349, 90));
    numUsersFld.setSize(new Dimension(130, 18));
    numUsersFld.setVisible(true);
    numUsersFld.setEnabled(false);
  	numUsersFld.setBackground(fieldBackground_color);
  	numUsersFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    numUsersFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Number of concurrent users</p><hr>0 means not limited</html>");
    numUsersFld.setDragEnabled(true);

    enabledFeaturesLbl.setText("Features:");
    enabledFeaturesLbl.setLocation(new Point(245, 113));
    enabledFeaturesLbl.setSize(new Dimension(100, 12));
    enabledFeaturesLbl.setForeground(normal_color);
    enabledFeaturesLbl.setVisible(true);
	enabledFeaturesLbl.setEnabled(false);
    enabledFeaturesLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    enabledFeaturesLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    enabledFeaturesLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Enabled Features</p></html>");
    enabledFeaturesLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    enabledFeaturesFld.setLocation(new Point(349, 110));
    enabledFeaturesFld.setSize(new Dimension(130, 18));
    enabledFeaturesFld.setVisible(true);
    enabledFeaturesFld.setEnabled(false);
  	enabledFeaturesFld.setBackground(fieldBackground_color);
  	enabledFeaturesFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    enabledFeaturesFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Enabled Features</p></html>");
    enabledFeaturesFld.setDragEnabled(true);

    expireDateLbl.setText("Expire Date:");
    expireDateLbl.setLocation(new Point(245, 133));
    expireDateLbl.setSize(new Dimension(100, 12));
    expireDateLbl.setForeground(normal_color);
    expireDateLbl.setVisible(true);
	expireDateLbl.setEnabled(false);
    expireDateLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    expireDateLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    // The expire date text is shown exactly as held in license; this class only displays it and
    // does no parsing or range check on the eight-digit value.
    expireDateLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Expire Date</p><hr>YYYYMMDD<br>00000000 means, that it does not expire</html>");
    expireDateLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    expireDateFld.setLocation(new Point(349, 130));
    expireDateFld.setSize(new Dimension(130, 18));
    expireDateFld.setVisible(true);
    expireDateFld.setEnabled(false);
  	expireDateFld.setBackground(fieldBackground_color);
  	expireDateFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    expireDateFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Expire Date</p><hr>YYYYMMDD<br>00000000 means, that it does not expire</html>");
    expireDateFld.setDragEnabled(true);

    modifiedExpireDateLbl.setText("Modified Expire Date:");
    modifiedExpireDateLbl.setLocation(new Point(245, 133));
    modifiedExpireDateLbl.setSize(new Dimension(100, 12));
    modifiedExpireDateLbl.setForeground(normal_color);
    modifiedExpireDateLbl.setVisible(true);
	modifiedExpireDateLbl.setEnabled(false);
    modifiedExpireDateLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    modifiedExpireDateLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    modifiedExpireDateLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Modified Expire Date</p><hr>Expire date when system date was manipulated</html>");
    modifiedExpireDateLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    modifiedExpireDateFld.setLocation(new Point(349, 130));
    modifiedExpireDateFld.setSize(new Dimension(130, 18));
    modifiedExpireDateFld.setVisible(true);
    modifiedExpireDateFld.setEnabled(false);
  	modifiedExpireDateFld.setBackground(fieldBackground_color);
  	modifiedExpireDateFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    modifiedExpireDateFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Modified Expire Date</p><hr>Expire date when system date was manipulated</html>");
    modifiedExpireDateFld.setDragEnabled(true);

	firstStartDateLbl.setText("First Start Date:");
    firstStartDateLbl.setLocation(new Point(245, 153));
    firstStartDateLbl.setSize(new Dimension(100, 12));
    firstStartDateLbl.setForeground(normal_color);
    firstStartDateLbl.setVisible(true);
	firstStartDateLbl.setEnabled(false);
    firstStartDateLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    firstStartDateLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    firstStartDateLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">First Start Date</p><hr>YYYYMMDD</html>");
    firstStartDateLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    firstStartDateFld.setLocation(new Point(349, 150));
    firstStartDateFld.setSize(new Dimension(130, 18));
    firstStartDateFld.setVisible(true);
    firstStartDateFld.setEnabled(false);
  	firstStartDateFld.setBackground(fieldBackground_color);
  	firstStartDateFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    firstStartDateFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">First Start Date</p><hr>YYYYMMDD</html>");
    firstStartDateFld.setDragEnabled(true);

	lastStartDateLbl.setText("Last Start Date:");
    lastStartDateLbl.setLocation(new Point(245, 173));
    lastStartDateLbl.setSize(new Dimension(100, 12));
    lastStartDateLbl.setForeground(normal_color);
    lastStartDateLbl.setVisible(true);
	lastStartDateLbl.setEnabled(false);
    lastStartDateLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    lastStartDateLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    lastStartDateLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Last Start Date</p><hr>YYYYMMDD</html>");
    lastStartDateLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    lastStartDateFld.setLocation(new Point(349, 170));
    lastStartDateFld.setSize(new Dimension(130, 18));
    lastStartDateFld.setVisible(true);
    lastStartDateFld.setEnabled(false);
  	lastStartDateFld.setBackground(fieldBackground_color);
  	lastStartDateFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    lastStartDateFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Last Start Date</p><hr>YYYYMMDD</html>");
    lastStartDateFld.setDragEnabled(true);

    licenseCodeLbl.setText("License Code *:");
    licenseCodeLbl.setLocation(new Point(245, 193));
    licenseCodeLbl.setSize(new Dimension(100, 12));
    licenseCodeLbl.setForeground(normal_color);
    licenseCodeLbl.setVisible(true);
    licenseCodeLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    licenseCodeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    licenseCodeLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">License Code</p><hr>Enter purchased License Code</html>");
    licenseCodeLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    licenseCodeFld.setLocation(new Point(349, 190));
    licenseCodeFld.setSize(new Dimension(130, 18));
    licenseCodeFld.setVisible(true);
  	licenseCodeFld.setBackground(fieldBackground_color);
  	// The code field uses a different font family from the other fields; if that font is not
  	// installed, AWT substitutes a default font when the text is drawn.
  	licenseCodeFld.setFont(new Font("Monaco", Font.PLAIN, 10));
    licenseCodeFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">License Code</p><hr>Enter purchased License Code</html>");
    licenseCodeFld.setDragEnabled(true);

	registrationCodeLbl.setText("Registration Code:");
    registrationCodeLbl.setLocation(new Point(245, 213));
    registrationCodeLbl.setSize(new Dimension(100, 12));
    registrationCodeLbl.setForeground(normal_color);
    registrationCodeLbl.setVisible(true);
    registrationCodeLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    registrationCodeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    registrationCodeLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Registration Code</p><hr>Enter purchased Registration Code</html>");
    registrationCodeLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    registrationCodeFld.setLocation(new Point(349, 210));
    registrationCodeFld.setSize(new Dimension(130, 18));
    registrationCodeFld.setVisible(true);
  	registrationCodeFld.setBackground(fieldBackground_color);
  	registrationCodeFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    registrationCodeFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Registration Code</p><hr>Enter purchased Registration Code</html>");
    registrationCodeFld.setDragEnabled(true);

	activationCodeLbl.setText("Activation Code:");
    activationCodeLbl.setLocation(new Point(245, 233));
    activationCodeLbl.setSize(new Dimension(100, 12));
    activationCodeLbl.setForeground(normal_color);
    activationCodeLbl.setVisible(true);
	activationCodeLbl.setEnabled(false);
    activationCodeLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    activationCodeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    activationCodeLbl.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Activation Code</p><hr>The Product Activation Code - returned from License Server</html>");
    activationCodeLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    activationCodeFld.setLocation(new Point(349, 230));
    activationCodeFld.setSize(new Dimension(130, 18));
    activationCodeFld.setVisible(true);
    activationCodeFld.setEnabled(false);
  	activationCodeFld.setBackground(fieldBackground_color);
  	activationCodeFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    activationCodeFld.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Activation Code</p><hr>The Product Activation Code - returned from License Server</html>");
    activationCodeFld.setDragEnabled(true);

	// Set to false here, so the home directory and machine name widgets are hidden and, further
	// down, are not added to licensePanel. storeLincenseDataFromFields still reads their text, and
	// setPanelFields still fills it.
	Boolean isAdmin = false;				// Shows the user home dir and machine name fields

	userHomeDirLbl.setText("User Home Dir:");
    userHomeDirLbl.setLocation(new Point(245, 253));
    userHomeDirLbl.setSize(new Dimension(100, 12));
    userHomeDirLbl.setForeground(normal_color);
    userHomeDirLbl.setVisible(isAdmin);
    userHomeDirLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    userHomeDirLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    userHomeDirLbl.setToolTipText("User's Home directory");
    userHomeDirLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    userHomeDirFld.setLocation(new Point(349, 250));
    userHomeDirFld.setSize(new Dimension(130, 18));
    userHomeDirFld.setVisible(isAdmin);
  	userHomeDirFld.setBackground(fieldBackground_color);
  	userHomeDirFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    userHomeDirFld.setToolTipText("User's Home directory");
    userHomeDirFld.setDragEnabled(true);

	machineNameLbl.setText("Machine Name:");
    machineNameLbl.setLocation(new Point(245, 273));
    machineNameLbl.setSize(new Dimension(100, 12));
    machineNameLbl.setForeground(normal_color);
    machineNameLbl.setVisible(isAdmin);
    machineNameLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
    machineNameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    machineNameLbl.setToolTipText("The machine's name");
    machineNameLbl.setHorizontalTextPosition(SwingConstants.LEFT);

    machineNameFld.setLocation(new Point(349, 270));
    machineNameFld.setSize(new Dimension(130, 18));
    machineNameFld.setVisible(isAdmin);
  	machineNameFld.setBackground(fieldBackground_color);
  	machineNameFld.setFont(new Font("SansSerif", Font.PLAIN, 10));
    machineNameFld.setToolTipText("The machine's name");
    machineNameFld.setDragEnabled(true);
	
	// Buttons
	clearBtn.setText("Clear Data");
    // buttonPanel keeps JPanel's default FlowLayout, which lines the buttons up in add order, so
    // this location and the identical ones of the other buttons do not decide where they appear.
    clearBtn.setLocation(new Point(20, 400));
    clearBtn.setVisible(true);
    clearBtn.setFont(new Font("Dialog", Font.PLAIN, 10));
    clearBtn.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Clear all Registration data</html>");
	clearBtn.setSize(new Dimension(110, 22));

	revertBtn.setText("Revert");
    revertBtn.setLocation(new Point(200, 400));
    revertBtn.setVisible(true);
    revertBtn.setFont(new Font("Dialog", Font.PLAIN, 10));
    revertBtn.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Revert to last saved license information</html>");
	revertBtn.setSize(new Dimension(110, 22));

	registerBtn.setText("Register");
    registerBtn.setLocation(new Point(380, 400));
    registerBtn.setVisible(true);
    registerBtn.setFont(new Font("Dialog", Font.PLAIN, 10));
    registerBtn.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Send Registration Information</p>This will send your registration information<br>to the license server for validation.</html>");
	registerBtn.setSize(new Dimension(110, 22));

	transferBtn.setText("Transfer");
    transferBtn.setLocation(new Point(380, 400));
    transferBtn.setVisible(true);
    transferBtn.setFont(new Font("Dialog", Font.PLAIN, 10));
    transferBtn.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\">Transfer this License</p>This will reset registration information<br>and enables to transfer the license<br>to another machine or user.</html>");
	transferBtn.setSize(new Dimension(110, 22));

	closeBtn.setText("Close");
    closeBtn.setLocation(new Point(380, 400));
    closeBtn.setVisible(true);
    closeBtn.setFont(new Font("Dialog", Font.PLAIN, 10));
    closeBtn.setToolTipText("<html><p style=\"text-align:center;font-size:11pt;font-weight:bold;color:#003366\"> Close this window </html>");
	closeBtn.setSize(new Dimension(110, 22));

    // Here are the info lines
    info1Lbl.setText("");
    // All three info labels share the origin point because the BoxLayout of infoPanel stacks them
    // vertically in add order.
    info1Lbl.setLocation(new Point(0, 0));
    info1Lbl.setSize(new Dimension(500, 12));
    info1Lbl.setForeground(normal_color);
    info1Lbl.setVisible(true);
    info1Lbl.setFont(new Font("SansSerif", Font.PLAIN, 11));
    info1Lbl.setHorizontalAlignment(SwingConstants.LEFT);
    info1Lbl.setToolTipText("");
    info1Lbl.setHorizontalTextPosition(SwingConstants.LEFT);

    info2Lbl.setText("");
    info2Lbl.setLocation(new Point(0, 0));
    info2Lbl.setSize(new Dimension(500, 12));
    info2Lbl.setForeground(normal_color);
    info2Lbl.setVisible(true);
    info2Lbl.setFont(new Font("SansSerif", Font.PLAIN, 11));
    info2Lbl.setHorizontalAlignment(SwingConstants.LEFT);
    info2Lbl.setToolTipText("");
    info2Lbl.setHorizontalTextPosition(SwingConstants.LEFT);

    info3Lbl.setText("");
    info3Lbl.setLocation(new Point(0, 0));
    info3Lbl.setSize(new Dimension(500, 12));
    info3Lbl.setForeground(normal_color);
    info3Lbl.setVisible(true);
    info3Lbl.setFont(new Font("SansSerif", Font.PLAIN, 11));
    info3Lbl.setHorizontalAlignment(SwingConstants.LEFT);
    info3Lbl.setToolTipText("");
    info3Lbl.setHorizontalTextPosition(SwingConstants.LEFT);


	// Building the frame
	frame = new JFrame(licenseFrameTitle);
	frame.setResizable(true);
	frame.setFont(new Font("SansSerif", Font.PLAIN, 10));
	frame.setBounds(100, 100, 700, 700);
    // DO_NOTHING_ON_CLOSE leaves closing to the window listener added below. That listener hides
    // and disposes the frame and clears the open flag in mainXSLTFrame, so a close through the
    // title bar and a close through the Close button go through the same steps.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    JPanel panel = new JPanel();
    // Stacks three parts from top to bottom in add order: the two-column field area, the button
    // row and the titled info box.
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
	panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    panel.setOpaque(true);
    frame.setContentPane(panel);
	
	JPanel columnsPanel = new JPanel();
	// One row and two columns, with user data on the left and license data on the right, and a
	// 3-pixel gap between them.
	columnsPanel.setLayout(new GridLayout(1, 2, 3, 3));
    columnsPanel.setOpaque(true);
	panel.add(columnsPanel);
	
	JPanel userPanel = new JPanel();
	// Twelve rows hold exactly the twelve label and field pairs added below. GridLayout fills the
	// grid row by row, so the add order decides which label stands beside which field.
	userPanel.setLayout(new GridLayout(12, 2, 3, 3));	// 12 rows, 2 columns, 3 horizontal gap, 3 vertical gap
    userPanel.setBorder(BorderFactory.createCompoundBorder(
			  BorderFactory.createTitledBorder(" User's Data "),
		 	  BorderFactory.createEmptyBorder(5,5,5,5)));
    userPanel.setVisible(true);
	// Giving the same value as minimum, preferred and maximum size asks the surrounding layouts to
	// keep this panel at 300 by 300 instead of stretching or shrinking it.
	Dimension userPanelSize = new Dimension(300, 300);
    userPanel.setMinimumSize(userPanelSize);
    userPanel.setPreferredSize(userPanelSize);
    userPanel.setMaximumSize(userPanelSize);
    columnsPanel.add(userPanel);
	
	JPanel licensePanel = new JPanel();
	// Thirteen rows fit the thirteen pairs added below while isAdmin is false. With a non-zero row
	// count, GridLayout derives the column count from the number of components. Adding the two
	// admin pairs would make 30 components, giving ceil(30 / 13) = 3 columns and breaking the
	// label and field pairing.
	licensePanel.setLayout(new GridLayout(13, 2, 3, 3));	// 13 rows, 2 columns, 3 horizontal gap, 3 vertical gap
    licensePanel.setBorder(BorderFactory.createCompoundBorder(
			  BorderFactory.createTitledBorder(" License Data "),
		 	  BorderFactory.createEmptyBorder(5,5,5,5)));
    licensePanel.setVisible(true);
	Dimension licensePanelSize = new Dimension(300, 300);
    licensePanel.setMinimumSize(licensePanelSize);
    licensePanel.setPreferredSize(licensePanelSize);
    licensePanel.setMaximumSize(licensePanelSize);
    columnsPanel.add(licensePanel);

	// Adding user's data fields
	userPanel.add(titleLbl);
	userPanel.add(titleFld);
	userPanel.add(nameLbl);
	userPanel.add(nameFld);
	userPanel.add(firstnameLbl);
	userPanel.add(firstnameFld);
	userPanel.add(companynameLbl);
	userPanel.add(companynameFld);
	userPanel.add(addressLbl);
	userPanel.add(addressFld);
	userPanel.add(address2Lbl);
	userPanel.add(address2Fld);
	userPanel.add(emailLbl);
	userPanel.add(emailFld);
	userPanel.add(phoneLbl);
	userPanel.add(phoneFld);
	userPanel.add(zipLbl);
	userPanel.add(zipFld);
	userPanel.add(townLbl);
	userPanel.add(townFld);
	userPanel.add(regionLbl);
	userPanel.add(regionFld);
	userPanel.add(countryLbl);
	userPanel.add(countryFld);

	// Adding license data fields
	licensePanel.add(licenseIDLbl);
	licensePanel.add(licenseIDFld);
	// The two struts fill both cells of one grid row, which leaves an empty row as a visual gap.
	// The same pattern further down separates the dates from the codes.
	licensePanel.add(Box.createVerticalStrut(10));		// A filler
	licensePanel.add(Box.createVerticalStrut(10));		// A filler
	licensePanel.add(licenseShortcutLbl);
	licensePanel.add(licenseShortcutFld);
	licensePanel.add(validForProductVersionLbl);
	licensePanel.add(validForProductVersionFld);
	licensePanel.add(licenseTypeLbl);
	licensePanel.add(licenseTypeFld);
	licensePanel.add(numUsersLbl);
	licensePanel.add(numUsersFld);
	licensePanel.add(enabledFeaturesLbl);
	licensePanel.add(enabledFeaturesFld);
	licensePanel.add(expireDateLbl);
	licensePanel.add(expireDateFld);
	licensePanel.add(firstStartDateLbl);
	licensePanel.add(firstStartDateFld);
	licensePanel.add(lastStartDateLbl);
	licensePanel.add(lastStartDateFld);
	licensePanel.add(Box.createVerticalStrut(10));		// A filler
	licensePanel.add(Box.createVerticalStrut(10));		// A filler
	licensePanel.add(licenseCodeLbl);
	licensePanel.add(licenseCodeFld);
	licensePanel.add(activationCodeLbl);
	licensePanel.add(activationCodeFld);
	// Only when isAdmin is set are the home directory and machine name rows added. Their labels
	// and fields were also made visible with the same flag above.
	if ( isAdmin == true ) {
		licensePanel.add(userHomeDirLbl);
		licensePanel.add(userHomeDirFld);
		licensePanel.add(machineNameLbl);
		licensePanel.add(machineNameFld);
	}

	// All Buttons
	JPanel buttonPanel = new JPanel();
	panel.add(buttonPanel);
	buttonPanel.add(clearBtn);
	buttonPanel.add(revertBtn);
	// An invisible strut 100 pixels wide separates the Clear and Revert pair from the Transfer,
	// Register and Close group within the FlowLayout row.
	buttonPanel.add(Box.createHorizontalStrut(100));		// A filler
	buttonPanel.add(transferBtn);
	buttonPanel.add(registerBtn);
	buttonPanel.add(Box.createHorizontalStrut(10));		// A filler
	buttonPanel.add(closeBtn);
		
	// Info label
	JPanel infoPanel = new JPanel();
	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
	// Centre alignment lets the BoxLayout of the parent panel centre this box, which has a fixed
	// width, beneath the wider column area.
	infoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    infoPanel.setBorder(BorderFactory.createCompoundBorder(
			  BorderFactory.createTitledBorder(" Info "),
		 	  BorderFactory.createEmptyBorder(5,5,5,5)));
	// 500 by 80 is fixed as minimum, preferred and maximum size, which leaves room for the three
	// 12-pixel message lines inside the titled border.
	Dimension infoPanelSize = new Dimension(500, 80);
    infoPanel.setMinimumSize(infoPanelSize);
    infoPanel.setPreferredSize(infoPanelSize);
    infoPanel.setMaximumSize(infoPanelSize);

	// All labels
	infoPanel.add(info1Lbl);
	infoPanel.add(info2Lbl);
	infoPanel.add(info3Lbl);
	panel.add(infoPanel);
		
	// pack() resizes the frame to the preferred sizes of its layouts, replacing the 700 by 700
	// from setBounds; the position set by setBounds is kept.
	frame.pack();									// size the frame
	frame.setVisible(true);		// show the frame

	// Adding mouse listeners, that are ready to respond to a button-click event
	clearBtn.addMouseListener(new MouseAdapter() {
		// Clicks are handled through a MouseListener rather than an ActionListener, so each
		// handler checks isEnabled() itself before acting. Pressing the button with the keyboard
		// does not reach these handlers.
		public void mouseClicked(MouseEvent event) {
			clearBtnMouseClicked(event);
		}
	});
	revertBtn.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
			revertBtnMouseClicked(event);
		}
	});
	registerBtn.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
			registerBtnMouseClicked(event);
		}
	});
	transferBtn.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
			transferBtnMouseClicked(event);
		}
	});
	closeBtn.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
			closeBtnMouseClicked(event);
		}
	});

	// This listens to key released events:
	licenseCodeFld.addKeyListener(new KeyAdapter() {
		// The code is copied into license on every key release, so license already holds the typed
		// code before Register is pressed. Text dropped into the field by drag and drop involves
		// no key release and reaches license only when storeLincenseDataFromFields runs.
		public void keyReleased(KeyEvent event) {
			license.setLicenseCode(licenseCodeFld.getText());
		}
	});
	activationCodeFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
			license.setActivationCode(activationCodeFld.getText());
		}
	});
	titleFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    // Typing in any user data field wipes the previous status messages first, then stores
		    // the new value, so the result messages of an earlier Register or Transfer do not
		    // linger while editing.
		    clearInfoStrings();
			license.setTitle(titleFld.getText());
		}
	});
	nameFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setName(nameFld.getText());
		}
	});
	firstnameFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setFirstname(firstnameFld.getText());
		}
	});
	companynameFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setCompanyname(companynameFld.getText());
		}
	});
	addressFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setAddress(addressFld.getText());
		}
	});
	address2Fld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setAddress2(address2Fld.getText());
		}
	});
	emailFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setEmail(emailFld.getText());
		}
	});
	phoneFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setPhone(phoneFld.getText());
		}
	});
	zipFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setZip(zipFld.getText());
		}
	});
	townFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setTown(townFld.getText());
		}
	});
	regionFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setRegion(regionFld.getText());
		}
	});
	countryFld.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
		    clearInfoStrings();
			license.setCountry(countryFld.getText());
		}
	});
	// and now the WindowListener for our frame
	frame.addWindowListener(new WindowAdapter() {
	    // Runs when the user closes the window from its title bar; DO_NOTHING_ON_CLOSE above
	    // leaves all of the work to thisWindowClosing.
	    public void windowClosing(WindowEvent event) {
				thisWindowClosing(event);
	    }
	});

	// Initiating data fields
    if ( readLicense() == -1 ) {		// No license exists
	    enableEdit(false, true);
		licenseCodeFld.setEnabled(true);
		clearBtn.setEnabled(true);
		registerBtn.setEnabled(true);
		transferBtn.setEnabled(false);
		info1Lbl.setForeground(red_color);
		info1Lbl.setText("Sorry! No lisense file could be found!");
		info2Lbl.setText("Please contact your license issuer and reenter your personal license code!");
		return;
	}
	// Check, if license information can be decoded
	int decode = decodeLicenseInfo(
		license.getLicenseCode(),
		getLicenseShortcut(),
		getValidForProductVersion(),
		getLicenseType(),
		getNumUsers(),
		getEnabledFeatures(),
		getExpireDate()
	);
	// The stored code is decoded against the shortcut, version, type, user count, features and
	// expire date. A result of 0 or -100 leads to the fields being filled; any other result locks
	// the fields and shows the number.
	if ( decode == 0 || decode == -100 ) {
		// 0 and -100 are accepted
		setPanelFields();
    } else {
	    // This branch matches the missing-file case except that Transfer stays enabled. The fields
	    // are not filled from license here, so they stay empty.
	    enableEdit(false, true);
		licenseCodeFld.setEnabled(true);
		clearBtn.setEnabled(true);
		registerBtn.setEnabled(true);
		transferBtn.setEnabled(true);
		info1Lbl.setForeground(red_color);
		info1Lbl.setText("Sorry! The error " + decode + " occured while decoding the license information!");
		info2Lbl.setText("Please contact license issuer!");
		return;
	}

}

	/**
	* Executed, whenever the Window is closed
	*
	* @param e    A window event
	*/
    void thisWindowClosing(WindowEvent e) {
		// The window is hidden before it is disposed. The static frame variable keeps its
		// reference after dispose, and a later createInfoFrame call replaces it with a new frame.
		frame.setVisible(false);		// hide the Frame
		frame.dispose();				// free the system resources

		// Resetting library variable:
		mainXSLTFrame.userLicenseUserInfo_isOpen = false;
    }

	/**
	* Counts the missing required license fields.
	* <p>
	* Checks name, firstname, company name, address, email,
	* zip, town, country, and licence code.
	* <p>
	* @return 0 = license is complete; number of missing user data fields,
	* plus 100 if the license code is missing
	*/
	public int isLicenseInfoComplete() {
		// Each empty required user field adds 1 and an empty license code adds 100. For example,
		// an empty email and zip with a code present give 2, and the same with no code give 102,
		// so result >= 100 means the code is missing. Title, address2, phone and region are not
		// checked. Every getter must return a non-null string because equals is called on the
		// result.
		int result = 0;
		if (license.getName().equals("")) result++;
		if (license.getFirstname().equals("")) result++;
		if (license.getCompanyname().equals("")) result++;
		if (license.getAddress().equals("")) result++;
		if (license.getEmail().equals("")) result++;
		if (license.getZip().equals("")) result++;
		if (license.getTown().equals("")) result++;
		if (license.getCountry().equals("")) result++;
		if (license.getLicenseCode().equals("")) result = result + 100;

		return result;
	}


	/**
	 * Resets the text and color of all three message labels, then repaints them at once with
	 * paintImmediately. The cleared lines therefore show even while the calling handler goes on
	 * blocking the event thread, for example during the server query in registerBtnMouseClicked.
	 */
	public void clearInfoStrings() {
	    info1Lbl.setText("");
	    info1Lbl.setForeground(normal_color);			// black
	    info2Lbl.setText("");
	    info2Lbl.setForeground(normal_color);			// black
	    info3Lbl.setText("");
	    info3Lbl.setForeground(normal_color);			// black
		info1Lbl.invalidate();
		info1Lbl.paintImmediately(info1Lbl.getVisibleRect());
		info2Lbl.invalidate();
		info2Lbl.paintImmediately(info2Lbl.getVisibleRect());
		info3Lbl.invalidate();
		info3Lbl.paintImmediately(info3Lbl.getVisibleRect());

	}

	/**
	* If license is new, its information will be tested.
	*/
	private void setNewLicenseInfo(String newLicenseCode) {
		// Check licenseCode
		if ( newLicenseCode.equals("") ) {
			// An empty code is reported without calling decodeLicenseInfo, and the fields are left
			// untouched.
			info2Lbl.setText("No license code set");
			info2Lbl.setForeground(red_color);
			return;
		}
		// Only the code is passed; the other six license values are given as null, and the result
		// picks one of the branches below.
		int result = decodeLicenseInfo(
			newLicenseCode,
			null,
			null,
			null,
			null,
			null,
			null
		);
		// default is written first, but Java matches the case labels whatever their order, so it
		// runs only for results other than -1 to -4, including 0. It restores normal colors,
		// refills the fields and, for a code not starting with '*', Base64-decodes the code and
		// passes the bytes to unmix. An exception from either call turns the message into
		// 'invalid'.
		switch ( result ) {
			default: info2Lbl.setForeground(normal_color);
				licenseCodeFld.setForeground(normal_color);
				setPanelFields();
				try {
					// A code beginning with '*' skips the Base64 and unmix check and is reported
					// as OK directly.
					if ( ! newLicenseCode.startsWith("*") ) {
						unmix(Base64.decode(newLicenseCode));
					}
		    		info2Lbl.setText("License Code is OK");
		    		info2Lbl.setForeground(normal_color);	// black
				} catch (Exception e) {
		    		info2Lbl.setText("License Code is invalid");
		    		info2Lbl.setForeground(red_color);			// Red
				}
				// Every branch ends with its own return, so no branch falls through into the next
				// case.
				return;
			case -1: info2Lbl.setForeground(red_color);
				info2Lbl.setText("License Code is empty");
				return;
			case -2: info2Lbl.setForeground(red_color);
				info2Lbl.setText("License Code is incomplete or invalid");
				licenseCodeFld.setForeground(red_color);
				return;
			case -3: info2Lbl.setForeground(red_color);
				info2Lbl.setText("License Code is invalid");
				licenseCodeFld.setForeground(red_color);
				return;
			case -4: info2Lbl.setForeground(red_color);
				info2Lbl.setText("License Code Is Invalid");
				licenseCodeFld.setForeground(red_color);
				return;
		}
	}

	/**
	* Executed, whenever the 'clear all data' button is pressed
	*
	* @param e    A mouse event
	*/
    public void clearBtnMouseClicked(MouseEvent e) {
        // The disabled check keeps the handler from acting on a click while the button is greyed
        // out.
        if ( clearBtn.isEnabled() == false ) {
            return;
        }
		// Clears license in memory only; the license file is untouched until Register or Transfer
		// writes it, so Revert can still reload the stored values. The ID becomes "-1" and the
		// license type "", which is not "0", so setPanelFields then shows an empty code field.
		my_clearLicenseData();
		setPanelFields();
	}

	/**
	* Executed, whenever the 'revert' button is pressed
	*
	* @param e    A mouse event
	*/
    public void revertBtnMouseClicked(MouseEvent e) {
        if ( revertBtn.isEnabled() == false ) {
            return;
        }
		// Reloads license from the license file, redisplays it and reruns the code check so that
		// info2Lbl and the code field color match the reloaded code.
		readLicense();
		setPanelFields();
		setNewLicenseInfo(license.getLicenseCode());
	}

	/**
	* Executed, whenever the 'Register' button is pressed
	*
	* @param e    A mouse event
	*/
    public void registerBtnMouseClicked(MouseEvent e) {
        if ( registerBtn.isEnabled() == false ) {
            return;
        }

		// The old messages are cleared, then all field contents are copied into license, so the
		// server query below uses what is on screen and not only what the key listeners stored.
		clearInfoStrings();
		storeLincenseDataFromFields();		// Read data into 'license'

		// With no code, the user data entered so far is still written to the license file before
		// the error is shown; no server call is made.
		if ( (license.getLicenseCode()).equals("") )			// No Code to register
		{
			writeLicenseFile(licenseFilePath);
			info1Lbl.setForeground(red_color);
			info1Lbl.setText("Sorry! Your given license information is not complete!");
			info2Lbl.setForeground(red_color);
			info2Lbl.setText("Please enter a valid license code!");
			return;
		}

		// paintImmediately draws the waiting message right away because the server call below
		// blocks the event thread, and a normal repaint would only appear after the handler
		// returns.
		info1Lbl.setText("Communicating with License Server. Please wait...");
		info1Lbl.invalidate();
		info1Lbl.paintImmediately(info1Lbl.getVisibleRect());

		// The shortcut, code and ID go to the server; 0 means the query succeeded, and negative
		// values select the error texts in the else branch below.
		int result = UserLicDBconnect.getLicenseInfo(
			license.getLicenseShortcut(),
			license.getLicenseCode(),
			license.getLicenseID()
		);
		if ( result == 0 ) {						// Result = Successful connection
			String dbState = UserLicDBconnect.getDBState();
			// dbState must be a decimal integer string; any other text makes new Integer throw
			// NumberFormatException out of this handler. A state of 0 or below means the code is
			// not accepted.
			int actionState = new Integer(dbState).intValue();
			if ( actionState <= 0 ) {
				info1Lbl.setText("Sorry! This is not a valid License Code!");
				info2Lbl.setText("Please try again!");
				return;												
			}
			// For a DEMO license (type "1") only state 2 passes. For example, state 1 shows
			// 'waiting for approval', and state 3 or 4 shows 'may not register' and returns. For
			// any other type, every state above 0 reaches the switch that follows.
			if ( (license.getLicenseType()).equals("1") ) {
				switch ( actionState ) {
					case 1:	info1Lbl.setText("Sorry! This License Code is waiting for 'approval'!");
						info2Lbl.setText("Please try later!");
						return;
					case 2:
						break;
					case 3:	info1Lbl.setText("Sorry! You may not register this License Code!");
						info2Lbl.setText("Please try again!");
						return;
					default: info1Lbl.setText("Sorry! You may not register this License Code!");
						info2Lbl.setText("Please try again!");
						return;
				}
			}
			// State 1 is rejected for every type, and any other positive state, such as 2 or 3 for
			// a non-DEMO license, continues to the update.
			switch ( actionState ) {
				case 1:	info1Lbl.setText("Sorry! This License Code is waiting for 'approval'!");
					info2Lbl.setText("Please try later!");
					return;
				default:
					// *** OK ***
					break;
			}
		}
		else {		// Error
			// Each error result sets a message, and most take the server's last connection message
			// as the detail. -1 returns inside the switch, and every other value breaks out and
			// then returns after it, so no error result continues to the update.
			switch ( result ) {
				case -1: info1Lbl.setText("Sorry! The License-, product code or ID are invalid!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
						return;
				case -2: info1Lbl.setText("Sorry! Could not query the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -3: info1Lbl.setText("Sorry! An error occured Querying the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -4: info1Lbl.setText("Sorry! The License Server returned an unknown response!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -5:
				case -6:
				case -7: info1Lbl.setText("Sorry! An unexpected error occured!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
        			case -10: info1Lbl.setText("Sorry! This License Code is already in use!");
					info2Lbl.setText("Please try again!");
					break;
				case -11: info1Lbl.setText("Sorry! This License Code is already installed on a machine!");
					info2Lbl.setText("Please try again!");
					break;
				case -12: info1Lbl.setText("Sorry! This License Code is already registered on an other machine!");
					info2Lbl.setText("Please try again!");
					break;
				default: info1Lbl.setText("Sorry! The unknown error " + result + " occured while querying the License Server!");
					info2Lbl.setText("Please try again!");
					break;
			}
			return;
		}
		// --------------------------------------- All information is given and OK --------------------------------------

		// OK - Now update data base information
		String licenseID = "";
		String licenseCode = "";
		String licenseShortcut = "";
		String validForProductVersion = "";
		String licenseType = "";
		String numUsers = "";
		String enabledFeatures = "";
		String expireDate = "";
		String firstStartDate = "";
		String lastStartDate = "";
		String registrationCode = "";
		String activationCode = "";
		String userHomeDir = "";
		String machineName = "";

		// These values are read through getters of UserLicDBconnect that take no arguments, after
		// getLicenseInfo returned 0, and they are what the rest of the handler stores. Their order
		// does not matter, but they must be read before the update call below.
		licenseID = UserLicDBconnect.getLicenseID();
		licenseCode = UserLicDBconnect.getLicenseCode();
		licenseShortcut = UserLicDBconnect.getLicenseShortcut();
		validForProductVersion = UserLicDBconnect.getValidForProductVersion();
		licenseType = UserLicDBconnect.getLicenseType();
		numUsers = UserLicDBconnect.getNumUsers();
		enabledFeatures = UserLicDBconnect.getEnabledFeatures();
		expireDate = UserLicDBconnect.getExpireDate();
		firstStartDate = UserLicDBconnect.getFirstStartDate();
		lastStartDate = UserLicDBconnect.getLastStartDate();
		registrationCode = UserLicDBconnect.getRegistrationCode();
		activationCode = UserLicDBconnect.getActivationCode();
		userHomeDir = UserLicDBconnect.getUserHome();
		machineName = UserLicDBconnect.getMachineName();

		// Check, if license information can be decoded
		int decode = decodeLicenseInfo(licenseCode, licenseShortcut, validForProductVersion, licenseType,
							numUsers, enabledFeatures, expireDate);
		// Only 0 is accepted here, whereas createInfoFrame also accepts -100 at startup, so a -100
		// result stops the registration.
		if ( decode != 0 ) {	// error
			info1Lbl.setText("Sorry! The error " + decode + " occured while decoding the license information!");
			info2Lbl.setText("Please contact license issuer!");
			return;
		}

		// Now UPDATE Database:
		if ( (license.getUserHomeDir()).equals("") ) {		// User has not specified a user home dir
			if ( userHomeDir.equals("") ) {	// Data Base has no user home specified
				license.setUserHomeDir(System.getProperty("user.home"), false);
			} else {								// take Data Base entry
				license.setUserHomeDir(userHomeDir, false);
			}
		}
		try {
			// The machine name is always replaced by the local host name, even if license already
			// held one; if the lookup throws, an empty name is stored.
			String hostname = InetAddress.getLocalHost().getHostName();
			license.setMachineName( hostname, false );
		} catch (Exception ex) {
			license.setMachineName( "", false );
		}

		// Order of preference for each start date: the value already in license, then the server's
		// value, then the current date from Calendar.getInstance(). The last start date below
		// follows the same rule.
		if ( (license.getFirstStartDate()).equals("") ) {		// User has no entry
			if ( firstStartDate.equals("") ) {	// Data Base has no entry
				license.setFirstStartDate(Calendar.getInstance(), false);
			} else {								// take Data Base entry
				license.setFirstStartDate(firstStartDate);
			}
		}
		if ( (license.getLastStartDate()).equals("") ) {		// User has no entry
			if ( lastStartDate.equals("") ) {	// Data Base has no entry
				license.setLastStartDate(Calendar.getInstance(), false);
			} else {								// take Data Base entry
				license.setLastStartDate(lastStartDate);
			}
		}
		// The date, home directory and machine name values just settled in license are sent
		// together with the server's shortcut, ID and code, and the modified expire date comes
		// from license unchanged.
		int updateResult = UserLicDBconnect.updateLicenseDatesInfo(
								licenseShortcut,
								licenseID,
								licenseCode,
								license.getUserHomeDir(),
								license.getMachineName(),
								license.getFirstStartDate(),
								license.getLastStartDate(),
								license.getModifiedExpireDate()
		);

		// -1 to -4 each get a message, and every non-zero result ends the handler before the
		// license file is written, so a failed update leaves the file as it was.
		if ( updateResult != 0 ) {	
			switch ( updateResult ) {
				case -1: info1Lbl.setText("Sorry! License ID or License Code are invalid!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					return;
				case -2: info1Lbl.setText("Sorry! Could not query the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					return;
				case -3: info1Lbl.setText("Sorry! An Exception occured while updating License Information on Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					return;
				case -4: info1Lbl.setText("Sorry! Could not update License Information on Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					return;
			}
			return;				// update failed
		} 
		// Update successful

		license.setGeneralData(
			licenseID,
			null,
			UserLicDBconnect.getIsEditable(),
			UserLicDBconnect.getIssuer(),
			UserLicDBconnect.getMustConnect()
		);
		// After a successful update, the server's copy of the user data replaces what was typed,
		// just as the general values passed in the call above (editable flag, issuer and
		// must-connect flag) now come from the server.
		license.setUserData(
			UserLicDBconnect.getTitle(),
			UserLicDBconnect.getName(),
			UserLicDBconnect.getFirstName(),
			UserLicDBconnect.getCompanyName(),
			UserLicDBconnect.getAddress(),
			UserLicDBconnect.getAddress2(),
			UserLicDBconnect.getEmail(),
			UserLicDBconnect.getPhone(),
			UserLicDBconnect.getZip(),
			UserLicDBconnect.getTown(),
			UserLicDBconnect.getRegion(),
			UserLicDBconnect.getCountry()
		);
		// The start dates, home directory and machine name are passed as null here; their values
		// were already set on license earlier in this handler.
		license.setLicenseData(
			licenseShortcut,
			validForProductVersion,
			licenseType,
			numUsers,
			enabledFeatures,
			expireDate,
			null,
			null,
			licenseCode,
			registrationCode,
			activationCode,
			null,
			null
		);

		// Now, the 'license' object holds all License Data
		// If everything went fine, write the license to file system:
		if ( writeLicenseFile(licenseFilePath) == 0 ) {	// try to write the licence file, and check for success
			// Reload complete data entry
			int newresult = readLicense();
			// After writing, the file is read back into license so that the display shows what was
			// stored. A -1 from readLicense stops before setPanelFields, leaving the previous
			// field contents on screen.
			if ( newresult == -1 ) {	// error reading license file
				info1Lbl.setText("An unknown error occured while reloading license data from disk!");
				info2Lbl.setText("Please try again!");
				return;
			} 
        	// Updating the fields:
			setPanelFields();
			// setNewLicenseInfo writes info2Lbl; the success messages set below then replace that
			// text.
			setNewLicenseInfo(license.getLicenseCode());
  		} else {
			// write error on license File
			info1Lbl.setText("An unknown error occured while writing license data to disk!");
			info2Lbl.setText("Please try again!");
			return;
		}

		// Asks the main window to reload its license data, then shows the success messages, which
		// overwrite whatever setNewLicenseInfo left in info1Lbl and info2Lbl.
		BatchXSLT.g_mainXSLTFrame.getLicense();			// Update licence data in the main frame
		info1Lbl.setText("Thank You very much, registration has successfully completed!");
		info2Lbl.setText("Your License is now activated!");
		info3Lbl.setText("You may 'Close' this window.");

	}

	/**
	* Executed, whenever the 'transfer' button is pressed
	*
	* @param e    A mouse event
	*/
    public void transferBtnMouseClicked(MouseEvent e) {
        if ( transferBtn.isEnabled() == false ) {
            return;
        }
		clearInfoStrings();

		// DEMO licenses (type "1") and empty codes are refused before any server contact.
		if ( (license.getLicenseType()).equals("1") )	{	// DEMO license
			info1Lbl.setText("Demo licenses may not be transferred!");
			return;
		}
		if ( (license.getLicenseCode()).equals("") ) {	// Empty license code
			info1Lbl.setText("Empty license code may not be transferred!");
			return;
		}

		// The waiting message is painted at once because the server query blocks the event thread
		// until it returns.
		info1Lbl.setText("Communicating with License Server. Please wait...");
		info1Lbl.invalidate();
		info1Lbl.paintImmediately(info1Lbl.getVisibleRect());

		// The same query as in registration; here -10 and -11 are not final, as the check after
		// the switch shows.
		int result = UserLicDBconnect.getLicenseInfo(
			license.getLicenseShortcut(),
			license.getLicenseCode(),
			license.getLicenseID()
		);
		if ( result != 0 ) {		// Error
			switch ( result ) {
				case -1: info1Lbl.setText("Sorry! The License-, product code or ID are invalid!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
						break;
				case -2: info1Lbl.setText("Sorry! Could not query the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -3: info1Lbl.setText("Sorry! An error occured Querying the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -4: info1Lbl.setText("Sorry! The License Server returned an unknown response!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -5:
				case -6:
				case -7: info1Lbl.setText("Sorry! An unexpected error occured!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -10:
					break;
				case -11: info1Lbl.setText("Sorry! This license may not de transferred from this machine!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
   				case -12: info1Lbl.setText("Sorry! This license may not de transferred from you on this machine!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				default: info1Lbl.setText("Sorry! The unknown error " + result + " occured while query the License Server!");
					info2Lbl.setText("Please try again!");
					break;

			}
			// Only -10 and -11 continue to the transfer step; every other non-zero result ends
			// here. -10 sets no message, and the message for -11 is later replaced by a success or
			// failure text.
			if ( result != -10 && result != -11 ) {	
				return;
			}
		}
		// --------------------------------------- All information is given and OK --------------------------------------

		// OK - Now update data base information
		int actionState = new Integer(UserLicDBconnect.getDBState()).intValue();
		// dbState must parse as a decimal integer, as in registration. States 0 and 1 are refused,
		// so a transfer needs a state of 2 or higher.
		if ( actionState <= 1 ) {
			info1Lbl.setText("Sorry! This License is not ready to be transferred!");
			return;												
		}
		// The local host name is sent to the server; if the lookup throws, an empty name is sent
		// instead.
		String machineName2 = "";
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			machineName2 = hostname;
		} catch (Exception ex) {
			machineName2 = "";
		}
		// The current JVM's user.home and host name are sent along with the license's shortcut and
		// code.
		int result2 = UserLicDBconnect.transferLicense(
								license.getLicenseShortcut(),
								license.getLicenseCode(),
								System.getProperty("user.home"),
								machineName2
		);

		// -1 to -4 get messages, and every non-zero result returns before anything local is
		// changed, so a failed transfer keeps the license file intact.
		if ( result2 != 0 ) {	
			switch ( result2 ) {
				case -1: info1Lbl.setText("Sorry! License data is invalid!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -2: info1Lbl.setText("Sorry! Could not query the License Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -3: info1Lbl.setText("Sorry! An Exception occured while transferring License Information on Server!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
				case -4: info1Lbl.setText("Sorry! You may not transfer this license!");
					info2Lbl.setText(UserLicDBconnect.getLastConnectionMessage());
					break;
			}
			return;				// transfer failed
		} 
		// Transfer successful

		// Now UPDATE user's data:
		User.clearLicenseData(2);
		// User.clearLicenseData(2) is a static call on the parent class, separate from
		// my_clearLicenseData. After it, the license file is rewritten and read back, and the
		// fields are refreshed, as in registration.
		if ( writeLicenseFile(licenseFilePath) == 0 ) {	// try to write the licence file, and check for success
			// Reload complete data entry
			int newresult = readLicense();
			if ( newresult == -1 ) {	// error reading license file
				info1Lbl.setText("An unknown error occured while reloading license data from disk!");
				info2Lbl.setText("Please try again!");
				return;
			} 
        	// Updating the fields:
			setPanelFields();
			setNewLicenseInfo(license.getLicenseCode());
  		} else {
				// write error on license File
			info1Lbl.setText("An unknown error occured while writing license data to disk!");
			info2Lbl.setText("Please try again!");
			return;
		}

		BatchXSLT.g_mainXSLTFrame.getLicense();			// Update licence data in the main frame
		info1Lbl.setText("License transfer successfully completed!");
		// setNewLicenseInfo can leave info2Lbl red, for example when the reloaded code is empty,
		// so the color is reset before the success text is shown.
		info2Lbl.setForeground(normal_color);
		info2Lbl.setText("Enter your personal license code at your other machine!");
		info3Lbl.setText("You may 'Close' this window.");

	}

	/**
	* Executed, whenever the 'close' button is pressed
	*
	* @param e    A mouse event
	*/
    public void closeBtnMouseClicked(MouseEvent e) {
		// The main window reloads its license data before this window closes. thisWindowClosing
		// ignores its event argument, so null is passed here.
		BatchXSLT.g_mainXSLTFrame.getLicense();			// Update licence data in the main frame
		thisWindowClosing(null);
	}

	/**
	 * Restores the normal text color on the license data fields, which setNewLicenseInfo can turn
	 * red (licenseCodeFld, in this file). The user data fields are never recolored, so they are
	 * not listed here.
	 */
	public void resetPanelFieldsColor() {
		licenseShortcutFld.setForeground(normal_color);
		validForProductVersionFld.setForeground(normal_color);
		licenseTypeFld.setForeground(normal_color);
		numUsersFld.setForeground(normal_color);
		enabledFeaturesFld.setForeground(normal_color);
		expireDateFld.setForeground(normal_color);
		modifiedExpireDateFld.setForeground(normal_color);
		firstStartDateFld.setForeground(normal_color);
		lastStartDateFld.setForeground(normal_color);
		licenseCodeFld.setForeground(normal_color);
		registrationCodeFld.setForeground(normal_color);
		activationCodeFld.setForeground(normal_color);
		userHomeDirFld.setForeground(normal_color);
		machineNameFld.setForeground(normal_color);
	}

	/**
	* Enables or disables the panel's user information field.
	*
	* @param enabled true : switches panel's fields on; false : switches panels fields off
	* @param includeLicenseFields if set 'true', licence data fields and the register button are switched too.
	*/
	public void enableEdit(Boolean enabled, Boolean includeLicenseFields) {
		// User information fields
		titleFld.setEnabled(enabled);
		// Each user data field follows enabled. activationCodeFld is not switched in either group,
		// so it keeps the disabled state set in createInfoFrame.
		nameFld.setEnabled(enabled);
		firstnameFld.setEnabled(enabled);
		companynameFld.setEnabled(enabled);
		addressFld.setEnabled(enabled);
		address2Fld.setEnabled(enabled);
		emailFld.setEnabled(enabled);
		phoneFld.setEnabled(enabled);
		zipFld.setEnabled(enabled);
		townFld.setEnabled(enabled);
		regionFld.setEnabled(enabled);
		countryFld.setEnabled(enabled);

		// Both parameters are Boolean objects and are unboxed in these tests, so passing null
		// throws NullPointerException.
		if ( includeLicenseFields ) {
			// License information fields
			licenseShortcutFld.setEnabled(enabled);
			validForProductVersionFld.setEnabled(enabled);
			licenseTypeFld.setEnabled(enabled);
			numUsersFld.setEnabled(enabled);
			enabledFeaturesFld.setEnabled(enabled);
			expireDateFld.setEnabled(enabled);
			modifiedExpireDateFld.setEnabled(enabled);
			firstStartDateFld.setEnabled(enabled);
			lastStartDateFld.setEnabled(enabled);
			licenseCodeFld.setEnabled(enabled);
			registrationCodeFld.setEnabled(enabled);
			userHomeDirFld.setEnabled(enabled);
			machineNameFld.setEnabled(enabled);
		}
		// Buttons
		clearBtn.setEnabled(true);
		// Clear was switched on unconditionally just above, whatever enabled is; Revert follows
		// enabled, and Register changes only when the license fields do.
		revertBtn.setEnabled(enabled);
		if ( includeLicenseFields ) {
			registerBtn.setEnabled(enabled);
		}
	}

	/**
	* Fills the panels text fields with the
	* current user data.
	*
	*/
	public int setPanelFields() {
		// Colors are reset first so that a red code field from an earlier check does not stay red.
		// Editability then follows getIsEditable(): 0 locks the user fields and shows the 'may not
		// be modified' note, and any other value unlocks them and clears info1Lbl.
		resetPanelFieldsColor();
		if ( license.getIsEditable() == 0 ) {
			enableEdit(false, false);
			info1Lbl.setText("This license information may not be modified!");
		} else {
			enableEdit(true, false);
			info1Lbl.setText("");
		}

		// The title suffix follows getMustConnectDB(): 0 shows local registration, and any other
		// value shows online registration.
		if ( license.getMustConnectDB() == 0 ) {
			frame.setTitle(licenseFrameTitle + "     (Local Registration)");
		} else {
			frame.setTitle(licenseFrameTitle + "     (Online Registration)");
		}

		// Now Filling the values
		titleFld.setText(license.getTitle());
		nameFld.setText(license.getName());
		firstnameFld.setText(license.getFirstname());
		companynameFld.setText(license.getCompanyname());
		addressFld.setText(license.getAddress());
		address2Fld.setText(license.getAddress2());
		emailFld.setText(license.getEmail());
		phoneFld.setText(license.getPhone());
		zipFld.setText(license.getZip());
		townFld.setText(license.getTown());
		regionFld.setText(license.getRegion());
		countryFld.setText(license.getCountry());

		// Concatenating with "" turns whatever type getLicenseID returns into text for the field.
		licenseIDFld.setText(""+license.getLicenseID());
		licenseShortcutFld.setText(license.getLicenseShortcut());
		validForProductVersionFld.setText(license.getValidForProductVersion());
		licenseTypeFld.setText(license.getLicenseType());
		numUsersFld.setText(license.getNumUsers());
		enabledFeaturesFld.setText(license.getEnabledFeatures());
		expireDateFld.setText(license.getExpireDate());
		modifiedExpireDateFld.setText(license.getModifiedExpireDate());
		firstStartDateFld.setText(license.getFirstStartDate());
		lastStartDateFld.setText(license.getLastStartDate());
		// The code is shown only for type "0". For "1", "" or any other value the field is
		// blanked, and because storeLincenseDataFromFields copies that field back, a Register
		// click sends an empty code unless one is typed in.
		if ( (license.getLicenseType()).equals("0") ) {	// normal license
			licenseCodeFld.setText(license.getLicenseCode());
		} else {										// DEMO license 
			licenseCodeFld.setText("");
		}
		registrationCodeFld.setText(license.getRegistrationCode());
		activationCodeFld.setText(license.getActivationCode());
		userHomeDirFld.setText(license.getUserHomeDir());
		machineNameFld.setText(license.getMachineName());

		// Always returns 0; no caller in this class reads the value.
		return 0;
	}

	/**
	* Clears all values of the 'license' object.
	* @return always 0
	*/
	public static int my_clearLicenseData() {
		// Static, and it works on the static license, so license must be non-null. It sets the ID
		// to "-1", the editable flag to "0" and the must-connect flag to "1", and every other
		// listed value to "". The shortcut and valid-for-version values are not among those reset,
		// so they keep their previous contents.
		license.setLicenseID("-1");
		license.setInitialDBState("0");
		license.setIsEditable("0");
		license.setMustConnectDB("1");
		license.setTitle("");
		license.setName("");
		license.setFirstname("");
		license.setCompanyname("");
		license.setAddress("");
		license.setAddress2("");
		license.setEmail("");
		license.setPhone("");
		license.setZip("");
		license.setTown("");
		license.setRegion("");
		license.setCountry("");
		license.setLicenseType("");
		license.setNumUsers("");
		license.setEnabledFeatures("");
		license.setExpireDate("");
		license.setModifiedExpireDate("");
		license.setFirstStartDate("");
		license.setLastStartDate("");
		license.setLicenseCode("");
		license.setRegistrationCode("");
		license.setActivationCode("");
		// License information fields
		license.setUserHomeDir("", false);
		license.setMachineName("", false);
		return 0;
	}


  /**
   * Maps LOOKANDFEEL to a look-and-feel class name and installs it through UIManager; it must run
   * before the frame is built for the new look to apply to the components created there.
   */
  private void initLookAndFeel() {
	  String lookAndFeel = null;

	  // The null check comes first, so with LOOKANDFEEL null nothing below runs and the try block
	  // is skipped too.
	  if (LOOKANDFEEL != null) {
	  	if (LOOKANDFEEL.equals("Metal")) {
		  lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
	  	} else if (LOOKANDFEEL.equals("System")) {
		  lookAndFeel = UIManager.getSystemLookAndFeelClassName();
  		} else if (LOOKANDFEEL.equals("Motif")) {
          lookAndFeel = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
  		} else if (LOOKANDFEEL.equals("GTK+")) {
          lookAndFeel = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
  		} else {
          System.err.println("Unexpected value of LOOKANDFEEL specified: " + LOOKANDFEEL);
          lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
  		}

      // Each failure case prints what went wrong and carries on, so the current look and feel
      // stays in place and the window is still built.
      try {
          UIManager.setLookAndFeel(lookAndFeel);
      } catch (ClassNotFoundException e) {
          System.err.println("Couldn't find class for specified look and feel:"
                             + lookAndFeel);
          System.err.println("Did you include the L&F library in the class path?");
          System.err.println("Using the default look and feel.");
      } catch (UnsupportedLookAndFeelException e) {
          System.err.println("Can't use the specified look and feel ("
                             + lookAndFeel
                             + ") on this platform.");
          System.err.println("Using the default look and feel.");
      } catch (Exception e) {
          System.err.println("Couldn't get specified look and feel ("
                             + lookAndFeel
                             + "), for some reason.");
          System.err.println("Using the default look and feel.");
          e.printStackTrace();
      }
    }
  }
	
	/**
	* Initiates elements of this frame and its components
	*
	*/
  private static void createAndShowAdminGUI() {
	// A fresh User is stored in the static license before the window is built, because
	// createInfoFrame, its listeners and my_clearLicenseData all read it.
	license = new User();				// for user data
	UserInfo user_info = new UserInfo();
    try {
		user_info.initLookAndFeel();
	  	// The title is set before createInfoFrame because the frame constructor and setPanelFields
	  	// both read licenseFrameTitle.
	  	setLicenseFrameTitle("User's License Information");
		user_info.createInfoFrame();
	} catch (Exception e) {
	  	System.out.println("##### ERROR: Exception at 'createAdminFrame'");
		e.printStackTrace();
	}
	// The open flag is set even if building the window threw an exception; only thisWindowClosing
	// sets it back to false.
	mainXSLTFrame.userLicenseUserInfo_isOpen = true;		// this value will be reset to false, when the frame is closed
  }

  /**
   * Entry point for running this window on its own; invokeLater moves all GUI creation onto the
   * Swing event dispatch thread, as Swing requires.
   */
  public static void main(String[] args) {
    //Schedule a job for event-dispatching thread:
    //creating and showing this application's GUI.
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            createAndShowAdminGUI();
        }
    });
  }

	
}		// End of Class UserInfo.java
