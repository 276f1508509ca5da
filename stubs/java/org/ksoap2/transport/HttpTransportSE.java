// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: POSTs a SOAP envelope over
// HttpURLConnection and parses the reply into the envelope. Written from what the app's code uses.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    public String url;
    public int timeout = 20000;
    /** When true, requestDump and responseDump keep the XML sent and received. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends envelope to url (SOAPAction header = soapAction, "" when null) and parses the reply
     * into envelope.bodyIn. A reply with HTTP 500 is read too (it carries the SOAP Fault). Other
     * non-2xx statuses and connection failures throw IOException; a reply that is not a SOAP
     * envelope throws XmlPullParserException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        requestDump = null;
        responseDump = null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xw = new KXmlSerializer();
        xw.setOutput(out, "UTF-8");
        envelope.write(xw);
        xw.flush();
        byte[] request = out.toByteArray();
        if (debug) {
            requestDump = new String(request, "UTF-8");
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            // A null soapAction is sent here as an empty header value; ksoap2's HttpTransportSE
            // sends two double quotes instead.
            conn.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("Connection", "close");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream os = conn.getOutputStream();
            os.write(request);
            os.close();

            int status = conn.getResponseCode();
            InputStream is;
            if (status >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            byte[] reply = is == null ? new byte[0] : readAll(is);
            if (debug) {
                responseDump = new String(reply, "UTF-8");
            }
            if ((status < 200 || status >= 300) && status != 500) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }

            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(reply), null);
            envelope.parse(parser);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            is.close();
        }
    }
}
