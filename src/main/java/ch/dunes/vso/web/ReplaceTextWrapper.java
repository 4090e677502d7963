package ch.dunes.vso.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that holds back what is written and, when its output stream is closed, writes
 * it to the wrapped response with every occurrence of each search text replaced by the text at
 * the same index. Bytes are read as ISO-8859-1 so content other than the search texts passes
 * unchanged.
 */
public class ReplaceTextWrapper extends HttpServletResponseWrapper
{
	private static final String BYTES = "ISO-8859-1";

	private final String[] searchText;
	private final String[] replaceText;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ServletOutputStream stream;
	private PrintWriter writer;
	private boolean closed;

	public ReplaceTextWrapper(ServletResponse response, String[] searchText, String[] replaceText)
	{
		// the servlet behind the filter serves HTTP: it needs the HTTP response
		super((HttpServletResponse) response);
		this.searchText = searchText;
		this.replaceText = replaceText;
	}

	@Override
	public ServletOutputStream getOutputStream()
	{
		if (stream == null) {
			stream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					buffer.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					buffer.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flushReplaced();
				}
			};
		}
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		return writer;
	}

	/**
	 * The length changes with the replacement, so the one set by the servlet is not passed on.
	 */
	@Override
	public void setContentLength(int len)
	{
	}

	@Override
	public void flushBuffer()
	{
		if (writer != null)
			writer.flush();
	}

	private void flushReplaced() throws IOException
	{
		if (closed)
			return;
		closed = true;
		if (writer != null)
			writer.flush();
		String content = buffer.toString(BYTES);
		for (int i = 0; i < searchText.length; i++)
			content = content.replace(searchText[i], replaceText[i]);
		byte[] out = content.getBytes(BYTES);
		getResponse().setContentLength(out.length);
		getResponse().getOutputStream().write(out);
		getResponse().getOutputStream().close();
	}
}
