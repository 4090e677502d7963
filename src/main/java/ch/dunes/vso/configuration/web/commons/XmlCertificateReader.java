/*
 * SAX handler that collects X.509 certificates from the certificate elements of the export XML.
 * Text is buffered only between a certificate start tag and its end tag. At the end tag the text
 * is MIME Base64-decoded and parsed, and a bad certificate aborts the parse with a SAXException.
 * Results are read through getCertificates once parsing is done.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.util.xml.BasicXmlReader;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;


public class XmlCertificateReader extends BasicXmlReader 
{
	
	/**
	 * Non-null only inside a certificate element, so text outside one is dropped.
	 */
	private StringBuffer readingBuffer;
	private Vector<X509Certificate> certificates = new Vector<X509Certificate>();
	
	private java.util.Base64.Decoder base64decoder = java.util.Base64.getMimeDecoder();
	
	protected void processStartElement(String elm, Attributes att) throws SAXException 
	{
		if("certificate".equalsIgnoreCase(elm))
		{
			readingBuffer = new StringBuffer();
		}
	}

	@Override
	protected void processEndElement(String elm) throws SAXException 
	{
		if("certificate".equalsIgnoreCase(elm))
		{
			
			try
			{
				String b64 = readingBuffer.toString();
				byte[] datas = base64decoder.decode(b64);
				ByteArrayInputStream input = new ByteArrayInputStream(datas);
				X509Certificate cert = (X509Certificate) (CertificateFactory.getInstance("X.509")).generateCertificate(input);
				certificates.add(cert);
			}catch(Exception e)
			{
				Logger.getLogger(this.getClass()).error("Unable to read certificate datas !", e);
				throw new SAXException("Unable to read certificate datas !", e);
			}finally {
				// Cleared even on failure, so no later text is appended to this element's buffer.
				readingBuffer = null;
			}
		}
	}

	@Override
	protected void postProcessDocument() throws SAXException 
	{}

	@Override
	protected void preProcessDocument() throws SAXException 
	{}
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException 
	{
		if(readingBuffer != null)
		{
			readingBuffer.append(ch, start, length);
		}
	}

	
	/**
	 * Returns the collected vector itself, with certificates in document order.
	 */
	public Vector<X509Certificate> getCertificates() {
		return certificates;
	}
	
	
	
}
