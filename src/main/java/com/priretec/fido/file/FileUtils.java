/*
 * Static helpers that copy files and read or write raw bytes or text, either at a path the caller
 * gives or under a folder named by appDirName beneath the external storage root. Each external
 * method builds its target as external root + separator + appDirName + separator + the relative
 * path, and the ones that write create missing parent folders first. The methods catch IOException
 * and report it through their return value instead of throwing: false for the boolean methods and
 * null for the readers. The only state they share is appDirName, so the calls need no particular
 * order.
 */
package com.priretec.fido.file;

import android.os.Environment;

import com.priretec.fido.util.ObjectsUtil;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.utility.crypto.BigIntMath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class FileUtils {

	/**
	 * Base folder for every method with External in its name and for appendLine; for example the
	 * path "keys/a.bin" resolves to the external root, then FIDO1.0, then keys/a.bin.
	 */
	private static String appDirName = "FIDO1.0";
	
	/**
	 * Copies srcPath to dstPath in 4 KB chunks and overwrites dst; nothing here creates the
	 * destination's folder, so it must already exist. On IOException it prints the exception to
	 * standard output and returns false.
	 */
	public static boolean copyFile(String srcPath, String dstPath) 
	{
		try {
			File src = new File(srcPath);
			File dst = new File(dstPath);
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
        
            // Transfer bytes from in to out
            byte[] buf = new byte[1024*4];
            int len;
            // Each pass writes only the len bytes just read, so the last partial chunk carries no
            // stale bytes left in buf from the previous pass.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
		} catch(FileNotFoundException fex) {
			System.out.println(fex);
		return false;
		} catch(IOException iex) {
			System.out.println(iex);
		return false;
		}
        return true;

	}
	/**
	 * Copies a local file into the app folder on external storage; the parent folders are created
	 * first so that FileOutputStream can open the new file.
	 */
	public static boolean copyToExternal(File file, String newPath) {
		try {			
			File newFile = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + newPath);
			File parentDir = newFile.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(newFile);
        
            // Transfer bytes from in to out
            byte[] buf = new byte[1024*4];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
		} catch(FileNotFoundException fex) {
			System.out.println(fex);
		return false;
		} catch(IOException iex) {
			System.out.println(iex);
		return false;
		}
        return true;
	}

	/**
	 * Reverse of copyToExternal: reads a file from the app folder into newFile, and does not
	 * create newFile's folder.
	 */
	public static boolean copyFromExternal(String srcPath, File newFile) {
		try {			
			File fromFile = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + srcPath);
			InputStream in = new FileInputStream(fromFile);
            OutputStream out = new FileOutputStream(newFile);
        
            // Transfer bytes from in to out
            byte[] buf = new byte[1024*4];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
		} catch(FileNotFoundException fex) {
			System.out.println(fex);
		return false;
		} catch(IOException iex) {
			System.out.println(iex);
		return false;
		}
        return true;
	}

	
	//
	// byte[]
	//
	
	public static byte[] readBytes(String fileName) {
    	// in is declared outside the try so the finally block can close it whether the read
    	// succeeded or failed.
    	InputStream in = null;
        try {
        	File file = new File(fileName);        
        	in = new FileInputStream(file);
        	// The buffer is sized from File.length() and filled by a single read call; the int
        	// cast limits the size to Integer.MAX_VALUE bytes.
        	byte[] buffer = new byte[(int)file.length()];
        	int bytesRead = in.read(buffer);
        	// An empty file gives a zero-length buffer, for which read returns 0, so the result is
        	// an empty array; null comes back only when read reports end of stream.
        	if (bytesRead == -1)
        		return null;
        	return buffer;
        } catch (IOException fnfex) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}
	/**
	 * Same single-read approach as readBytes, but resolved under the app folder and without the
	 * end-of-stream check, so the buffer is returned as allocated.
	 */
	public static byte[] readExternalBytes(String path) {
    	InputStream in = null;
        try {
        	File file = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + path);        
        	in = new FileInputStream(file);
        	byte[] buffer = new byte[(int)file.length()];
        	in.read(buffer);
        	return buffer;
        } catch (IOException fnfex) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Writes the whole array to fileName and replaces any earlier contents; it returns false on
	 * IOException and true otherwise.
	 */
	public static boolean writeBytes(byte[] bytes, String fileName) {
    	FileOutputStream out = null;
		try {
			File file = new File(fileName);
			out = new FileOutputStream(file);
			out.write(bytes);	        
		} catch (IOException ex) {
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
        return true;
	}
	
	/**
	 * Like writeBytes but resolved under the app folder, with missing parent folders created
	 * first.
	 */
	public static boolean writeExternalBytes(byte[] bytes, String path) {
    	FileOutputStream out = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + path);
			File parentDir = file.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(bytes);	        
		} catch (IOException ex) {
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
        return true;
	}
	//
	// Text
	//
	
	public static boolean writeText(String text, String path, String charsetName) 
	{
        // An unknown charsetName makes OutputStreamWriter throw UnsupportedEncodingException,
        // which is an IOException, so the method returns false.
        BufferedWriter bufferWriter = null;
        try {
        	File file = new File(path);
        	FileOutputStream out = new FileOutputStream(file);
        	Writer writer = new OutputStreamWriter(out, charsetName);
        	bufferWriter = new BufferedWriter(writer);
        	writer.write(text);
        } catch (IOException ex) {
			return false;
		} finally {
			// Closing bufferWriter closes the OutputStreamWriter and FileOutputStream it wraps, in
			// that order, which flushes the encoder's pending bytes to the file.
			try { if (bufferWriter != null) bufferWriter.close(); } catch (IOException e) {}
		}
        return true;
	}
	
	/**
	 * Decodes the file with the named charset and returns null on any IOException, including an
	 * unknown charset or a missing file.
	 */
	public static String readText(String path, String charsetName) {
    	BufferedReader bufferReader = null;
        try {
        	File file = new File(path);        
            InputStream in = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(in, charsetName);
            bufferReader = new BufferedReader(reader);
            String line;
            StringBuffer buf = new StringBuffer();
            // readLine strips each line terminator, so every line is rebuilt by appending the
            // string returned from BigIntMath.decode after it.
            while ((line = bufferReader.readLine()) != null) {
                buf.append(line + BigIntMath.decode(""));
            }
            return buf.toString();
        } catch (IOException fnfex) {
			return null;
		} finally {
			try { if (bufferReader != null) bufferReader.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Like writeText but resolved under the app folder, with missing parent folders created first.
	 */
	public static boolean writeExternalText(String text, String path, String charsetName) {
    	BufferedWriter bufferWriter = null;
        try {
        	File file = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + path);
        	File parentDir = file.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			Writer writer = new OutputStreamWriter(out, charsetName);
        	bufferWriter = new BufferedWriter(writer);
        	writer.write(text);
        } catch (IOException ex) {
			return false;
		} finally {
			try { if (bufferWriter != null) bufferWriter.close(); } catch (IOException e) {}
		}
        return true;
	}
	
	/**
	 * Like readText but resolved under the app folder; the text appended after each line comes
	 * from SignCmdResponse.decodeText.
	 */
	public static String readExternalText(String path, String charsetName) {
    	BufferedReader bufferReader = null;
        try {
        	File file = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + path);
            InputStream in = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(in, charsetName);
            bufferReader = new BufferedReader(reader);
            String line;
            StringBuffer buf = new StringBuffer();
            while ((line = bufferReader.readLine()) != null) {
                buf.append(line + SignCmdResponse.decodeText(""));
            }
            return buf.toString();
        } catch (IOException fnfex) {
			return null;
		} finally {
			try { if (bufferReader != null) bufferReader.close(); } catch (IOException e) {}
		}
	}	
	
	/**
	 * Adds one line to a file under the app folder and creates the folder and the file if they are
	 * absent; FileWriter opened with append set to true keeps the existing content, and println
	 * ends the line with the platform line separator.
	 */
	public static boolean appendLine(String path, String line) {
		PrintWriter print = null;
        try {
        	File file = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + path);
        	File parentDir = file.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter writer = new FileWriter(file, true);
			print = new PrintWriter(writer);
			ObjectsUtil.currentDate();
        	print.println(line);
        } catch (IOException ex) {
			return false;
		} finally {
			// It catches Exception rather than IOException, so the case where print was never
			// assigned because an earlier step failed is also absorbed.
			try { print.close(); } catch(Exception ignored) {}
		}
        return true;
	}
}
