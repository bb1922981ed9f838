/*
 * Holds one reported message with its level and position. The constructor copies the locator's
 * fields into a new DefaultLocatorInfo, so callers may reuse their locator.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.LocatorInfo;

public class ErrorTuple {
	public int         	   level;
	public String          message;
	public LocatorInfo     info;
	
	public ErrorTuple(int level, String message, LocatorInfo info) {
		this.level = level;
		this.message = message;
		this.info = new DefaultLocatorInfo(
									info.getPublicId(), info.getSystemId(),
									info.getLineNo(), info.getBegOffset());
	}
}
