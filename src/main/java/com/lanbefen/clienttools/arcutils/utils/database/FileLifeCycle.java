package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Defines the possible High-level status for a row in the files table.
 */
//TODO: Add rollback condition to allow rolling back state after many manual cancels and resumes. Increment counter. Stop if > max.
public enum FileLifeCycle {

	/** State default to new row inserted by finder, to indicate it is ready to be found.*/
	READY_TO_FIND,//0

	/** State set by a Finder instance.*/
	FINDING,//1

	/** State after file was found and is ready to be processed.*/
	READY_TO_PROCESS,//2

	/** State set by a Worker instance.*/
	PROCESSING,//3

	/** State after file was processed and is ready to be post-processed.*/
	READY_TO_POSTPROCESS,//4

	/** State set by a Worker instance for post processing.*/
	POSTPROCESSING,//5

	/** Final state of a file.*/
	COMPLETE//6

}
