package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Folder and file name page of the new-file wizards. On finish it creates the file from a
 * template expanded with the wizard's variables: the bundled template named by the wizard (a
 * resource next to this class), or, when "usefile" is set, the file the user gave in "file".
 */
public class NewXMLFileCreationPage extends WizardNewFileCreationPage {

    private String fTemplate;
    /**
     * finish sets this just before createNewFile, which reads it back through getInitialContents.
     */
    private InputStream fContents;

    /**
     * The extension comes with its dot, e.g. ".xml"; the platform page wants it without and appends
     * it to a typed name that does not already end with it.
     */
    public NewXMLFileCreationPage(String pageName, IStructuredSelection selection, String template,
            String description, String extension) {
        super(pageName, selection);
        fTemplate = template;
        setDescription(description);
        // The extension must start with its dot. substring(1) drops the first character, and an
        // empty string throws.
        setFileExtension(extension.substring(1));
    }

    /**
     * Creates the file from the expanded template. A template that cannot be read is reported and
     * no file is created; the platform page reports a failed creation itself.
     */
    public boolean finish(HashMap variables) {
        char[] content;
        try {
            // An IOException while reading is treated like a template that does not exist.
            content = readTemplate(variables);
        } catch (IOException e) {
            content = null;
        }
        if (content == null) {
            // The message names what was asked for: the user's file when usefile is set, otherwise
            // the bundled template.
            String name = variables.get("usefile") == Boolean.TRUE ? (String) variables.get("file") : fTemplate;
            MessageDialog.openError(getShell(), Local.getString("Error"),
                    Local.format("Cannot read template {0}", name));
            return false;
        }
        fContents = Template.getInputStream(content, variables);
        // fContents must be set before this call, because creation pulls the contents through
        // getInitialContents.
        return createNewFile() != null;
    }

    /**
     * The name the file is created with: the typed name, with the extension appended when it does
     * not end with it.
     */
    public String getFinalFileName() {
        return getFileName();
    }

    protected InputStream getInitialContents() {
        return fContents;
    }

    /**
     * A user's file is resolved against the chosen folder and decoded with the charset Template
     * encodes the result with, so its text comes out byte for byte where no variable is expanded.
     * Returns null when the template cannot be opened.
     */
    private char[] readTemplate(Map variables) throws IOException {
        InputStream in;
        Charset charset;
        // The test is by identity, so only the Boolean.TRUE instance selects the user's file, not
        // a separately made Boolean.
        if (variables.get("usefile") == Boolean.TRUE) {
            in = WizardUtils.getInputStream(getContainerFullPath(), (String) variables.get("file"));
            charset = getCharset((String) variables.get("encoding"));
        } else {
            in = getClass().getResourceAsStream(fTemplate);
            charset = StandardCharsets.UTF_8;
        }
        // Either source can give no stream. finish reports that as an unreadable template.
        if (in == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader, and with it the stream, also when a read fails.
        try (Reader reader = new InputStreamReader(in, charset)) {
            char[] buf = new char[4096];
            int n;
            // The loop stops at the end of the stream, where read returns -1.
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        }
        // content holds exactly the characters read, with no unused tail.
        char[] content = new char[sb.length()];
        sb.getChars(0, content.length, content, 0);
        return content;
    }

    /**
     * Mirrors Template.getInputStream: no encoding means UTF-8, an empty or unknown name the
     * platform default.
     */
    private static Charset getCharset(String encoding) {
        if (encoding == null) {
            return StandardCharsets.UTF_8;
        }
        try {
            // An empty or unknown name makes forName throw a subclass of IllegalArgumentException,
            // which selects the platform default.
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            return Charset.defaultCharset();
        }
    }
}
