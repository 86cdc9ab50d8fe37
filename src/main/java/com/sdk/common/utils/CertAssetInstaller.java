/*
 * Copies bundled asset files into the app's private files directory, once per file. installCerts
 * and installConfFiles each run copyAssetDir on one asset folder. In Tap2Phone mode the three
 * generic certificates are encrypted line by line and written as hex lines, and an MD5 of their
 * plain text is saved to encrypted preferences; other files pass through copyEncrypted.
 * FileDigester checks the same notEncryptedFiles list, so it reads back as plain exactly the files
 * written plain here.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.common.ConfigFiles;
import com.sdk.common.AppConfig;
import com.sdk.common.rkl.CryptoKeyManager;
import com.sdk.common.rkl.HashUtils;
import codec.HexConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.crypto.io.CipherOutputStream;

public class CertAssetInstaller {
	
	/**
	 * Names of files that copyEncrypted writes unchanged. FileDigester.digestStream skips
	 * decryption for the same names, so both sides must use this one list.
	 */
	public static ArrayList<String> notEncryptedFiles = AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_app());
	
	public static boolean installCerts(Context context) {
		return copyAssetDir(context, "cert", "rkl");
	}
	
	public static void installConfFiles(Context context) {
		copyAssetDir(context, "conffiles", "conffiles");
	}

	/**
	 * Returns true if the provided cert file name corresponds to a generic certificate, false otherwise.
	 */
	public static boolean isGenericCertFile(ConfigFiles.ConfigFile fileName) {
		if (fileName == ConfigFiles.ConfigFile.GENERIC_CERT_FILE_ROOT ||
				fileName == ConfigFiles.ConfigFile.GENERIC_CERT_FILE_CAD ||
				fileName == ConfigFiles.ConfigFile.GENERIC_CERT_FILE_TERM) {			
			return true;			
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the provided cert file name corresponds to a specific certificate, false otherwise.
	 */
	public static boolean isCertFile(ConfigFiles.ConfigFile fileName) {
		if (fileName == ConfigFiles.ConfigFile.CERT_FILE_ROOT || 
				fileName == ConfigFiles.ConfigFile.CERT_FILE_CAD || 
				fileName == ConfigFiles.ConfigFile.CERT_FILE_TERM) {
			return true;			
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false if the asset folder cannot be listed, the target folder cannot be created, or
	 * a file fails to copy. A failed file has its partial output deleted, and the loop stops
	 * there, leaving later files for a later call. Files that already exist are skipped, so a
	 * changed asset never replaces an installed copy.
	 */
	private static boolean copyAssetDir(Context context, String fromDir, String toDir) {
		AssetManager assetManager = context.getAssets();
		
		String[] files = null;
		try {
			files = assetManager.list(fromDir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		File dir = new File(context.getFilesDir(), toDir);
		if (!dir.exists()) {
			if (!dir.mkdir())
				return false;
		}
		
		for (String filename : files) {
			InputStream is = null;
			OutputStream os = null;
			
			File outFile = new File(dir, filename);
			if (outFile.exists()) {
				continue;
			}
			try {
				is = assetManager.open(fromDir + "/" + filename);
				os = new FileOutputStream(outFile);
				if (!AppConfig.isTap2Phone()) {
					copyStream(is, os);
				} else {
					// Files other than the three generic certificates go through copyEncrypted.
					if (!isGenericCertFile(ConfigFiles.ConfigFile.lookupByFileName(outFile.getName()))) {
						copyEncrypted(is, os, outFile.getName());
					} else {
						final String[] lines = readLines(is);
						// One-element arrays let the anonymous callback update the line index and
						// the failure flag, because captured locals must be effectively final.
						final int[] index = { 0 };
						
						final OutputStream outFinal = os;
						final boolean[] writeFailed = { false };
						
						try {
							CryptoKeyManager.getEncrypter().encrypt(new BaseKeystoreEncrypter.DataCallback() {
								
								@Override
								public byte[] dataForPrepare() throws IOException {
									byte[] b = lines[index[0]].getBytes();
									index[0]++;
									return b;
								}
								
								@Override
								public boolean cancelled() {
									if (index[0] >= lines.length) {
										return true;
									} else {
										return false;
									}
								}
								
								@Override
								public void preparedData(byte[] decrypted) {
									// Each processed line becomes one hex text line. A write error
									// is only recorded in writeFailed, because this callback
									// cannot throw IOException; it is turned into an IOException
									// after encrypt returns.
									try {
										String s = HexConverter.toHexString(decrypted);
										outFinal.write(s.getBytes());
										outFinal.write('\n');
									} catch (IOException e) {
										e.printStackTrace();
										writeFailed[0] = true;
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							throw new IOException(e);
						}
						if (writeFailed[0]) {
							throw new IOException("Failed to write encrypted certificate data");
						}
						
						
						saveCertificate(context, outFile.getName(), lines);
					}
				}
				os.flush();
			} catch (IOException e) {
				e.printStackTrace();
				outFile.delete();
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Joins the lines with a newline after each one, so {"a","b"} hashes as "a\nb\n". The MD5 hex
	 * is stored under the preference key that matches the generic certificate name, and any other
	 * name stores nothing.
	 */
	private static void saveCertificate(Context context, String fileName, String[] lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append("\n");
		}
		
		HashUtils.HashKey k = null;
		
		if (fileName.contains("generic_root_cert")) {
			k = HashUtils.HashKey.ROOT_GENERIC_CERT;
		} else if (fileName.contains("generic_cad_cert")) {
			k = HashUtils.HashKey.CAD_GENERIC_CERT;
		} else if (fileName.contains("generic_term_cert")) {
			k = HashUtils.HashKey.TERM_GENERIC_CERT;
		} else {
			return;
		}
		
		HashUtils.EncryptedPreferences.save(context, k, HashUtils.md5Hex(sb.toString()));
	}
	
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[4096];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Files on notEncryptedFiles are copied byte for byte. Every other file is written through a
	 * CipherOutputStream built from the encrypter's cipher, and closing that stream at the end
	 * writes out whatever the cipher still buffers.
	 */
	private static void copyEncrypted(InputStream in, OutputStream out, String file) throws IOException {
		byte[] buffer = new byte[65536];
		
		int read = 0;

		CipherOutputStream cos = null;
		try {
			if (notEncryptedFiles.contains(file) == false) {
				cos = new CipherOutputStream(out, CryptoKeyManager.getEncrypter().encryptCipher());
			} 
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} 
		
		while ((read = in.read(buffer)) != -1) {
			if (notEncryptedFiles.contains(file)) {
				out.write(buffer, 0, read);
			} else {
				if (cos != null) {
					try {
						cos.write(buffer, 0, read);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IOException(e);
					} 
				}
			}
		}
		
		if (cos != null) {
			try {
				cos.flush();
				cos.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			} 
		}
	}
		
	/**
	 * Reads one byte at a time and splits on \n, dropping the separators. A line is only emitted
	 * when a non-newline byte follows it, so blank lines collapse and trailing newlines add
	 * nothing: "ab\n\ncd\n" gives {"ab","cd"}. A \r stays inside its line, and an empty stream
	 * gives one empty string.
	 */
	public static String[] readLines(InputStream inputStream) throws IOException {
        byte[] buf = new byte[1];
        ArrayList<String> result = new ArrayList<>();
        StringBuffer stringBuffer = new StringBuffer();
        boolean isSeparator = false;
        while ((inputStream.read(buf))  != -1) {
            String character = new String(buf);
            if (character.equals("\n")) {
                isSeparator = true;
                continue;
            } else {
                if (isSeparator) {
                    result.add(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    isSeparator = false;
                }
            }
            stringBuffer.append(character);
        }
        result.add(stringBuffer.toString());
        return result.toArray(new String[]{});
    }
}
