/*
 * Static helpers that copy, read and write whole files, either as bytes or as text in a named
 * encoding. Every method catches IOException and reports failure by returning false or null
 * instead of throwing. Exceptions from close in the finally blocks are ignored.
 */
package com.priretec.fido.util;

import com.dalleria.oms.auth.utility.crypto.CipherKey2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileUtil {

	public FileUtil() {
	}

	public static boolean copyFile(String filePathFrom, String filePathTo)
	{
		try
		{
			File fileFrom = new File(filePathFrom);
			File fileTo = new File(filePathTo);

			InputStream in = new FileInputStream(fileFrom);
			OutputStream out = new FileOutputStream(fileTo);

			byte[] buf = new byte[4096];

			// Copies in 4096-byte chunks until read returns -1; opening the target with
			// FileOutputStream creates it or truncates existing content.
			for (int len; 0 < (len = in.read(buf)); out.write(buf, 0, len))
				;

			in.close();
			out.close();

			return true;
		}
		catch (FileNotFoundException ex)
		{
			System.out.println(ex);
		}
		catch (IOException iOException)
		{
			System.out.println(iOException);
		}

		return false;
	}

	public static byte[] readFileBytes(String filePath)
	{
		int nRead;
		byte[] bData = null;
		FileInputStream in = null;

		try
		{
			File file = new File(filePath);
			in = new FileInputStream(file);
			// The buffer is sized from file.length() and filled by one read call; for an empty
			// file read returns 0, not -1, so an empty array is returned rather than null.
			bData = new byte[(int) file.length()];
			nRead = in.read(bData);

			if (nRead == -1)
			{
				return null;
			}
		}
		catch (IOException iOException)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ex)
			{
			}
		}

		return bData;
	}

	public static boolean writeFileBytes(byte[] bData, String sFile)
	{

		FileOutputStream out = null;
		
		try
		{
			File file = new File(sFile);
			// Opening without append replaces any existing content of the file.
			out = new FileOutputStream(file);
			out.write(bData);
		}
		catch(IOException iOException){
			return false;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException ex)
			{
			}
		}

		return true;
	}

	public static String readFileText(String sFile, String sEncoding)
	{

		BufferedReader bufReader = null;
		try
		{
			File file = new File(sFile);
			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), sEncoding));

			String line = "";
			StringBuffer sBuffer = new StringBuffer();
			while ((line = bufReader.readLine()) != null)
			{
				// readLine strips each line terminator, and the decoded separator is appended
				// after every line, including the last; an empty file yields an empty string.
				sBuffer.append(line).append(CipherKey2.decode(""));
			}
			
			return  sBuffer.toString();
		}
		catch (IOException iOException)
		{
			// An unknown encoding name raises UnsupportedEncodingException, which is an
			// IOException, so it also yields null.
			return null;
		}
		finally
		{
			try
			{
				if (bufReader != null)
					bufReader.close();
			}
			catch (IOException ex)
			{
			}
		}
	
	}

	public static boolean writeFileText(String sData, String sFile, String sEncoding)
	{

		BufferedWriter bufWriter = null;
	
		try
		{
			File file = new File(sFile);
			bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), sEncoding));
			bufWriter.write(sData);
		}
		catch (IOException  ex)
		{
			return false;
		}
		finally
		{
			try
			{
				if(bufWriter !=null) {
					// Closing the BufferedWriter flushes the buffered text to the file.
					bufWriter.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
		
		return true;
	}
}
