/*
 * Subtype of JobException that declares no members of its own.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcutils.api.JobException;

public class JobAlreadyOpenException extends JobException
{
}
