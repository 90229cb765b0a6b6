/*
 * Three-state setting: DEFAULT, or an explicit FALSE or TRUE.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum TrueFalseType {
    DEFAULT,
    FALSE,
    TRUE;
}
