/*
 * Validates a JSON document envelope and keeps the decoded bytes with their MIME type and file
 * extension. verify checks the fields in a fixed order: receipt id and size, Base64 length,
 * decoded length, SHA-256 hash, and finally the content's leading bytes against the declared type.
 * Any mismatch throws Invalid with the same user-facing message. readEnvelope supplies the raw
 * envelope text with a size cap, and write persists the verified bytes.
 */
package de.tornera.material;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class MaterialDeliveryNote {
	/**
	 * Exactly 10 × 1024 × 1024 bytes of decoded content.
	 */
	static final int MAX_BYTES = 10_485_760;
	static final int MAX_ENVELOPE_BYTES = 14_046_552;
	private final byte[] bytes;
	final String mime, extension;
	private MaterialDeliveryNote(byte[] bytes, String mime, String extension){ this.bytes=bytes; this.mime=mime; this.extension=extension; }
	private static Invalid invalid(){ return new Invalid("Das Dokument ist unvollständig, beschädigt oder hat einen nicht unterstützten Dateityp."); }
	/**
	 * Accepts only a string form made entirely of ASCII digits, so "12" gives 12, while "-5",
	 * "1.0" and a missing key (which prints as "null") give -1. Digit runs too long for a long
	 * also give -1.
	 */
	private static long number(JSONObject value, String key){ String text=String.valueOf(value.opt(key)); if(!text.matches("[0-9]+"))return -1; try{return Long.parseLong(text);}catch(NumberFormatException ignored){return -1;} }
	static MaterialDeliveryNote verify(JSONObject value, long expectedReceiptId) throws Exception {
		long size=number(value,"file_size"), actualReceipt=number(value,"receipt_id");
		if(expectedReceiptId<=0||actualReceipt!=expectedReceiptId||size<=0||size>MAX_BYTES)throw invalid();
		// Expected padded Base64 length: size 10 gives (2+10)/3*4 = 16 characters. Because the
		// length must match exactly, unpadded input, whitespace and line breaks are rejected.
		String encoded=value.optString("data_base64",""); long encodedLength=(2L+size)/3L*4L;
		if(encoded.length()!=encodedLength)throw invalid();
		byte[] decoded; try{decoded=Base64.getDecoder().decode(encoded);}catch(IllegalArgumentException ignored){throw invalid();}
		// Sixteen padded characters can decode to 10, 11 or 12 bytes, so the decoded length is
		// checked as well to pin the exact size.
		if(decoded.length!=size)throw invalid();
		MessageDigest digest=MessageDigest.getInstance("SHA-256");
		StringBuilder hash=new StringBuilder();
		for(byte current:digest.digest(decoded))hash.append(String.format(Locale.ROOT,"%02x",current&255));
		// The digest is rendered as lowercase hex but compared case-insensitively; a missing
		// sha256 field fails the check.
		if(!hash.toString().equalsIgnoreCase(value.optString("sha256","")))throw invalid();
		String mime=value.optString("mime_type",""), extension;
		// The declared MIME must be one of four types, and the content must begin with that type's
		// fixed signature. The last type also needs a second marker at offsets 8 to 11, which is
		// why its length of at least 12 is tested first.
		if(mime.equals("application/pdf")&&starts(decoded,new byte[]{0x25,0x50,0x44,0x46,0x2D}))extension=".pdf";
		else if(mime.equals("image/jpeg")&&starts(decoded,new byte[]{(byte)0xFF,(byte)0xD8,(byte)0xFF}))extension=".jpg";
		else if(mime.equals("image/png")&&starts(decoded,new byte[]{(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A}))extension=".png";
		else if(mime.equals("image/webp")&&decoded.length>=12&&starts(decoded,new byte[]{0x52,0x49,0x46,0x46})&&decoded[8]==0x57&&decoded[9]==0x45&&decoded[10]==0x42&&decoded[11]==0x50)extension=".webp";
		else throw invalid();
		return new MaterialDeliveryNote(decoded,mime,extension);
	}
	/**
	 * Returns false when the value is shorter than the prefix instead of indexing past its end.
	 */
	private static boolean starts(byte[] value, byte[] prefix){ if(value.length<prefix.length)return false; for(int index=0;index<prefix.length;index++)if(value[index]!=prefix[index])return false; return true; }
	/**
	 * Returns an empty string for null input. Each chunk is checked before it is buffered, so the
	 * read stops with Invalid as soon as the total would exceed MAX_ENVELOPE_BYTES. The stream is
	 * always closed.
	 */
	static String readEnvelope(InputStream input) throws Exception {
		if(input==null)return "";
		try(InputStream source=input; ByteArrayOutputStream output=new ByteArrayOutputStream()){
			byte[] chunk=new byte[16_384]; int count;
			while((count=source.read(chunk))!=-1){ if(output.size()+count>MAX_ENVELOPE_BYTES)throw new Invalid("Das Dokument ist zu groß."); output.write(chunk,0,count); }
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}
	void write(File destination) throws Exception {
		// Syncing before close makes the content durable before the caller renames the file into
		// place.
		try(FileOutputStream output=new FileOutputStream(destination)){ output.write(bytes); output.getFD().sync(); }
	}
	/**
	 * Extends IOException so callers that already handle I/O failures also catch validation
	 * failures and can show the message.
	 */
	static final class Invalid extends IOException { private static final long serialVersionUID=1; Invalid(String message){super(message);} }
}
