package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * One decode or reference file of an index: where it is (filePath may hold placeholders such as
 * {docDir}/{normalUserDecodePath}; resolvedFilePath is the real folder), its tag and key.
 */
public class ArborIndexEntry implements Serializable
{
	protected String filePath;
	protected String fileName;
	protected String resolvedFilePath;
	protected String tag;
	protected String key;
	/**
	 * Files are read as plain text unless the entry is marked encrypted.
	 */
	protected boolean encrypted = false;

	public ArborIndexEntry(String filePath, String fileName)
	{
		this.filePath = filePath;
		this.fileName = fileName;
	}

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getResolvedFilePath() { return resolvedFilePath; }
	public void setResolvedFilePath(String resolvedFilePath) { this.resolvedFilePath = resolvedFilePath; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public boolean getEncrypted() { return encrypted; }
	public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }

	/**
	 * A standard entry is a shipped decode file; files in the user decode folder are custom.
	 */
	public boolean isStandard()
	{
		// An entry without a path counts as standard. The placeholder test is case-sensitive and
		// looks at the unresolved filePath, not at resolvedFilePath.
		return filePath == null || !filePath.contains("{normalUserDecodePath}");
	}
}
