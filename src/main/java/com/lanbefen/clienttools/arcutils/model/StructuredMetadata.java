package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

//
// This class encapsulates the different forms of custom metadata currently
// supported by HCP-mover. It provides multiple mechanisms to obtain the
// actual metadata values depending on the form of custom metadata.
//
public abstract class StructuredMetadata {

    //
    // This enum identifies the forms that metadata can take.
    //
    // STRING: A single, inline metadata string.
    //
    // FILE: Metadata contained in a file.
    //
    // PROFILED: Metadata generated from a source profile.
    //
    public enum Form {

        STRING("S"),
        FILE("F"),
        PROFILED("P");

        private String shortForm;

        private Form(String shortForm) {
            this.shortForm = shortForm;
        }

        public String getShortForm() {
            return shortForm;
        }

        /**
         * A null or unknown short form gives null, which makes the String constructor throw
         * IllegalArgumentException.
         */
        public static Form valueOfShort(String shortForm) {

            Form form = null;

            for (Form f : Form.values()) {

                if (f.shortForm.equalsIgnoreCase(shortForm)) {
                    form = f;
                    break;
                }
            }

            return form;
        }
    }

    private static final String CLASS_FULL_NAME = StructuredMetadata.class.getName();

    private static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

    protected Form form = null;
    protected String value = null;

    /**
     * Provide a constructor that matches on a String form
     * for those callers that can only provide the short form
     *
     * @param shortForm
     * @param value
     */
    public StructuredMetadata(String shortForm, String value) {
        this(Form.valueOfShort(shortForm), value);
    }

    public StructuredMetadata(Form form, String value) {
        // Only form is checked. STRING and FILE forms still need a non-null value when read.
        if (form == null) {
            throw new IllegalArgumentException("Null form");
        }

        this.form = form;
        this.value = value;
    }

    protected abstract InputStream handleProfiledMetadata(
        AbstractProfileBase profile,
        StorageAdapter adapter) throws JobException;

    /**
     * Returns an InputStream for reading the custom metadata
     * data for this job.  Because the custom metadata might
     * contain the profiled metadata, this method needs access
     * to those object in case this ends up creating the profiled
     * metadata.
     *
     * @param profile - profile from which to generate the metadata
     * @param adapter- used to access source resource
     * @return InputStream
     */
    public InputStream getStream(AbstractProfileBase profile, StorageAdapter adapter) throws JobException {

        InputStream result = null;

        switch (form) {

            case STRING:
            {
                // The bytes use the platform default charset.
                result = new ByteArrayInputStream(value.getBytes());
                break;
            }

            case FILE:
            {
                try {

                    // The caller owns this stream and must close it. A missing file returns null
                    // with a warning instead of throwing.
                    result = new FileInputStream(value);
                }
                catch (FileNotFoundException e) {

                    result = null;
                    LOG.log(Level.WARNING, String.format("Could not find file %s", value), e);
                }

                break;
            }

            case PROFILED:
            {
                result = handleProfiledMetadata(profile, adapter);
                break;
            }
        }

        return result;
    }

    protected abstract String getProfiledMetadataString(AbstractProfileBase profile, Long version) throws JobException;

    /**
     * For FILE, lines are joined with their line terminators removed. Reading stops with a
     * JobException once the text passes CM_MAX_IN_MEMORY_SIZE characters. The check runs after
     * appending, so one line past the limit is read first.
     */
    public String getStringValue(AbstractProfileBase profile, Long version) throws JobException {

        String result = null;

        switch (form) {

            case STRING:
            {
                result = value;
                break;
            }

            case FILE:
            {
                // This logs at SEVERE with a stack trace on every FILE read, to record the caller.
                LOG.log(Level.SEVERE,
                    "FileSystemAdapter.getCustomMetadata() in use",
                    new Exception("For debugging purposes only"));

                // Just return the contents of the file
                // TODO: Can't return whole file, may fail with out of memory on large files,
                //   so use a limit check for now
                long maxCmdLength = HCPMoverProperties.CM_MAX_IN_MEMORY_SIZE.getAsLong();
                StringBuilder builder = new StringBuilder();

                BufferedReader reader = null;
                try {

                    reader = new BufferedReader(new FileReader(new File(value)));
                    String line = reader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = reader.readLine();

                        if (builder.length() > maxCmdLength) {
                            CustomMetadataTooLargeException cmtle = new CustomMetadataTooLargeException();
                            throw new JobException(cmtle.getMessage(), cmtle);
                        }
                    }
                }
                catch (FileNotFoundException e) {

                    LOG.log(Level.WARNING, String.format("Could not find file %s", value), e);
                    throw new JobException(String.format("Could not find file %s", value), e);
                }
                catch (IOException e) {
                    LOG.log(Level.WARNING, String.format("Could not read file %s", value), e);
                    throw new JobException(String.format("Could not read file %s", value), e);
                }
                finally {

                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException e) {

                        }
                    }
                }

                // This is reached only when the whole file was read, since a missing or unreadable
                // file throws a JobException above.
                result = builder.toString();
                break;
            }

            case PROFILED:
            {
                result = getProfiledMetadataString(profile, version);
                break;
            }
        }

        return result;
    }

    //
    // Other utility methods
    //

    @Override
    public String toString() {
        return String.format("%s, %s", form, value);
    }

    public Form getForm() {
        return form;
    }

    public boolean isEmptyStringForm() {
        // A null value and an empty value both count as empty.
        return form == Form.STRING && (value == null || value.length() == 0);
    }

    public String getShortForm() {

        String shortForm = null;

        // The constructors reject a null form, but subclasses can reassign the protected field.
        if (form != null) {
            shortForm = form.getShortForm();
        }

        return shortForm;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for every form except STRING, that is, for FILE and PROFILED.
     */
    public boolean isLoad() {
        return form != Form.STRING;
    }
}
