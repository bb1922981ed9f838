/*
 * Encodes a char array into bytes in a named XML encoding and serves those bytes as a stream. The
 * name is mapped through Encoding.getJavaEquivalent, with "UTF-8" passed as the second argument.
 * If Java rejects the mapped name, the platform default charset is used instead.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.io.Encoding;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class CharArrayInputStream extends ByteArrayInputStream {
    public CharArrayInputStream( char[] arr, String encoding ) {
        super( copy( arr, encoding ) );
    }
        
    private static byte[] copy( char[] arr, String encoding ) {
        String str = new String( arr );
        String javaEnc = Encoding.getJavaEquivalent( encoding, "UTF-8" );
        byte[] bytes;
        try {
            bytes = str.getBytes( javaEnc );
        } catch ( UnsupportedEncodingException exc ) {
            bytes = str.getBytes();
        }
        return bytes;
    }
}
