package com.lanbefen.clienttools.arcutils.model;

/**
 * A source file of a delete job.
 */
public class ArcDeleteFile extends ArcProcessFile {

    public ArcDeleteFile(ArcMoverFile source) {
        super(source);
    }
}
