package com.zalnebex.licensemanager;

/*
 * Class MyRegex replaces strings in strings.
 */
public class MyRegex
{
	/** <p>Replaces every occurrence of <i>find</i> in <i>in</i> literally by <i>replacement</i>.</p>
	 * @return the string with all occurrences replaced. */
	static public String replace(String find, String in, String replacement) {
		// Literal, so regex characters in find need no escaping; an empty find puts the
		// replacement between every character, "ab" giving "-a-b-" for "-".
		return in.replace(find, replacement);
	}
}
