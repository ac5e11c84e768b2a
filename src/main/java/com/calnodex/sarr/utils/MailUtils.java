/*
 * Turns a javax.mail Message into an IdMessage. readMessage copies the sender, subject, sent date
 * and the caller's uid, then walks the multipart body and hands each attachment part to
 * readAttachment. readAttachment refills the caller's buffer with text or XML content and returns
 * the file name, and readMessage stores both.
 */
package com.calnodex.sarr.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;

public class MailUtils {
	
	private static MailUtils istanza=null;
	private static Log log;
	
	/**
	 * Synchronized, so concurrent first calls build only one instance; the logger from the first
	 * call is kept for all later ones.
	 */
	public static synchronized MailUtils getInstance(Log _log) {
		if (istanza == null) {
			log=_log;
			istanza = new MailUtils();
			}
			return istanza;
	}

	public IdMessage readMessage(Message message, String uid) throws Exception {
		try {
			log.debug("readMessage Avvio");
			IdMessage current_message;
			Address[] froms = message.getFrom();
			InternetAddress internet_address = null;
			String address = null;
			current_message = new IdMessage();
			// get message from address
			for (int i = 0; i < froms.length; i++) {
				internet_address = (InternetAddress) froms[i];
				address = internet_address.getAddress();
				log.debug("from address ="+address);
			}
			current_message.address = address;
			// get subject
			current_message.subject = message.getSubject();
			current_message.send_date = Calendar.getInstance();
			current_message.send_date.setTime( message.getSentDate());
			current_message.uid = uid;
			log.debug("uid ="+uid);
			log.debug("subject ="+message.getSubject());
			log.debug("send_date ="+message.getSentDate());
			// get message content
			Multipart parts = (Multipart) message.getContent();
			// The content must be a Multipart; a single-part message fails the cast before any
			// part is read, and the exception propagates.
			int partscount = parts.getCount();
			log.debug("numero parti del messaggio ="+partscount);
			BodyPart bodyPart=null;
			String type = null;
			String disposition = null;
			StringBuffer partContent=new StringBuffer();
			for (int i = 0; i < partscount; i++) {
				bodyPart=parts.getBodyPart(i);
				type= bodyPart.getContentType();
				log.debug("parte " +i+" sima del messaggio, di tipo "+type);
				disposition = bodyPart.getDisposition();
				// Only parts whose disposition is attachment are read; with several attachments
				// each overwrites both fields, so the last one wins.
				if ((disposition != null) && (disposition.equals( Part.ATTACHMENT))){
					current_message.attachment_filename = readAttachment(bodyPart,type, partContent);
					// partContent is cleared for every attachment, so a non-text attachment gets
					// empty content.
					current_message.attachment_content=partContent.toString();
					log.debug("file in attach=" +current_message.attachment_filename);
				}
			}
			log.debug("readMessage Fine");
			return current_message;
		}
		catch (Exception e) {
			throw e;
		}
	}

	public  String readAttachment( BodyPart bodyPart,String partType,StringBuffer partContent ) throws Exception {
		try {
			DataHandler handler;
			handler = bodyPart.getDataHandler();
			log.debug("attached file name : "+handler.getName() );
			partContent.delete(0, partContent.length());
			// text and xml attachments are read into partContent
			if ((partType.startsWith("text")) || (partType.startsWith("application/xml"))) {
				InputStream stream = bodyPart.getInputStream();
				try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
					// Line breaks are dropped, so a multi-line XML attachment arrives as one line.
					String line;
					while ((line = br.readLine()) != null)
						partContent.append(line);
				}
				log.debug("contenuto filename  "+partContent.toString());
			}
			    // The name comes from the DataHandler and is returned even when no content was
			    // read.
			    return handler.getName(); 
			}
			catch (Exception e) {
				throw e;
			}
	}
	

		
}
