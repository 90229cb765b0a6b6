/*
 * Lends out database connections from a shared FIFO queue of idle ones and takes them back for
 * reuse. getConnection polls the queue, closing and skipping any connection that fails isValid,
 * and opens a new one through DatabaseResourceManager.createConnection only when the queue is
 * empty. returnConnection cleans a connection and puts it back, or closes it if cleanup throws.
 * Every read or change of the queue is synchronized on the queue itself, so one pool instance can
 * be shared across threads.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbConnectionPool
{
    private static Logger LOG = Logger.getLogger( DbConnectionPool.class.getName() );
    private static final DbConnectionPool DEFAULT_POOL = new DbConnectionPool( "Default Connection Pool" );
    
    private final Queue< PooledDbConnection > connections = new LinkedList< PooledDbConnection >();
    
    private String name;
    /**
     * When true, each checkout is labelled with the caller's stack frame instead of "unknown", at
     * the cost of building an exception per call.
     */
    private boolean trackConnections = HCPMoverProperties.DB_CONNECTION_TRACKING.getAsBoolean();

    public DbConnectionPool( String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }

    public static DbConnectionPool getDefaultPool()
    {
        return DEFAULT_POOL;
    }
        
    public PooledDbConnection getConnection() throws SQLException
    {
        String connName = "unknown";
        if ( trackConnections )
        {
            Exception e = new Exception();
            StackTraceElement[] elements = e.getStackTrace();
            // Index 0 of a trace built here is this method, so index 1 is the code that called
            // getConnection(); its toString() becomes the connection name.
            connName = elements[1].toString();
        }
        return getConnection( connName );
    }

    public PooledDbConnection getConnection( String connName ) throws SQLException
    {
        PooledDbConnection conn = null;
        synchronized ( connections )
        {
            do
            {
                // Only non-null on a repeat pass, meaning the connection polled last time failed
                // isValid and must be discarded rather than lent out.
                if ( conn != null )
                {
                    try
                    {
                        conn.close();
                    }
                    catch ( Exception e )
                    {
                        // ignore
                    }
                    LOG.log( Level.WARNING, "Connection pool \"" + getName() + "\" contained invalid connection: " + conn.getName() );
                }
                conn = connections.poll();
            }
            while ( conn != null && !conn.isValid( 1000 ) );
            if ( conn == null )
            {
                // A freshly created connection is not added to the queue here; it joins the pool
                // only when the caller returns it.
                conn = new PooledDbConnection( DatabaseResourceManager.createConnection() );
            }
            // The name is overwritten on every checkout, so it always reflects the current
            // borrower.
            conn.setName( connName );
            return conn;
        }
    }

    public void returnConnection( Connection dbConn )
    {
        returnConnection( dbConn, false );
    }
    
    public void returnConnection( Connection dbConn, boolean closeNamedPreparedStatements )
    {
        // Returning null is a no-op, and any Connection not created by this pool class is refused
        // with a RuntimeException.
        if ( dbConn == null )
        {
            return;
        }
        if ( !( dbConn instanceof PooledDbConnection ) )
        {
            throw new RuntimeException( "only PooledDbConnections can be returned to pool" );
        }
        PooledDbConnection conn = ( PooledDbConnection ) dbConn;
        try
        {
            // Cleanup runs before the connection is queued; if it throws, the connection is closed
            // instead and never re-enters the pool.
            conn.cleanupConnection( closeNamedPreparedStatements );
            synchronized ( connections )
            {
                connections.add( conn );
            }
        }
        catch ( Exception e )
        {
            try
            {
                conn.closeConnection();
            }
            catch ( Exception ex )
            {
                LOG.log( Level.WARNING, "An error occurred closing a connection", ex );
            }
        }
    }

    /**
     * Closes only idle queued connections; ones currently checked out stay open and are not
     * tracked here.
     */
    public void closeAll()
    {
        synchronized ( connections )
        {
            for ( PooledDbConnection conn : connections )
            {
                try
                {
                    conn.closeConnection();
                }
                catch ( Exception e )
                {
                    // ignore
                }
            }
            connections.clear();
        }
    }
}
