/*
 * Static helpers that map a file name and an optional subfolder to a path under a fixed folder in
 * the app's external files directory. They read and write text there through AES ciphers. Each
 * file's key is derived from its file name alone, so the same name must be used to save and to
 * read it. getPath returns null when the controller instance is absent, and fileExists treats that
 * as not existing.
 */
package com.brasavia.utils;

import com.brasavia.FCFoloBoxController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FCFileProxy {
	/**
	 * Builds 128-bit AES key bytes from a SHA1PRNG seeded with the given bytes.
	 */
	private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
	}
	
    /**
     * The key comes from the file name, not the folder, so files with the same name in different
     * folders share a key.
     */
    private static Cipher cipherEncrypt(String filename) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(filename.getBytes("UTF-8")), "AES");
        Cipher cipherEncrypt = Cipher.getInstance("AES/NoPadding");
        cipherEncrypt.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipherEncrypt;
    }
    
    private static Cipher cipherDecrypt(String filename) throws Exception {	    
    	SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(filename.getBytes()), "AES");
        Cipher cipherDecrypt = Cipher.getInstance("AES/NoPadding");
        cipherDecrypt.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipherDecrypt;
    }
	
    public static FileInputStream getFileInputStream(String filename, String path) throws FileNotFoundException {
    	return new FileInputStream(getPath(filename, path));
    }
    
    /**
     * Creates the subfolder first so the stream can be opened in a folder that did not exist yet.
     * Returns null if no path can be built.
     */
    public static FileOutputStream getFileOutputStream(String filename, String path) throws FileNotFoundException {
    	createDir(path);
    	String realPath = getPath(filename, path);
    	return (realPath != null ? new FileOutputStream(realPath) : null);
    }
    
	public static void createDir(String dir) {
        if(FCFoloBoxController.instance != null) {
	    	// Nothing is created when the controller instance is null.
	    	File dirPath = new File(FCFoloBoxController.instance.appContext.getExternalFilesDir(null).getAbsolutePath() + "/.brasavia/" + dir);
	    	if(!dirPath.exists()) {
	    		dirPath.mkdirs();
	    	}
        }
	}
    
	/**
	 * Reads to the end in 1 KB chunks, closes the stream, and decodes the bytes with the platform
	 * default charset.
	 */
	public static String readContent(InputStream inputStreamCrypted) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		int read;
		while((read = inputStreamCrypted.read(buffer)) != -1) {
			content.write(buffer, 0, read);
		}
		inputStreamCrypted.close();
		return content.toString();
	}
	
	/**
	 * Reads from the top-level folder only, since path is null. If building the cipher throws, the
	 * exception is swallowed and the raw file bytes are read instead.
	 */
	public static String getUncryptedContent(String filename) throws FileNotFoundException, IOException {
		FileInputStream fileInputStream = getFileInputStream(filename, null);
		String content = null;
		if(fileInputStream != null) {
			InputStream inputStreamCrypted = fileInputStream;
	    	try {
	    		inputStreamCrypted = new CipherInputStream(fileInputStream, FCFileProxy.cipherDecrypt(filename));
			} catch (Exception e) {
			}
	    	if(inputStreamCrypted != null) {
	    		content = readContent(inputStreamCrypted);
	    	}
		}
		return content;
	}
	
	/**
	 * Same fallback as reading: if the cipher cannot be built, the content is written without
	 * encryption. Content bytes use the default charset.
	 */
	public static void saveCryptedContent(String content, String filename, String path) throws FileNotFoundException, IOException {
		FileOutputStream fileOutputStream = getFileOutputStream(filename, path);
		OutputStream outputStreamCrypted = fileOutputStream;
    	try {
    		outputStreamCrypted = new CipherOutputStream(fileOutputStream, FCFileProxy.cipherEncrypt(filename));
		} catch (Exception e) {
		}
    	outputStreamCrypted.write(content.getBytes());
    	outputStreamCrypted.close();
	}
	
	/**
	 * Example: filename a.txt with path x gives the external files dir + /.brasavia/x/a.txt, and a
	 * null path drops the subfolder.
	 */
	public static String getPath(String filename, String path) {
		String filePath = null;
        if(FCFoloBoxController.instance != null) {
	        if(path == null) {
	        	filePath = FCFoloBoxController.instance.appContext.getExternalFilesDir(null).getAbsolutePath() + "/.brasavia/" + filename;
	        } else {
	        	filePath = FCFoloBoxController.instance.appContext.getExternalFilesDir(null).getAbsolutePath() + "/.brasavia/" + path + "/" + filename;
	        }
        }
        return filePath;
	}
	
	public static void deleteFile(String filename, String path) {
		File file = new File(getPath(filename, path));
    	if(file.exists())
    		file.delete();
	}
	
	public static boolean fileExists(String filename, String path) {
		String file_path = getPath(filename, path);
		boolean result = false;
		if(file_path != null) {
			File file = new File(file_path);
			result = file.exists();
		}
		return result;
	}
	
	public static File getFile(String filename, String path) {
		return new File(getPath(filename, path));
	}
	
	/**
	 * Depth-first, so children are deleted before their directory, because a directory that is not
	 * empty cannot be deleted.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    fileOrDirectory.delete();
	}
	
	public static void deleteDir(String path) {
        // An empty file name yields the folder path with a trailing slash, which File treats as
        // the folder itself.
        File file = new File(getPath("", path));
        if(file.exists()) {
            deleteRecursive(file);
        }
	}
}
