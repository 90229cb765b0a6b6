/*
 * Answers whether a byte stream or a string parses as XML by running it through a SAX parser whose
 * handler ignores every event; both public entry points wrap their input in an InputSource and
 * share one parse routine.
 */
package com.lanbefen.clienttools.arcutils.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that text is well-formed XML. No schema or DTD validation is done.
 */
public class XMLValidator {
    private static final Logger LOG = Logger.getLogger(XMLValidator.class.getName());

    private XMLValidator() {
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static boolean isValid(InputStream stream) {
        // A null input counts as not well-formed rather than throwing.
        if (stream == null) {
            return false;
        }
        return parse(new InputSource(stream));
    }

    public static boolean isValid(String xml) {
        if (xml == null) {
            return false;
        }
        return parse(new InputSource(new StringReader(xml)));
    }

    private static boolean parse(InputSource source) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            // The parser is told not to fetch an external DTD named in a DOCTYPE, so the check
            // does not depend on reaching that file.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(source, new DefaultHandler());
            return true;
        } catch (Exception e) {
            // Every parse or setup failure ends here as false; the reason goes only to the FINE
            // log.
            LOG.log(Level.FINE, "XML is not well formed: " + e.getMessage());
            return false;
        }
    }
}
