/*
 * Collects static helpers the schema classes use around JDBC: running statements with their
 * elapsed time logged to ManagedJobSchema's performance log, reading a single number, closing and
 * rolling back while only logging failures, and turning an exception chain into one message.
 * Nothing here keeps state besides the logger.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for running SQL and reporting database errors.
 */
public final class DBUtils
{
    private static final Logger LOG = Logger.getLogger( DBUtils.class.getName() );

    private DBUtils()
    {
    }

    /**
     * Builds "prefix: message" from the throwable and its causes. SQL errors add their SQL state
     * and error code, and chained SQL exceptions are appended as well.
     */
    public static String getErrorMessage( String prefix, Throwable t )
    {
        // Walks the cause chain and, for SQL errors, the next-exception chain, sharing one depth
        // counter so at most ten throwables are appended in all. For example, prefix "Loading job
        // 4" with a DatabaseException "read failed" caused by an SQLException "read failed" gives
        // "Loading job 4: read failed (SQLState: ..., error code: ...)", the repeated message
        // written once.
        StringBuilder sb = new StringBuilder( prefix );
        Throwable cur = t;
        int depth = 0;
        while ( cur != null && depth++ < 10 )
        {
            appendMessage( sb, cur );
            if ( cur instanceof SQLException && ( ( SQLException ) cur ).getNextException() != null )
            {
                SQLException next = ( ( SQLException ) cur ).getNextException();
                while ( next != null && depth++ < 10 )
                {
                    appendMessage( sb, next );
                    next = next.getNextException();
                }
            }
            // A throwable naming itself as its cause ends the walk at once instead of repeating
            // until the depth limit.
            cur = ( cur.getCause() == cur ) ? null : cur.getCause();
        }
        return sb.toString();
    }

    private static void appendMessage( StringBuilder sb, Throwable t )
    {
        String msg = t.getMessage();
        if ( msg == null )
        {
            // Without a message the simple class name stands in, e.g. NullPointerException.
            msg = t.getClass().getSimpleName();
        }
        // Wrapping exceptions often repeat their cause's message; it is shown only once.
        if ( sb.indexOf( msg ) < 0 )
        {
            sb.append( ": " ).append( msg );
        }
        if ( t instanceof SQLException )
        {
            SQLException sqle = ( SQLException ) t;
            String state = " (SQLState: " + sqle.getSQLState() + ", error code: " + sqle.getErrorCode() + ")";
            // The state suffix is checked against the text so far too, so a chained exception with
            // the same state and code adds nothing.
            if ( sb.indexOf( state ) < 0 )
            {
                sb.append( state );
            }
        }
    }

    /**
     * Runs the update and rethrows the original SQLException, so callers can test its SQL state.
     */
    public static int executeUpdate( Statement stmt, String sql )
        throws SQLException
    {
        long start = System.currentTimeMillis();
        // Only successful runs are logged, at FINE, with elapsed milliseconds and the row count.
        int cnt = stmt.executeUpdate( sql );
        ManagedJobSchema.DB_PERFORMANCE_LOG.log( Level.FINE, "Executed in " + ( System.currentTimeMillis() - start ) +
                                                             " ms (" + cnt + " rows): " + sql );
        return cnt;
    }

    public static ResultSet executeQuery( Statement stmt, String sql )
        throws SQLException
    {
        long start = System.currentTimeMillis();
        ResultSet rs = stmt.executeQuery( sql );
        ManagedJobSchema.DB_PERFORMANCE_LOG.log( Level.FINE, "Executed in " + ( System.currentTimeMillis() - start ) +
                                                             " ms: " + sql );
        return rs;
    }

    /**
     * Returns the first column of the first row as an int.
     */
    public static int executeNumberQuery( Statement stmt, String sql )
        throws SQLException
    {
        ResultSet rs = executeQuery( stmt, sql );
        try
        {
            // An empty result is an error rather than 0; a NULL in the first row gives 0, as JDBC
            // getInt does.
            if ( !rs.next() )
            {
                throw new SQLException( "Query returned no rows: " + sql );
            }
            return rs.getInt( 1 );
        }
        finally
        {
            // The result set is closed but the statement stays open for the caller.
            rs.close();
        }
    }

    public static void closeConnection( Connection conn )
    {
        // Null is ignored and close failures are only logged at FINE, so these helpers can run in
        // finally blocks without hiding an exception already on its way out.
        if ( conn == null )
        {
            return;
        }
        try
        {
            conn.close();
        }
        catch ( Exception e )
        {
            LOG.log( Level.FINE, "Error closing connection", e );
        }
    }

    public static void closeStatement( Statement stmt )
    {
        if ( stmt == null )
        {
            return;
        }
        try
        {
            stmt.close();
        }
        catch ( Exception e )
        {
            LOG.log( Level.FINE, "Error closing statement", e );
        }
    }

    public static void rollback( Connection conn )
    {
        if ( conn == null )
        {
            return;
        }
        try
        {
            // Rollback failures are swallowed the same way, so a catch block can call this and
            // still rethrow its own exception.
            conn.rollback();
        }
        catch ( Exception e )
        {
            LOG.log( Level.FINE, "Error rolling back", e );
        }
    }
}
