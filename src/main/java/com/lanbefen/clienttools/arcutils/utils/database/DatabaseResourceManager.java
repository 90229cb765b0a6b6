package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for creation and maintenance of the database resources required by the Data Migrator
 * application.  See methods to get more details about what data/functionality this class provides.
 */
public final class DatabaseResourceManager
{
    protected static final Logger LOG = Logger.getLogger( DatabaseResourceManager.class.getName() );
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String PROTOCOL = "jdbc:derby:";
    /**
     * Fills both placeholders of the home directory pattern, once at class load.
     */
    public static final String ROOT_DB_DIR = MessageFormat.format( ConfigurationHelper.HCPDM_HOME_DIRECTORY,
                                                                   HCPMoverProperties.ROOT_DB_DIR.get(),
                                                                   File.separator );
    private static final String DB_NAME = "database";
    /**
     * For example, a ROOT_DB_DIR of "/x/db" gives "/x/db/database" on Unix.
     */
    public static final String DB_DIR = ROOT_DB_DIR + File.separator + DB_NAME;
    private static final String DB_NOT_FOUND_SQLSTATE = "XJ004";
    private static final String TABLE_DOES_NOT_EXIST_SQLSTATE = "42X05";
    private static final String TABLE_ALREADY_EXISTS_SQLSTATE = "X0Y32";
    private static final String UNABLE_TO_ALTER_NONEXISTENT_TABLE_SQLSTATE = "42Y55";
    /**
     * Filled only by addColumnToJobFilesSchema and read only by upgradeToSchema4, so jobs marked
     * during the version 2 and 3 steps are deleted in the version 4 step. Static and shared;
     * upgradeDatabase holds DB_LOCK while it is used.
     */
    private static final List< ManagedJobSummary > corruptJobs = new ArrayList<ManagedJobSummary>();

    /**
     * Held while checking or upgrading the database schema version.
     */
    protected static final Object DB_LOCK = new Object();
    public static final String VERSION_TABLE_NAME = "dm_version_info";
    /**
     * Raising this needs a matching case in upgradeDatabase; without one the default branch only
     * bumps the stored version. A new database is stamped with this value directly, so
     * ManagedJobsSchema.createSchema must already build the latest layout.
     */
    private static final int CURRENT_SCHEMA_VERSION = 4;
    /**
     * The schema version assumed when there is no version info in the database.
     */
    private static final int INITIAL_SCHEMA_VERSION = 1;

    private DatabaseResourceManager()
    {
    }

    /**
     * Creates and returns a connection to the database.  The caller is responsible for closing the connection
     *
     * @return a connection to the database
     * @throws SQLException
     */
    public static synchronized Connection createConnection()
        throws SQLException
    {
        // Does not create the database; if it is absent, this throws the XJ004 SQLException.
        return createConnection( false );
    }

    /**
     * Open the database, or create and open a new one if one does not exist.
     *
     * @throws SQLException if data can not be inserted into the database
     */
    public static synchronized void openOrCreateDatabase()
        throws SQLException
    {
        // Creates the directories and database if absent. The Derby properties are reapplied on
        // every call.
        Connection conn = createConnection( true );
        try
        {
            initializeDerbyProperties( conn );
        }
        finally
        {
            if ( conn != null )
            {
                conn.close();
            }
        }
    }

    private static void initializeDerbyProperties( Connection conn )
        throws SQLException
    {
        // Stored as database properties through the Derby system procedure; the values come from
        // configuration as strings.
        CallableStatement cs = conn.prepareCall( "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)" );
        cs.setString( 1, "derby.language.logStatementText" );
        cs.setString( 2, HCPMoverProperties.DERBY_LOG_STATEMENTS.get() );
        cs.execute();

        cs.setString( 1, "derby.language.logQueryPlan" );
        cs.setString( 2, HCPMoverProperties.DERBY_LOG_QUERY_PLAN.get() );
        cs.execute();

        cs.close();
    }

    private static synchronized Connection createConnection( boolean createDbIfNecessary )
        throws SQLException
    {
        Exception exception = null;
        try
        {
            // Loads the embedded driver so it registers with DriverManager. Reflective failures
            // become SQLException so callers handle one type.
            Class.forName( DRIVER ).newInstance();
        }
        catch ( InstantiationException e )
        {
            exception = e;
        }
        catch ( IllegalAccessException e )
        {
            exception = e;
        }
        catch ( ClassNotFoundException e )
        {
            exception = e;
        }

        if ( exception != null )
        {
            throw new SQLException( exception.getMessage(), exception );
        }

        //Be sure root db dir exists (create if necessary)
        File rootDBDir = new File( ROOT_DB_DIR );
        // Creates at most two levels with mkdir. The grandparent of ROOT_DB_DIR must already
        // exist.
        if ( createDbIfNecessary && !rootDBDir.exists() )
        {
            File parent = new File( rootDBDir.getParent() );
            if ( !parent.exists() && !parent.mkdir() )
            {
                throw new SQLException( "Unable to create database directory " + parent.getAbsolutePath() +
                                        ".  Please be sure that directory " +
                                        new File( parent.getParent() ).getAbsolutePath() +
                                        " exists and " +
                                        "that you have permissions to it." );
            }
            if ( !rootDBDir.mkdir() )
            {
                throw new SQLException( "Unable to create database directory " + rootDBDir.getAbsolutePath() +
                                        ".  Please be sure that directory " +
                                        new File( rootDBDir.getParent() ).getAbsolutePath() + " exists and that " +
                                        "you " +
                                        "have permissions to it." );
            }
        }

        Connection conn = null;
        String connectString = PROTOCOL + new File( DB_DIR ).getAbsolutePath();
        try
        {
            // Open without create first, so an existing database is never recreated and a missing
            // one shows up as XJ004.
            conn = DriverManager.getConnection( connectString + ";create=false" );
            LOG.log( Level.FINE, "Connected to DB with connection string: " + connectString +
                                 ";create=false" );
        }
        catch ( SQLException sqle )
        {
            String sqlState = sqle.getSQLState();
            // When create was not requested, a missing database is rethrown to the caller.
            if ( DB_NOT_FOUND_SQLSTATE.equalsIgnoreCase( sqlState ) && createDbIfNecessary )
            {
                LOG.log( Level.INFO, "Database does not exist; creating database" );
                conn = DriverManager.getConnection( connectString + ";create=true" );
                // Runs only on a freshly created database and stamps it with the current version,
                // so no upgrade follows.
                createDatabase( conn );
            }
            else
            {
                throw sqle;
            }
        }
        // Every connection from here reads uncommitted rows written by other connections.
        conn.setTransactionIsolation( Connection.TRANSACTION_READ_UNCOMMITTED );
        return conn;
    }

    /**
     * Creates all DB tables with the current schema version.  Assumes there is currently NO schema (schemas will not be
     * taken down automatically when the db is upgraded, only columns will be added).
     *
     * @param conn a connection to the db to create the database on
     * @throws SQLException
     */
    private static void createDatabase( Connection conn )
        throws SQLException
    {
        createVersionTable( conn, CURRENT_SCHEMA_VERSION );
        ManagedJobsSchema.getInstance().createSchema( conn );
    }

    /**
     * Compare the current schema version (the version we expect) to that of the db (the version as reported by the
     * database)
     *
     * @return 0 if current schema version and db version are the same; &lt; 0 if current schema version &lt; db
     *         version; &gt; 0 if current schema version &gt; db version
     * @throws DatabaseException
     */
    public static int compareCurrentVersionToDbVersion()
        throws DatabaseException
    {
        Connection conn = null;
        int result;
        synchronized ( DB_LOCK )
        {
            try
            {
                // Ensures the database exists. A newly created one is stamped with the current
                // version, so a first run compares equal.
                openOrCreateDatabase();
                conn = createConnection();
                int dbSchemaVersion = getDbSchemaVersion( conn );

                //0 if the versions are the same; -1 if current is less than db version; 1 if it is greater
                result = ( CURRENT_SCHEMA_VERSION == dbSchemaVersion )
                            ? 0
                            : ( CURRENT_SCHEMA_VERSION < dbSchemaVersion ) ? -1 : 1;
            }
            catch ( Exception e )
            {
                throw new DatabaseException(
                    DBUtils.getErrorMessage( "An error occurred determining if database upgrade is required", e ),
                    e );
            }
            finally
            {
                DBUtils.closeConnection( conn );
            }
        }
        return result;
    }

    /**
     * Upgrade the database to the new schema version.  The first non-fatal error encountered is thrown after all
     * upgrade steps have run.
     *
     * @throws DatabaseException
     * @throws NonFatalDatabaseException
     */
    public static void upgradeDatabase()
        throws DatabaseException, NonFatalDatabaseException
    {
        synchronized ( DB_LOCK )
        {
            Connection conn = null;
            try
            {
                // Never creates the database; compareCurrentVersionToDbVersion opens or creates it
                // first.
                conn = createConnection();
                // Autocommit is off so each step and its version update commit together.
                conn.setAutoCommit( false );
                NonFatalDatabaseException exception = null;
                int dbSchemaVersion = getDbSchemaVersion( conn );

                //Upgrade to next schema version until schema is accurate
                while ( dbSchemaVersion < CURRENT_SCHEMA_VERSION )
                {
                    switch ( dbSchemaVersion )
                    {
                        case 1:
                            try
                            {
                                upgradeToSchema2( conn );
                            }
                            catch ( NonFatalDatabaseException e )
                            {
                                if ( exception == null )
                                {
                                    exception = e;
                                }
                            }
                            break;

                        case 2:
                            try
                            {
                                upgradeToSchema3( conn );
                            }
                            catch ( NonFatalDatabaseException e )
                            {
                                if ( exception == null )
                                {
                                    exception = e;
                                }
                            }
                            break;

                        case 3:
                            try
                            {
                                upgradeToSchema4( conn );
                            }
                            catch ( NonFatalDatabaseException e )
                            {
                                if ( exception == null )
                                {
                                    exception = e;
                                }
                            }
                            break;

                        default:
                            //Nothing for us to do...
                            break;
                    }
                    dbSchemaVersion++;
                    saveDbSchemaVersion( conn, dbSchemaVersion );
                    conn.commit();
                }
                // The first non-fatal error is thrown only after all steps have run and committed.
                if ( exception != null )
                {
                    throw exception;
                }
            }
            catch ( NonFatalDatabaseException e )
            {
                // Rethrown as is and without rollback, because every step's work is already
                // committed.
                throw e;
            }
            catch ( Exception e )
            {
                // Rolls back only the current step's uncommitted work; earlier steps and their
                // version numbers stay committed.
                DBUtils.rollback( conn );
                throw new DatabaseException( DBUtils.getErrorMessage( "An error occurred upgrading the database",
                                                                      e ), e );
            }
            finally
            {
                DBUtils.closeConnection( conn );
            }
        }
    }

    /**
     * @param conn the db to get the schema version from
     * @return the schema version of the database
     * @throws SQLException
     */
    private static int getDbSchemaVersion( Connection conn )
        throws SQLException
    {
        int schemaVersion;
        String sql = "SELECT " + VersionTableColumn.SCHEMA_VERSION + " FROM " + VERSION_TABLE_NAME;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            try
            {
                schemaVersion = DBUtils.executeNumberQuery( stmt, sql );
            }
            catch ( SQLException sqle )
            {
                // A missing version table means a version 1 database, because the table was added
                // in version 2.
                if ( TABLE_DOES_NOT_EXIST_SQLSTATE.equalsIgnoreCase( sqle.getSQLState() ) )
                {
                    //No version table yet, so the db still has the initial schema
                    schemaVersion = INITIAL_SCHEMA_VERSION;
                }
                else
                {
                    throw new SQLException( DBUtils.getErrorMessage( "**** Error getting schema version", sqle ),
                                            sqle );
                }
            }
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch ( Exception e )
                {
                    //ignore
                }
            }
        }
        return schemaVersion;
    }

    /**
     * Record the new schema version the current db connection is now using
     *
     * @param conn          db connection statement
     * @param schemaVersion the version of the schema the db/connection is now using
     * @throws SQLException
     */
    private static void saveDbSchemaVersion( Connection conn, int schemaVersion )
        throws SQLException
    {
        // There is no WHERE clause, so every row is updated. This relies on createVersionTable
        // having inserted exactly one row; on an empty table nothing is saved.
        String sql =
            "UPDATE " + VERSION_TABLE_NAME + " SET " + VersionTableColumn.SCHEMA_VERSION +
            " = "
            + schemaVersion;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            DBUtils.executeUpdate( stmt, sql );
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch ( Exception e )
                {
                    //ignore
                }
            }
        }
    }


    /**
     * Upgrade the schema from version 1 to version 2
     *
     * @param conn The db to apply the schema changes to
     * @throws NonFatalDatabaseException
     */
    private static void upgradeToSchema2( Connection conn )
        throws SQLException, NonFatalDatabaseException
    {
        NonFatalDatabaseException exception = null;

        //create the version table.  If cannot be created, then we assume this schema has already been upgraded to
        // version 2; else, do the upgrade
        if ( createVersionTable( conn, INITIAL_SCHEMA_VERSION ) )
        {
            //Added in Schema version 2
            addColumn( conn,
                       "managed_jobs",
                       ManagedJobTableColumn.FAIL_DIR_CNT.getColumnName(),
                       ManagedJobTableColumn.FAIL_DIR_CNT.getDataTypeString() );

            try
            {
                // A null job type applies the column to every job's JOB_FILES table.
                addColumnToJobFilesSchema( conn,
                                           "JOB_FILES",
                                           ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS.getColumnName(),
                                           ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS.getDataTypeString(),
                                           null );
            }
            catch ( NonFatalDatabaseException e )
            {
                exception = e;
            }
            try
            {
                addColumnToJobFilesSchema( conn,
                                           "JOB_FILES",
                                           ManagedJobFilesTableColumn.PARENT_RECORD_ID.getColumnName(),
                                           ManagedJobFilesTableColumn.PARENT_RECORD_ID.getDataTypeString(),
                                           null );
            }
            catch ( NonFatalDatabaseException e )
            {
                if ( exception == null )
                {
                    exception = e;
                }
            }
        }

        // Commit here so the added columns persist even when the non-fatal error below is thrown.
        conn.commit();

        if ( exception != null )
        {
            throw exception;
        }
    }

    /**
     * Upgrade the schema from version 2 to version 3
     *
     * @param conn The db to apply the schema changes to
     * @throws NonFatalDatabaseException
     */
    private static void upgradeToSchema3( Connection conn )
        throws SQLException, NonFatalDatabaseException
    {
        NonFatalDatabaseException exception = null;

        //Added in Schema version 3
        addColumn( conn,
                   "copy_job_details",
                   CopyJobTableColumn.OWNER.getColumnName(),
                   CopyJobTableColumn.OWNER.getDataTypeString() );

        addColumn( conn,
                   "copy_job_details",
                   CopyJobTableColumn.ACL.getColumnName(),
                   CopyJobTableColumn.ACL.getDataTypeString() );

        addColumn( conn,
                   "copy_job_details",
                   CopyJobTableColumn.ACL_FORM.getColumnName(),
                   CopyJobTableColumn.ACL_FORM.getDataTypeString() );

        addColumn( conn,
                   "copy_job_details",
                   CopyJobTableColumn.IGNORE_CONFLICTS.getColumnName(),
                   CopyJobTableColumn.IGNORE_CONFLICTS.getDataTypeString() );

        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       CopyJobFilesTableColumn.SOURCE_OWNER.getColumnName(),
                                       CopyJobFilesTableColumn.SOURCE_OWNER.getDataTypeString(),
                                       ManagedJob.Type.COPY );
        }
        catch ( NonFatalDatabaseException e )
        {
            exception = e;
        }
        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       CopyJobFilesTableColumn.SOURCE_ACL.getColumnName(),
                                       CopyJobFilesTableColumn.SOURCE_ACL.getDataTypeString(),
                                       ManagedJob.Type.COPY );
        }
        catch ( NonFatalDatabaseException e )
        {
            if ( exception == null )
            {
                exception = e;
            }
        }
        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       CopyJobFilesTableColumn.SOURCE_ACL_FORM.getColumnName(),
                                       CopyJobFilesTableColumn.SOURCE_ACL_FORM.getDataTypeString(),
                                       ManagedJob.Type.COPY );
        }
        catch ( NonFatalDatabaseException e )
        {
            if ( exception == null )
            {
                exception = e;
            }
        }
        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       ManagedJobFilesTableColumn.STATUS_CODE.getColumnName(),
                                       ManagedJobFilesTableColumn.STATUS_CODE.getDataTypeString(),
                                       null );
        }
        catch ( NonFatalDatabaseException e )
        {
            if ( exception == null )
            {
                exception = e;
            }
        }
        conn.commit();

        if ( exception != null )
        {
            throw exception;
        }
    }

    /**
     * Upgrade the schema from version 3 to version 4
     *
     * @param conn The db to apply the schema changes to
     * @throws NonFatalDatabaseException
     */
    private static void upgradeToSchema4( Connection conn )
        throws SQLException, NonFatalDatabaseException
    {
        NonFatalDatabaseException exception = null;

        //Added in Schema version 4
        createMetadataJobDetailsTable( conn );

        addColumn( conn,
                   "managed_jobs",
                   ManagedJobTableColumn.MAX_PATH_DEPTH.getColumnName(),
                   ManagedJobTableColumn.MAX_PATH_DEPTH.getDataTypeString(),
                   new Integer( -1 ) );    //-1 for all existing jobs

        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       DeleteJobFilesTableColumn.PATH_DEPTH.getColumnName(),
                                       DeleteJobFilesTableColumn.PATH_DEPTH.getDataTypeString(),
                                       ManagedJob.Type.DELETE );
        }
        catch ( NonFatalDatabaseException e )
        {
            exception = e;
        }
        try
        {
            addColumnToJobFilesSchema( conn,
                                       "JOB_FILES",
                                       CopyJobFilesTableColumn.SOURCE_SYMLINK_TARGET.getColumnName(),
                                       CopyJobFilesTableColumn.SOURCE_SYMLINK_TARGET.getDataTypeString(),
                                       ManagedJob.Type.COPY );
        }
        catch ( NonFatalDatabaseException e )
        {
            if ( exception == null )
            {
                exception = e;
            }
        }
        // Commit before deleting jobs so the schema changes persist even if a deletion fails.
        // deleteJob is not given this connection, and its errors are only logged.
        conn.commit();

        //Remove all corrupt jobs
        for ( ManagedJobSummary job : corruptJobs )
        {
            try
            {
                ManagedJobsSchema.getInstance().deleteJob( job.getJobId(), job.getJobType() );
            }
            catch ( DatabaseException dbe )
            {
                LOG.severe( "Error removing corrupt job " + dbe.toString() );
            }
        }

        if ( exception != null )
        {
            throw exception;
        }
    }

    /**
     * Create the table that stores version information and insert an initial version record
     *
     * @return true if the table was created, false otherwise
     */
    private static boolean createVersionTable( Connection conn, int schemaVersion )
        throws SQLException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            String createSql =
                "CREATE TABLE " + VERSION_TABLE_NAME + " (" + VersionTableColumn.getColumnDefinitions() + ")";
            try
            {
                // X0Y32 returns false without inserting, so an existing version row is left
                // untouched.
                DBUtils.executeUpdate( stmt, createSql );
            }
            catch ( SQLException sqle )
            {
                if ( TABLE_ALREADY_EXISTS_SQLSTATE.equalsIgnoreCase( sqle.getSQLState() ) )
                {
                    //If we got here, we cannot create the table because it already exists (meaning the db has
                    // already been "upgraded" to v2)
                    return false;
                }
                else
                {
                    throw sqle;
                }
            }

            // Inserts the single row that getDbSchemaVersion reads and saveDbSchemaVersion
            // updates.
            String insertSql = "INSERT INTO " + VERSION_TABLE_NAME + "( " + VersionTableColumn.SCHEMA_VERSION +
                               ") VALUES " +
                               "( " + schemaVersion + " )";
            DBUtils.executeUpdate( stmt, insertSql );
            return true;
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch ( Exception e )
                {
                    //ignore
                }
            }
        }
    }

    private static void createMetadataJobDetailsTable( Connection conn )
        throws SQLException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            ManagedJobsSchema.createMetadataJobDetailsTable( stmt );
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch ( Exception e )
                {
                    //ignore
                }
            }
        }
    }

    /**
     * Add a column to the specified table
     *
     * @param conn
     * @param table
     * @param colName
     * @param dataType
     * @throws SQLException
     */
    private static void addColumn( Connection conn, String table, String colName, String dataType )
        throws SQLException
    {
        addColumn( conn, table, colName, dataType, null /* defaultValue */ );
    }

    /**
     * Add a column to the specified table
     *
     * @param conn
     * @param table
     * @param colName
     * @param dataType
     * @param defaultValue the default value of the new column, or null for no default
     * @throws SQLException
     */
    private static void addColumn( Connection conn, String table, String colName, String dataType,
                                   Object defaultValue )
        throws SQLException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            // Names and types are concatenated unquoted. A default is appended through toString,
            // so a string default would need its own quotes.
            String sql = "ALTER TABLE " + table + "  ADD COLUMN " + colName + " " + dataType;
            if ( defaultValue != null )
            {
                sql += " DEFAULT " + defaultValue;
            }
            DBUtils.executeUpdate( stmt, sql );
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch ( Exception e )
                {
                    //ignore
                }
            }
        }
    }

    /**
     * Add a column to the specified table in the managed job schema.  This method looks at all current managed jobs
     * (optionally only those of the given type) and adds the column to each of them.  If a corrupt job is found, it is
     * slated to be removed.  Any other errors encountered during the db updates are logged and only the FIRST such
     * exception is thrown as a warning.
     *
     * @param conn
     * @param table
     * @param colName
     * @param dataType
     * @throws NonFatalDatabaseException
     */
    private static void addColumnToJobFilesSchema( Connection conn, String table, String colName,
                                                   String dataType, ManagedJob.Type jobType )
        throws SQLException, NonFatalDatabaseException
    {
        NonFatalDatabaseException exception = null;
        // Read through the same connection, so the list reflects this transaction's uncommitted
        // changes.
        List< ManagedJobSummary > allJobs = ManagedJobsSchema.getInstance().getAllJobs( conn );
        for ( ManagedJobSummary job : allJobs )
        {
            //If job type is not the same as the specified job type, skip this job; else apply update to it
            if ( ( jobType != null ) && ( job.getJobType() != jobType ) )
            {
                continue;
            }
            // Each job has its own schema, so the target is "<job schema>.JOB_FILES".
            String tableName = ManagedJobSchema.getJobSchemaName( job.getJobId().getId() ) + "." + table;
            try
            {
                addColumn( conn, tableName, colName, dataType );
            }
            catch ( SQLException e )
            {
                // A missing job table (42Y55) marks the job for removal and is not reported as an
                // error. Any other failure is logged, the loop goes on to the remaining jobs, and
                // only the first such failure is thrown at the end.
                if ( UNABLE_TO_ALTER_NONEXISTENT_TABLE_SQLSTATE.equalsIgnoreCase( e.getSQLState() ) )
                {
                    LOG.warning( "Marking corrupt job " + job.getJobName() + " for removal" );
                    corruptJobs.add( job );
                }
                else
                {
                    String errMsg = "An error occurred adding column " + colName + " to table " +
                              tableName;
                    errMsg = DBUtils.getErrorMessage( errMsg, e );
                    LOG.log( Level.WARNING, errMsg, e );
                    if ( exception == null )
                    {
                        exception = new NonFatalDatabaseException( errMsg, e );
                    }
                }
            }
        }
        if ( exception != null )
        {
            throw exception;
        }
    }

    public static synchronized void shutdownDB()
    {
        boolean isEmbedded = DRIVER.equals( "org.apache.derby.jdbc.EmbeddedDriver" );
        if ( isEmbedded )
        {
            boolean gotSQLExc = false;
            try
            {
                // An empty database name shuts down the whole embedded engine. Success is
                // signalled by an SQLException with state XJ015; anything else is logged as a
                // warning.
                DriverManager.getConnection( "jdbc:derby:;shutdown=true" );
            }
            catch ( SQLException se )
            {
                if ( se.getSQLState().equals( "XJ015" ) )
                {
                    gotSQLExc = true;
                }
            }
            if ( !gotSQLExc )
            {
                LOG.log( Level.WARNING, "Database did not shut down normally" );
            }
            else
            {
                LOG.log( Level.INFO, "Database shut down normally" );
            }
        }
    }

    /**
     * Booleans are stored as 1 and 0.
     */
    public static int boolToDbValue( boolean val )
    {
        return ( val ) ? 1 : 0;
    }

    /**
     * Null stays null; any non-zero value reads as true, for example 2 gives true.
     */
    public static Boolean dbValToBoolean( Integer dbVal )
    {
        if ( dbVal == null )
        {
            return null;
        }
        return ( dbVal != 0 );
    }
}
