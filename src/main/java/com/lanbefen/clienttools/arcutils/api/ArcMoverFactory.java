/*
 * Returns the process-wide engine from LocalJvmArcMoverEngine.getInstance(); the private
 * constructor prevents instances of this class.
 */
package com.lanbefen.clienttools.arcutils.api;

import com.lanbefen.clienttools.arcutils.impl.LocalJvmArcMoverEngine;

/**
 * Hands out the process-wide engine.
 */
public class ArcMoverFactory {

    private ArcMoverFactory() {
    }

    public static ArcMoverEngine getInstance() {
        return LocalJvmArcMoverEngine.getInstance();
    }
}
