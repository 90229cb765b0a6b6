package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Iterates over the entries of a directory listing returned by a GET on a directory. Every direct
 * child element of the root element is one entry and is turned into an ArcMoverFile by the
 * adapter; entries the adapter returns null for are skipped.
 * <p>
 * hasNext() reads ahead one entry and never throws for a bad entry or bad XML: the error is kept
 * and thrown by the following next(), as a BadElementException (the listing goes on) or a
 * DirectoryListingXmlException (the listing ends). When the listing ends, the stream is closed
 * and the adapter's connection is released with adapter.close().
 */
public class HCAPDirectoryList implements Iterator<ArcMoverFile> {

    private static final Logger LOG = Logger.getLogger(HCAPDirectoryList.class.getName());

    private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();
    static {
        // do not resolve DTDs or external entities from the server response
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private final HCAPAdapter adapter;
    private final ArcMoverDirectory dir;
    private InputStream listing;
    private XMLStreamReader reader;

    private ArcMoverFile nextFile;
    private RuntimeException nextError;
    private boolean finished = false;

    public HCAPDirectoryList(HCAPAdapter adapter, ArcMoverDirectory dir, InputStream listing) throws XMLStreamException {
        this.adapter = adapter;
        this.dir = dir;
        this.listing = listing;
        if (listing == null) {
            // no body, so no entries
            finish();
            return;
        }
        try {
            reader = FACTORY.createXMLStreamReader(listing);
            // move to the root element; entries are its children
            while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT) {
            }
            if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                finish();
            }
        } catch (XMLStreamException e) {
            finish();
            throw e;
        }
    }

    @Override
    public boolean hasNext() {
        while (nextFile == null && nextError == null && !finished) {
            readNextEntry();
        }
        return nextFile != null || nextError != null;
    }

    @Override
    public ArcMoverFile next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more entries in the listing of " + dir.getPath());
        }
        if (nextError != null) {
            RuntimeException e = nextError;
            nextError = null;
            throw e;
        }
        ArcMoverFile result = nextFile;
        nextFile = null;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads up to the next entry element and lets the adapter build it. Sets nextFile or
     * nextError, or finishes the listing at the end of the root element.
     */
    private void readNextEntry() {
        try {
            int depth = 1; // inside the root element
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    if (depth == 1) {
                        buildEntry();
                        return;
                    }
                    depth++;
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    if (depth == 1) {
                        break; // end of the root element
                    }
                    depth--;
                }
            }
            finish();
        } catch (XMLStreamException e) {
            LOG.log(Level.INFO, "Invalid XML in the listing of " + dir.getPath(), e);
            nextError = new DirectoryListingXmlException("The directory listing of " + dir.getPath()
                + " contains invalid XML: " + e.getMessage(), e);
            finish();
        }
    }

    /**
     * The reader is on the START_ELEMENT of an entry. After the adapter has read it, the rest of
     * the entry element is skipped.
     */
    private void buildEntry() throws XMLStreamException {
        try {
            nextFile = adapter.createArcMoverFileObject(reader, dir);
        } catch (StorageAdapterException e) {
            nextError = new BadElementException(e.getMessage(), e);
        }
        if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            int depth = 1;
            while (depth > 0 && reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                }
            }
        }
    }

    /**
     * Ends the listing: closes the reader and the stream and releases the adapter's connection.
     */
    private void finish() {
        finished = true;
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException e) {
                LOG.log(Level.FINE, "Error closing listing reader", e);
            }
            reader = null;
        }
        if (listing != null) {
            try {
                listing.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Error closing listing stream", e);
            }
            listing = null;
        }
        adapter.close();
    }
}
