/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): the
 * encoding of a CSS file is named by an @charset rule at its very start, else it is UTF-8.
 */
package org.eclipse.wst.css.core.internal.modelhandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.document.IDocumentCharsetDetector;

@SuppressWarnings("restriction")
public class CSSDocumentCharsetDetector implements IDocumentCharsetDetector {

	private static final Pattern CHARSET = Pattern.compile("^@charset\\s+\"([^\"]+)\"\\s*;"); //$NON-NLS-1$

	private String head = ""; //$NON-NLS-1$

	@Override
	public String getEncoding() throws IOException {
		Matcher m = CHARSET.matcher(head);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public String getSpecDefaultEncoding() {
		return "UTF-8"; //$NON-NLS-1$
	}

	@Override
	public void set(InputStream stream) {
		// the @charset rule is ASCII, so the first bytes read as ASCII are enough
		set(new InputStreamReader(stream, StandardCharsets.US_ASCII));
	}

	@Override
	public void set(Reader reader) {
		char[] buf = new char[1024];
		try {
			int n = reader.read(buf);
			head = n > 0 ? new String(buf, 0, n) : ""; //$NON-NLS-1$
		} catch (IOException e) {
			head = ""; //$NON-NLS-1$
		}
	}

	@Override
	public void set(IStorage storage) throws CoreException {
		try (InputStream in = storage.getContents()) {
			set(in);
		} catch (IOException e) {
			head = ""; //$NON-NLS-1$
		}
	}

	@Override
	public void set(IDocument document) {
		head = document.get();
	}
}
