package com.dalleria.oms.auth.utility.crypto;

import com.priretec.fido.util.Base64Helper;
import com.dalleria.oms.auth.process.AuthKeyNames;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Certificate wrapper built on {@link DerReader}. Caches the subject name, issuer name,
 * serial number and version read through the parent class, and evaluates the
 * 12-character date held in {@code dateBytes} against the current time.
 *
 * <p>Cached field summary:</p>
 * <ul>
 *   <li><em>subjectName</em> — subject name string</li>
 *   <li><em>issuerName</em> — issuer name string</li>
 *   <li><em>serialNumber</em> — serial number string</li>
 *   <li><em>timeStatus</em> — -1 (date has passed) / 0 (date at most 31 days ahead) /
 *       1 (date more than 31 days ahead); also the return value of getTimeStatus()</li>
 * </ul>
 */
public class CertificateValidity extends DerReader {
	private String subjectName;
	private String issuerName;
	private String serialNumber;
	private String version;
	private String ownerName;
	private int timeStatus;
	private boolean valid;
	private boolean flagged;
	
	public CertificateValidity(byte[] derCert, String subjectName) throws CryptoException {
		super(derCert);
		this.ownerName = subjectName;
	}
	
	/**
	 * Checks whether the date in {@code dateBytes} is not after the current local time.
	 * Caches the result in {@code valid}.
	 */
	public boolean isValid() {
		String s = new String(dateBytes);
		int year = Integer.parseInt(AuthKeyNames.decode("") + s.substring(0, 2));
		int month = Integer.parseInt(s.substring(2, 4)) - 1;
		int day = Integer.parseInt(s.substring(4, 6));
		int hour = Integer.parseInt(s.substring(6, 8));
		int minute = Integer.parseInt(s.substring(8, 10));
		int second = Integer.parseInt(s.substring(10, 12));
		Calendar notBefore = new GregorianCalendar(year, month, day);
		notBefore.set(Calendar.HOUR_OF_DAY, hour);
		notBefore.set(Calendar.MINUTE, minute);
		notBefore.set(Calendar.SECOND, second);
		Calendar now = new GregorianCalendar();
		valid = !notBefore.after(now);
		return valid;
	}
	
	/** Reads and returns the certificate version string by delegating to {@code super.readVersion()}. */
	public String getVersion() {
		version = super.readVersion();
		return version;
	}
	
	/**
	 * Returns the time status of the date in {@code dateBytes}.
	 *
	 * @return 1 if the date is more than 31 days ahead of now;
	 *          0 if it is now or at most 31 days ahead;
	 *         -1 if it has already passed
	 */
	public int getTimeStatus() {
		// Parse year/month/day/hour/minute/second from the 12-char date buffer
		// and compare it with the current time.
		String s = new String(dateBytes);
		int year = Integer.parseInt(Base64Helper.xorDecode("") + s.substring(0, 2));
		int month = Integer.parseInt(s.substring(2, 4)) - 1;
		int day = Integer.parseInt(s.substring(4, 6));
		int hour = Integer.parseInt(s.substring(6, 8));
		int minute = Integer.parseInt(s.substring(8, 10));
		int second = Integer.parseInt(s.substring(10, 12));
			
		Calendar notBefore = new GregorianCalendar(year, month, day);
		notBefore.set(Calendar.HOUR_OF_DAY, hour);
		notBefore.set(Calendar.MINUTE, minute);
		notBefore.set(Calendar.SECOND, second);
		Calendar now = new GregorianCalendar();
		long diffMs = notBefore.getTimeInMillis() - now.getTimeInMillis();
		if (diffMs >= 0) {
			// the date is still ahead
			if (diffMs > 2678400000L) // 31 * 24 * 3600 * 1000 = 2678400000ms
				timeStatus = 1;
			else
				timeStatus = 0;
		} else if (diffMs < 0) {
			timeStatus = -1;
		}
		return timeStatus;
	}
	
	public String getOwnerName() {
		return ownerName;
	}
	
	/** Reads and returns the subject name string by delegating to {@code super.readSubjectName()}. */
	public String getSubjectName() {
		subjectName = super.readSubjectName();
		return subjectName;
	}
	
	/** Reads and returns the issuer name string by delegating to {@code super.getIssuerName()}. */
	@Override
	public String getIssuerName() {
		issuerName = super.getIssuerName();
		return issuerName;
	}
	
	/** Reads and returns the serial number string by delegating to {@code super.readSerialNumber()}. */
	public String getSerialNumber() {
		serialNumber = super.readSerialNumber();
		return serialNumber;
	}
	
	/**
	 * Returns the flagged state. Nothing in this class sets it.
	 */
	public boolean isFlagged() {
		return flagged;
	}
}
