/*
 * Wraps generated document content held in memory, given either as bytes or as chars plus an
 * encoding name, as a read-only editor input that the workbench can open. Whichever form the
 * constructor received is kept, and the other form is derived on request. getContents always
 * yields a byte stream and getCharContents always yields a reader. getAdapter returns this object
 * only for IStorage and IReaderStorage.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xml.io.Encoding;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class Storage
	implements IStorage, IStorageEditorInput, IReaderStorage
{
	/**
	 * Byte-backed form: fChars and fEncoding stay null, so getContents hands out the bytes as they
	 * are and getCharContents has to decode them.
	 */
	public Storage(byte[] bytes, String name, String oldName)
	{
		fBytes = bytes;
		fName = name;
		fOldName = oldName;
	}
	
	/**
	 * Char-backed form: enc is only consulted when getContents must turn the chars back into bytes
	 * through CharArrayInputStream.
	 */
	public Storage(char[] chars, String name, String oldName, String enc)
	{
		fChars = chars;
		fName = name;
		fOldName = oldName;
		
		fEncoding = enc;
	}

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IStorage#getContents()
     */
    public InputStream getContents() throws CoreException
	{
		// The branch depends only on which constructor ran, since fBytes is set only by the byte
		// constructor.
		if (fBytes != null) {
        	return new ByteArrayInputStream(fBytes);
		}
		else {
			return new CharArrayInputStream(fChars, fEncoding);
		}
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IStorage#getFullPath()
     */
    public IPath getFullPath()
	{
        // There is no workspace path because the content exists only in memory.
        return null;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IStorage#getName()
     */
    public String getName()
	{
        return fName;
    }
    
    public String getOldName()
	{
    	return fOldName;
	}

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IStorage#isReadOnly()
     */
    public boolean isReadOnly()
	{
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(Class adapter)
	{
		// Returns this for exactly IStorage and IReaderStorage; any other class, including
		// IStorageEditorInput, gets null.
		if (adapter != IStorage.class) {
			if (adapter != IReaderStorage.class) {
				return null;
			}
		}

		return this;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IStorageEditorInput#exists()
     */
    public boolean exists()
	{
        return false;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IStorageEditorInput#getImageDescriptor()
     */
    public ImageDescriptor getImageDescriptor()
	{
        return null;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IStorageEditorInput#getPersistable()
     */
    public IPersistableElement getPersistable()
	{
        // A null persistable means the workbench cannot restore this input in a later session.
        return null;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IStorageEditorInput#getToolTipText()
     */
    public String getToolTipText()
	{
        // Shows the name passed as oldName, typically the document the content was generated from.
        return Local.format("Generated from {0}", fOldName);
    }

	public Reader getCharContents()
	{
		if (fChars != null) {
			return new CharArrayReader(fChars);
		}
		else {
			// The encoding name is mapped to a Java charset name, with "UTF-8" passed alongside
			// fEncoding.
			String cs = Encoding.getJavaEquivalent(fEncoding,
												   "UTF-8");
			Reader r;
			try {
				// If the mapped name is rejected, the catch decodes with the platform default
				// charset instead of failing.
				r = new InputStreamReader(new ByteArrayInputStream(fBytes), cs);
			}
			catch (UnsupportedEncodingException uee) {
				// Something went wrong but recover anyway.
				r = new InputStreamReader(new ByteArrayInputStream(fBytes));
			}
			
			return r;
		}
	}

	/**
	 * The object is its own storage, so editors reading through IStorageEditorInput get the same
	 * content.
	 */
	public IStorage getStorage() throws CoreException
	{
		return this;
	}
	
	private byte[] fBytes;
	private char[] fChars;
	private String fName;
	private String fOldName;
	private String fEncoding;
}
