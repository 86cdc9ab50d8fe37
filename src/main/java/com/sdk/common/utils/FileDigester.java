/*
 * Computes a single 20-byte fingerprint over a list of configuration files. computeDigest loads
 * the names in filelist.txt, optionally removes those listed in exclude.txt, hashes each file with
 * SHA-1 and adds the hashes byte by byte. In Tap2Phone mode files are read through decryption
 * unless named in CertAssetInstaller.notEncryptedFiles, so the hash covers their plain content.
 */
package com.sdk.common.utils;

import android.content.Context;

import com.torrovik.common.DecryptingInputStream;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.AppConfig;
import com.sdk.common.rkl.CryptoKeyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;

public class FileDigester {

	private final static String EXCLUDE_FILE_NAME = "exclude.txt";

	private FileListManager fileList = new FileListManager("filelist.txt");
	
	public FileListManager getFileList() {
		return fileList;
	}
	
	/** Computes the SHA-1 digest of every file in the file list (optionally
	 * leaving out the files of the exclude list) and returns their byte-wise sum.
	 */
	public byte[] computeDigest(Context context, boolean needExcludeFiles) {
		// Each byte is summed with wrap-around, e.g. 0xF0 + 0x20 stores 0x10. Addition does not
		// depend on order, so the HashSet's arbitrary iteration order gives the same result. A
		// file that cannot be read adds nothing.
		byte[] result = new byte[20];
		prepareFileLists(context, needExcludeFiles);
		String cur = fileList.startIteration();
		// The loop ends at the empty string that nextEntry returns once the set is exhausted.
		while (cur != null && cur.length() > 0) {
			byte[] curRes = null;
			if (!AppConfig.isTap2Phone()) {
				curRes = digestFile(context, cur, "SHA-1");
			} else {
				curRes = digestConfFile(context, cur, new SHA1Digest());
			}
			if (curRes != null) {
				// If we have got a valid digest, add it up
				for (int i = 0; i < result.length; i++)
					result[i] += curRes[i];
			}
			cur = fileList.nextEntry();
		}
		return result;
	}
	
	private void prepareFileLists(Context context, boolean needExcludeFiles) {
		fileList.loadFromFile(context);
		if (needExcludeFiles) {
			FileListManager exclude = new FileListManager(EXCLUDE_FILE_NAME);
			exclude.loadFromFile(context);
			fileList.removeAll(exclude);
		}
	}
	
	public class FileListManager {
		private String fileName;
		/**
		 * Because this is a set, a duplicate line counts once and file order is not kept.
		 */
		private Set<String> entries = new HashSet<String>();
		private Iterator iterator;

		FileListManager(String fileName) {
			this.fileName = fileName;
		}
		
		public boolean containsEntry(String entry) {
			return entries.contains(entry);
		}
		
		public void addEntry(String entry) {
			entries.add(entry);
		}
		
		public boolean isEmpty() {
			return entries.isEmpty();
		}
		
		/**
		 * Replaces the shared iterator, so calling startIteration again restarts any walk in
		 * progress on this manager.
		 */
		String startIteration() {
			iterator = entries.iterator();
			return nextEntry();
		}
		
		String nextEntry() {
			if (iterator.hasNext()) {
				return (String)iterator.next();
			} else {
				return "";
			}
		}
		
		public boolean saveToFile(Context ctx) {
			Writer writer = FilesUtils.getFileWriter(ctx,
					"conffiles", fileName, false);
			if (writer == null)
				return false;
			try {
				for (String entry : entries) {
					writer.append(entry);
					// readLine in loadFromFile strips the \r\n again, so entries round-trip
					// unchanged.
					writer.append("\r\n");
				}
				writer.flush();
				writer.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
		
		public boolean loadFromFile(Context ctx) {
			// The set is cleared first, so a missing file leaves the list empty and a read error
			// can leave it partly filled.
			entries.clear();
			Reader reader = FilesUtils.getFileReader(ctx, "conffiles",
					fileName);
			if (reader == null)
				return false;
			BufferedReader buf = new BufferedReader(reader);
			try {
				String cur = buf.readLine();
				while (cur != null) {
					entries.add(cur);
					cur = buf.readLine();
				}
				buf.close();
				reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
		
		void removeAll(FileListManager other) {
			String cur = other.startIteration();
			while (cur != null && !cur.isEmpty()) {
				entries.remove(cur);
				cur = other.nextEntry();
			}
		}
	}
	
	/**
	 * Returns null if the algorithm is unavailable, FilesUtils finds no file, or reading fails. A
	 * read that returns zero bytes is skipped.
	 */
	public static byte[] digestFile(Context context, String name, String alg) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(alg);
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}
		File file = FilesUtils.getFile(context,
				"conffiles", name);
		if (file != null) {
			int nread = 0;
			try {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[8192];
				while (nread != -1) {
					nread = in.read(buf);
					if (nread > 0)
						md.update(buf, 0, nread);
				}
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			return md.digest();
		}
		return null;
	}
	
	public static byte[] digestConfFile(Context context, String name, GeneralDigest digest) {
		File file = FilesUtils.getFile(context,
				"conffiles", name);
		if (file != null) {
			return digestStream(context, file, digest);
		} else {
			return null;
		}
	}
	
	private static byte[] digestStream(Context context, File file, GeneralDigest digest) {
		int nread = 0;
		InputStream in = null;
		InputStream fileReader = null;
		byte[] buffer = new byte[65536];
		try {
			in = new FileInputStream(file);
			fileReader = in;
			// Files that CertAssetInstaller wrote through the cipher are decrypted here, so the
			// digest matches their plain content.
			if (CertAssetInstaller.notEncryptedFiles.contains(file.getName()) == false) {
				in = new DecryptingInputStream(fileReader, CryptoKeyManager.getEncrypter().decryptCipher());
			}
			
			while (nread != -1) {
				nread = in.read(buffer);
				if (nread > 0) {
					digest.update(buffer, 0, nread);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		byte[] out = null;
		
		// The output is 20 bytes for SHA1Digest and 32 for any other digest, which fits a 256-bit
		// hash. doFinal writes the hash and resets the digest.
		if (digest instanceof SHA1Digest) {
			out = new byte[20];
		} else {
			out = new byte[32];
		}
		
		digest.doFinal(out, 0);
		
		return out;
	}
}
