// Part of the server replacement: a small stand-in for the app's backend, which can't be had (see README).
package liveserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** A multipart/form-data body split into text fields and files. */
class Multipart {

	static class Part {
		String filename;
		byte[] data;
	}

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, Part> files = new LinkedHashMap<String, Part>();

	/** contentType carries the boundary ("multipart/form-data; boundary=..."). */
	Multipart(String contentType, byte[] body) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipLine(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd >= 0 && headerEnd < next) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				int end = next;
				if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
					end -= 2;
				}
				byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
				add(headers, content);
			}
			pos = next;
		}
	}

	private void add(String headers, byte[] content) {
		String name = null, filename = null;
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				name = attribute(line, "name");
				filename = attribute(line, "filename");
			}
		}
		if (name == null) {
			return;
		}
		if (filename != null) {
			Part p = new Part();
			p.filename = filename;
			p.data = content;
			files.put(name, p);
		} else {
			fields.put(name, new String(content, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String line, String attr) {
		for (String p : line.split(";")) {
			p = p.trim();
			if (p.startsWith(attr + "=")) {
				return p.substring(attr.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int skipLine(byte[] b, int i) {
		while (i < b.length && b[i] != '\n') {
			i++;
		}
		return i + 1;
	}

	static int indexOf(byte[] b, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= b.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (b[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
