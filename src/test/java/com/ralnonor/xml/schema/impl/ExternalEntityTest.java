/*
 * Tests ExternalEntity, which reads an entity's text through the document reader factory and
 * creates the entities it refers to. A relative system id is resolved against the referring
 * entity's absolute URL. An entity named only by an unknown public id can give neither a URL nor
 * contents, and throws UnknownPublicIdentifierException for both.
 */
package com.ralnonor.xml.schema.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalEntityTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DefaultDocumentReaderFactory factory = DefaultDocumentReaderFactory.getFactory();

    /**
     * Writes the text in UTF-8 under the temp root, creating parent directories first.
     */
    private File write(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void relativeSystemIdsResolveAgainstTheReferringEntity() throws IOException {
        File doc = write("doc.xml", "<!DOCTYPE a SYSTEM 'dtd/a.dtd'><a/>");
        File dtd = write("dtd/a.dtd", "<!ENTITY % m SYSTEM '../m.ent'>");
        File ent = write("m.ent", "<!ELEMENT a EMPTY>");
        // The top document has no public or system id, only its absolute URL, which is the base
        // for what it refers to.
        IExternalEntity document = new ExternalEntity(null, null, Misc.absPathToUrl(doc.getPath()),
                                                      factory);
        IExternalEntity a = document.getEntity(null, "dtd/a.dtd");
        // getSystemId keeps the id as written, while getAbsUrl resolves it against doc.xml's
        // directory.
        assertEquals("dtd/a.dtd", a.getSystemId());
        assertEquals(Misc.absPathToUrl(dtd.getPath()), a.getAbsUrl());
        assertEquals("<!ENTITY % m SYSTEM '../m.ent'>", new String(a.getContents()));
        // an unknown public id does not matter while there is a system id
        IExternalEntity m = a.getEntity("-//Unknown//ENTITIES//EN", "../m.ent");
        // ../m.ent resolves against dtd/a.dtd, not the document, so it lands beside doc.xml.
        assertEquals(Misc.absPathToUrl(ent.getPath()), m.getAbsUrl());
        // getContents(StringBuffer) appends after what the buffer already holds.
        StringBuffer b = new StringBuffer("> ");
        ((ExternalEntity) m).getContents(b);
        assertEquals("> <!ELEMENT a EMPTY>", b.toString());
    }

    @Test
    public void unknownPublicIdWithoutSystemId() throws IOException {
        File doc = write("doc.xml", "<a/>");
        IExternalEntity document = new ExternalEntity(null, null, Misc.absPathToUrl(doc.getPath()),
                                                      factory);
        // The entity is still created and keeps its public id; the failure comes only when a URL
        // or contents are asked for.
        IExternalEntity e = document.getEntity("-//Unknown//DTD//EN", null);
        assertEquals("-//Unknown//DTD//EN", e.getPublicId());
        try {
            e.getAbsUrl();
            fail();
        }
        catch (UnknownPublicIdentifierException x) {
        }
        // reading it fails the same way, as the IOException its callers catch
        try {
            e.getContents();
            fail();
        }
        catch (UnknownPublicIdentifierException x) {
        }
    }
}
