/*
 * Fields of one received mail, some filled by MailUtils.readMessage, plus getSendDate, which
 * renders the send date as year, month and day digits.
 */
package com.calnodex.sarr.utils;

import java.util.Calendar;

public class IdMessage {
	public String uid;
	public String address;
	public String subject;
	public Calendar send_date;
	public String attachment_content;
	public String attachment_filename;
	public String codiceFiscalePaziente;
	public String loincclassification;
	public String cdaclassification;
	public String compositeDocId;
	
	public String getSendDate () {
		StringBuffer sbTime=new StringBuffer();
		if (send_date!=null){
			sbTime.append(send_date.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to 03; a day of 5
			// likewise becomes 05. A null send_date gives an empty string.
			int month=send_date.get(Calendar.MONTH) + 1;
			if (month<10) {
				sbTime.append("0");
			}
			sbTime.append(month);
			int day=send_date.get(Calendar.DAY_OF_MONTH);
			if (day<10){
				sbTime.append("0");
			}
			sbTime.append(day);
		}
		return sbTime.toString();
	}
}
