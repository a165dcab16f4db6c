/*
 * fromBody runs readSource, then an emptiness check, then Gson. toBody serialises the object with
 * the same Gson and returns UTF-8 bytes tagged with the JSON MIME type.
 */
package uk.co.garnolia.garnolia.utils.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter backed by Gson that reads the whole reply first, so that a reply which
 * cannot be parsed is reported together with its source text.
 */
public class GsonWithSourceConverter implements Converter {
	private static final String MIME_TYPE = "application/json; charset=UTF-8";
	private static final String DEFAULT_CHARSET = "UTF-8";

	private final Gson gson;

	public GsonWithSourceConverter(Gson gson) {
		this.gson = gson;
	}

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		String source;
		try {
			source = readSource(body);
		} catch (IOException e) {
			throw new ConversionException(e);
		}
		// A body that is empty or only whitespace gives null instead of a Gson error.
		if (source.trim().length() == 0) {
			return null;
		}
		try {
			return gson.fromJson(source, type);
		} catch (JsonParseException e) {
			// The message carries both the target type and the full body text.
			throw new ConversionException("Unable to parse " + type + " from: " + source, e);
		}
	}

	@Override
	public TypedOutput toBody(Object object) {
		try {
			return new TypedByteArray(MIME_TYPE, gson.toJson(object).getBytes(DEFAULT_CHARSET));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch cannot be reached in
			// practice.
			throw new AssertionError(e);
		}
	}

	private static String readSource(TypedInput body) throws IOException {
		String charset = DEFAULT_CHARSET;
		// A charset named in the body's MIME type is used; with no type, or a type that names no
		// charset, UTF-8 is used.
		if (body.mimeType() != null) {
			charset = MimeUtil.parseCharset(body.mimeType(), charset);
		}
		InputStream in = body.in();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies the stream in 4096-byte chunks until read returns -1 at the end of the
			// stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString(charset);
		} finally {
			// The stream is closed even when reading or decoding throws.
			in.close();
		}
	}
}
