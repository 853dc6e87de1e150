package com.obdevik.sxql.helpers;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is simple FilenameFilter which selects the files by
 * extension and accepts all directories
 */
public class EndsWithFilter implements FilenameFilter {

	private String extension;

	public EndsWithFilter(String extension) {
		this.extension = extension;
	}

	/**
	 * Matches on a case-sensitive plain suffix, so "xml" also accepts "fooxml" with no dot.
	 */
	public boolean accept(File dir, String name) {
		if (name.endsWith(extension)) {
			return true;
		}
		// Any directory passes, whatever its name.
		return new File(dir, name).isDirectory();
	}
}
