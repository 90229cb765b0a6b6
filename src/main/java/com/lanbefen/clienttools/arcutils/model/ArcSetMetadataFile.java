package com.lanbefen.clienttools.arcutils.model;

/**
 * A source file of a set-metadata job.
 */
public class ArcSetMetadataFile extends ArcProcessFile {

    public ArcSetMetadataFile(ArcMoverFile source) {
        super(source);
    }
}
