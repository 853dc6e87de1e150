package com.zalnebex.licensemanager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Class ChecksumMaker computes the checksums of the license records.
 */
public class ChecksumMaker
{
	/** <p>Computes the digest of <i>data</i> with the specified <i>algorithm</i>
	 * (MD5 gives the 16 bytes written in front of the license file).</p>
	 * @return the checksum bytes. */
	static public byte[] createChecksum(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		// A new digest per call, so calls share no state; an unknown algorithm name throws
		// NoSuchAlgorithmException.
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
