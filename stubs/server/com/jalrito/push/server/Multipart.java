/*
 * Stand-in for the app's backend, which is not in this repository: reads a multipart/form-data body.
 * Plain fields go into a JSONObject (as strings), parts carrying a file into the map by field name.
 */
package com.jalrito.push.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class Multipart {

	static JSONObject parse(byte[] raw, String contentType, Map<String, PushServer.Part> files) throws JSONException {
		JSONObject fields = new JSONObject();
		String boundary = param(contentType, "boundary");
		if (boundary == null) {
			return fields;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(raw, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLine(raw, start);
			int next = indexOf(raw, delim, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(raw, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = Arrays.copyOfRange(raw, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
			String name = null;
			String fileName = null;
			String type = null;
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = param(line, "name");
					fileName = param(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = line.substring(13).trim();
				}
			}
			if (name != null) {
				if (fileName != null || (type != null && !type.startsWith("text/plain"))) {
					PushServer.Part p = new PushServer.Part();
					p.name = name;
					p.fileName = fileName;
					p.contentType = type;
					p.bytes = data;
					files.put(name, p);
				} else {
					fields.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
		return fields;
	}

	/** A parameter of a header value: name="value" or name=value (the whole word must match). */
	private static String param(String header, String key) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLine(byte[] raw, int from) {
		for (int i = from; i + 1 < raw.length; i++) {
			if (raw[i] == '\r' && raw[i + 1] == '\n') {
				return i + 2;
			}
		}
		return raw.length;
	}

	private static int indexOf(byte[] raw, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= raw.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (raw[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Multipart() {
	}
}
