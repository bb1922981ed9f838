/*
 * Collects an email address and a license key in a JFace title-area dialog, checks them as the
 * user types, and on OK writes the key to a file under the user's home directory and updates
 * XMLPlugin.cap. createDialogArea first reads the stored file through initLevel to show the
 * current level. Every edit of either field runs validate, which enables OK only when verify
 * accepts the pair. Stored bytes are XORed with bytes derived from the user name before writing
 * and after reading, so the same step both encodes and decodes. Read and write failures come back
 * as two-byte arrays starting with '#' rather than as exceptions.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Bits;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseDialog extends TitleAreaDialog {

    /**
     * Last message passed to setError, kept so the title area is updated only when the message
     * actually changes.
     */
    private String fError;
    /**
     * Set by validate on every edit and read by show after the dialog has closed, so it holds the
     * last validated text.
     */
    private String fKeyValue = "";
    private String fEmailValue = "";
    private Text fKey;
    private Text fEmail;
    private Label fCapLabel;
    private static final int LITE = 0;
    private static final int PRO = 1;
    /**
     * Display names indexed by fLevel in setCapLevel: index 0 is LITE, index 1 is PRO.
     */
    private static final String[] fNames = { "Lite", "", };
    /**
     * Raised from LITE to 1 by initLevel only when the stored key passes its checks.
     */
    int fLevel = LITE;
    private static final String nameSpace1
        = "";
    private static final String nameSpace2
        = "";
    private BigInteger modulus = new BigInteger(xorStrings(nameSpace1,
            nameSpace2));
    private BigInteger exponent = new BigInteger(Integer.toString(11));
    /**
     * Lookup table for makePrefix. It holds exactly 77 characters, one for each possible remainder
     * of % 77.
     */
    private static final String digits
        = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#%^&*()+-=[]";

    public LicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Opens the dialog modally; the key is checked again and stored only when the user closes it
     * with OK.
     */
    public void show() {
        if (open() == OK) {
            int cap = verify(fEmailValue, fKeyValue);
            if (cap >= 0) {
                // A PRO result sets XMLPlugin.cap to a fixed non-zero value, and LITE sets it to
                // 0.
                XMLPlugin.cap = cap > 0 ? 8589934592L : 0L;
                // Each key character is narrowed to its low byte. verify has already limited the
                // key to '0'-'9' and 'a'-'w', so no information is lost.
                byte[] bytes = new byte[fKeyValue.length()];
                int len = fKeyValue.length();
                for (int i = 0; i < len; i++)
                    bytes[i] = (byte)(fKeyValue.charAt(i) & 0xff);
                byte[] res = writeLicenseFile(licenseFilePath(), bytes);
                // writeLicenseFile returns the input array on success or a two-byte '#' code on
                // failure; res[1] is that code's digit character, logged as its byte value.
                if (res.length < 2 || res[0] == '#') {
                    XMLPlugin.logInfo(
                            Local.format("Could not write license key ({0}) - error code {1}",
                            new Integer(cap), res.length == 0 ? new Integer(0)
                            : new Integer(res[1])));
                    return;
                }
                XMLPlugin.logInfo(Local.format("License key changed ({0})",
                        new Integer(cap)));
            }
        }
    }

    /**
     * Pairs characters by index, XORs each pair and stops at the shorter string; e.g. "ab" and "c"
     * give the single character 'a' ^ 'c'.
     */
    private static String xorStrings(String s1, String s2) {
        int minLength = Math.min(s1.length(), s2.length());
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < minLength; i++)
            res.append((char)(s1.charAt(i) ^ s2.charAt(i)));
        return res.toString();
    }

    /**
     * Resets fLevel to 0 and raises it to 1 only if the stored key passes the same character,
     * Bits.sum % 77 and second-last 'p' checks as verify, without the email prefix check.
     */
    private void initLevel() {
        fLevel = 0;
        try {
            byte[] bytes = readLicenseFileOnly();
            // A first byte of '#' is rejected, matching the error codes the write path returns. An
            // empty file makes bytes[0] throw; the catch below logs that and the level stays 0.
            if (bytes == null || bytes[0] == '#')
                return;
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                chars[i] = (char)(bytes[i] & 0xff);
            String key = new String(chars);
            if (!isValidKeyChars(key))
                return;
            key = Misc.relPathToAbsUrl(key);
            if ((Bits.sum(key) % 77) != 0 || key.charAt(key.length() - 2) != 'p')
                return;
            fLevel = 1;
        }
        catch (Throwable t) {
            XMLPlugin.log(t);
            if (t instanceof Error)
                throw (Error)t;
        }
    }

    /**
     * Accepts only '0'-'9' and 'a'-'w'. An empty string passes, because the loop never runs.
     */
    private boolean isValidKeyChars(String s) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'w'))
                return false;
        }
        return true;
    }

    /**
     * Returns -1 on the first failed check, in this order: allowed characters, Bits.sum of the
     * converted key divisible by 77, then the email-derived prefix followed by '/'. Otherwise it
     * returns PRO if the second-last character of the converted key is 'p', else LITE.
     */
    private int verify(String emailAddress, String key) {
        if (!isValidKeyChars(key))
            return -1;
        key = Misc.relPathToAbsUrl(key);
        if ((Bits.sum(key) % 77) != 0)
            return -1;
        if (!prefixMatches(emailAddress, key))
            return -1;
        return key.charAt(key.length() - 2) == 'p' ? PRO : LITE;
    }

    private boolean prefixMatches(String emailAddress, String key) {
        return key.startsWith(new StringBuffer(makePrefix(emailAddress)).append('/').toString());
    }

    /**
     * Builds the first one to three characters of the address plus one hash character taken from
     * digits; e.g. "jo" gives 'j', 'o' and then the hash. Empty input throws
     * IllegalArgumentException, but validate calls verify only when both fields are non-empty.
     */
    private static String makePrefix(String emailAddress) {
        int n = emailAddress.length();
        if  (n == 0)
            throw new IllegalArgumentException();
        char hash = digits.charAt(Bits.sum(emailAddress) % 77);
        StringBuffer buf = new StringBuffer();
        buf.append(emailAddress.charAt(0));
        if (n > 1) {
            buf.append(emailAddress.charAt(1));
            if (n > 2)
                buf.append(emailAddress.charAt(2));
        }
        buf.append(hash);
        return buf.toString();
    }

    private boolean isBlocked(String s) {
        return false;
    }

    /**
     * Indexes fNames with fLevel, so initLevel must run first.
     */
    private void setCapLevel() {
        fCapLabel.setText(Local.format("Current capability level: {0}",
                fNames[fLevel]));
    }

    /**
     * Builds a two-column grid: the level label spans both columns, followed by label-and-field
     * rows for the email address and the key.
     */
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite)super.createDialogArea(parent);

        Composite area = new Composite(dialogArea, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalIndent = 5;
        area.setLayoutData(gridData);
        area.setLayout(new GridLayout(2, false));

        // Must run before setCapLevel below, which reads fLevel.
        initLevel();
        fCapLabel = new Label(area, SWT.NONE);
        setCapLevel();
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        fCapLabel.setLayoutData(gridData);

        Label label = new Label(area, SWT.NONE);
        label.setText(Local.getString("Email Address:"));
        label.setLayoutData(new GridData());

        fEmail = new Text(area, SWT.SINGLE | SWT.BORDER);
        fEmail.setSelection(0, 0);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        fEmail.setLayoutData(gridData);
        fEmail.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    emailChanged();
                }
            });

        Label label1 = new Label(area, SWT.NONE);
        label1.setText(Local.getString("License Key:"));
        label1.setLayoutData(new GridData());

        // Multi-line field. validate strips all whitespace from it, so a key pasted with line
        // breaks still verifies.
        fKey = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        fKey.setSelection(0, 0);
        gridData = new GridData(GridData.FILL_BOTH);
        fKey.setLayoutData(gridData);
        fKey.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    keyChanged();
                }
            });

        // Tab order is the email field, then the key field.
        area.setTabList(new Control[] { fEmail, fKey });

        return dialogArea;
    }

    protected void keyChanged() {
        validate();
    }

    protected void emailChanged() {
        validate();
    }

    /**
     * validate runs here rather than in createDialogArea, because getButton(OK) returns the button
     * only after super.createContents has built the button bar.
     */
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        setTitleAreaColor(new RGB(0xff, 0xff, 0xff));
        setTitle(Local.getString("Specify email address and license key"));
        validate();
        return contents;
    }

    /**
     * Handles four cases. Both fields empty clears the message and disables OK. One empty field
     * names the missing one. Two non-empty values rejected by verify give an error. Otherwise the
     * message is cleared, which enables OK.
     */
    private void validate() {
        fEmailValue = fEmail.getText().trim();
        fKeyValue = stripWhitespace(fKey.getText());
        if (fEmailValue.length() == 0 && fKeyValue.length() == 0) {
            setError(null);
            // Must follow setError(null), which enables OK, so that the button ends up disabled.
            getButton(OK).setEnabled(false);
        }
        else if (fEmailValue.length() != 0 && fKeyValue.length() == 0)
            setError(Local.getString("License key must also be specified"));
        else if (fEmailValue.length() == 0 && fKeyValue.length() != 0)
            setError(Local.getString("Email address must also be specified"));
        else if (verify(fEmailValue, fKeyValue) < 0)
            setError("Wrong email address or invalid license key");
        else
            setError(null);
    }

    private String stripWhitespace(String s) {
        StringBuffer buf = new StringBuffer();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c))
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * differ compares against the previous message, so setErrorMessage runs only when the message
     * changes. OK is enabled exactly when error is null.
     */
    protected void setError(String error) {
    	boolean differ = error == null ? fError != null : !error.equals(fError);
    	fError = error;
    	if (error == null) {
    		if (differ)
    			setErrorMessage(null);
    		getButton(OK).setEnabled(true);
    	}
    	else {
            if (differ)
    		    setErrorMessage(error);
            getButton(OK).setEnabled(false);
    	}
    }

    // code to read and write the license keys

    public byte[] readLicenseBytes() {
        byte[] bytes = null;
        // When no file exists, readDefaultLicense copies the bundled config.xml into it and
        // returns that result; otherwise the existing file is read and decoded.
        String path = licenseFilePath();
        File file = new File(path);
        if (!file.exists()) {
            return readDefaultLicense(path);
        }
        return readLicenseFile(path, file);
    }

    /**
     * Unlike readLicenseBytes, returns null when the file is missing or unreadable and never
     * creates the file.
     */
    public byte[] readLicenseFileOnly() {
        byte[] bytes = null;
        String path = licenseFilePath();
        File file = new File(path);
        if (file.exists()) {
            bytes = readLicenseFileQuiet(path, file);
        }
        return bytes;
    }

    public byte[] writeLicense(byte[] bytes) {
        return writeLicenseFile(licenseFilePath(), bytes);
    }

    /**
     * Builds a path under user.home, adding a separator only when the home path lacks one, and
     * ends it in license.lic.
     */
    private String licenseFilePath() {
        String home = System.getProperty("user.home");
        if (!home.endsWith(File.separator))
            home = new StringBuffer(home).append(File.separator).toString();
        return new StringBuffer(home)
                    .append("").append(File.separator)
                    .append("license.lic")
                    .toString();
    }

    /**
     * Reads the whole file byte by byte and XOR-decodes it. Any IO failure falls back to
     * readDefaultLicense, which rewrites the file from the bundled resource.
     */
    private byte[] readLicenseFile(String path, File file) {
        byte[] buf = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStream is = new BufferedInputStream(fis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while ((c = is.read()) >= 0)
                baos.write(c);
            buf = baos.toByteArray();
            xorWithUserKey(buf);
        }
        catch (FileNotFoundException e) {
            return readDefaultLicense(path);
        }
        catch (IOException e) {
            return readDefaultLicense(path);
        }
        return buf;
    }

    /**
     * Same read as readLicenseFile, but any IO failure gives null instead of a fallback.
     */
    private byte[] readLicenseFileQuiet(String path, File file) {
        byte[] buf = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStream is = new BufferedInputStream(fis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while ((c = is.read()) >= 0)
                baos.write(c);
            buf = baos.toByteArray();
            xorWithUserKey(buf);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }

        return buf;
    }

    /**
     * XORs in place with the key bytes repeated cyclically; e.g. with a 3-byte key, buf[4] uses
     * uk[1]. Applying it twice restores the input.
     */
    private void xorWithUserKey(byte[] buf)
    {
        byte[] uk = userKeyBytes();
        int len = buf.length;
        for (int i = 0; i < len; i++)
            buf[i] = (byte)(buf[i] ^ uk[i % uk.length]);
    }

    /**
     * Copies the config.xml resource found next to this class into the license file and returns
     * the write result. A missing resource gives '#2' and a read error gives '#1'.
     */
    private byte[] readDefaultLicense(String path) {
        InputStream is = getClass().getResourceAsStream("config.xml");
        if (is == null)
            return new byte[]{ '#', '2', };
        is = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = is.read()) >= 0)
                baos.write(b);
            is.close();
            return writeLicenseFile(path, baos.toByteArray());
        }
        catch (IOException e) {
            return new byte[]{ '#', '1', };
        }
    }

    /**
     * Encodes a copy, so the caller's array stays plain and is what a successful write returns.
     * The parent directory and the file are created when absent. Each failure returns '#' plus a
     * digit for its step: 7 no separator, 8 mkdirs, 3 createNewFile, 4 not writable, 5 open, 6
     * write.
     */
    private byte[] writeLicenseFile(String path, byte[] bytes) {
        byte[] tem = new byte[bytes.length];
        System.arraycopy(bytes, 0, tem, 0, bytes.length);
        File file = new File(path);
        if (!file.exists()) {
            try {
                int slashIndex = path.lastIndexOf(File.separatorChar);
                if (slashIndex < 0)
                    return new byte[]{ '#', '7'};
                // Keeps the trailing separator in the parent path.
                String parentPath = path.substring(0, slashIndex + 1);
                File parent = new File(parentPath);
                if (!parent.exists() && !parent.mkdirs())
                    return new byte[]{ '#', '8' };
                file.createNewFile();
            }
            catch (IOException e) {
                return new byte[]{ '#', '3' };
            }
        }
        if (!file.canWrite())
            return new byte[]{ '#', '4' };
        try {
            FileOutputStream fos = new FileOutputStream(file);
            xorWithUserKey(tem);
            fos.write(tem);
            fos.close();
        }
        catch (FileNotFoundException e) {
            return new byte[]{ '#', '5' };
        }
        catch (IOException e) {
            return new byte[]{ '#', '6' };
        }
        return bytes;
    }

    /**
     * Derives the XOR key from user.name, using a fixed name when the property is unset, and
     * narrows each char to a byte. If MessageDigest cannot supply the requested algorithm, the raw
     * name bytes are used as the key.
     */
    private byte[] userKeyBytes() {
        String s = System.getProperty("user.name");
        if (s == null)
            s = "bobo";
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)s.charAt(i);
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            return digest.digest(bytes);
        }
        catch (NoSuchAlgorithmException e) {
            return bytes;
        }
    }
}
