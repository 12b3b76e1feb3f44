package com.pelderen.examples.s19mail;

import com.pelderen.lib.ClientSmtp;
import com.pelderen.lib.Converter;
import com.pelderen.lib.Crc16;
import com.pelderen.lib.ParserS19;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Reads an S19 file, prints start address, length and CRC16 of its data and mails the file as an attachment.
 */
public class S19Mail {

	public static void main(String[] args) throws IOException {
		if (args.length != 6) {
			System.out.println("Usage: S19Mail file.s19 server port user password to");
			return;
		}
		File file = new File(args[0]);
		String body = "";
		for (ParserS19.DataBlock block : new ParserS19(new FileInputStream(file)).getBlocks()) {
			Crc16 crc = new Crc16();
			crc.update(block.getByteArray(), 0, block.getLength());
			body += "Start address: " + Converter.u32ToHexString(block.getStartAddress()) + ", length: " + block.getLength()
					+ " bytes, CRC16: " + Converter.u16ToHexString(crc.getValue()) + "\r\n";
		}
		System.out.print(body);

		ClientSmtp.Account account = new ClientSmtp.Account(args[3], args[4], args[3], args[3], args[1], Integer.parseInt(args[2]));
		List<ClientSmtp.Attachment> attachments = new ArrayList<ClientSmtp.Attachment>();
		attachments.add(new ClientSmtp.Attachment(file.getName(), "application/octet-stream", new FileInputStream(file)));
		ClientSmtp.sendMail(account, args[5], "S19 " + file.getName(), body, attachments);
	}
}
