package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 *
 * Caches select performed on a table based on life cycle statuses. Hits the database in bulk. Acts like an
 * iterator for the db rows obtained via the next() method.
 *
 * You must notify this class if your Update/Insert/Delete gets a non-zero row count.
 *
 * This class supports updating the life cycle of fetched rows either via the select cursor
 * or via a batch update keyed on the record id.
 */
//FIXME - cleanup - various exception scenarios - split class into concrete subclasses
public abstract class LifeCycleBasedCachedTableIterator<E> implements CachedTableIterator<E>
{

	/** Method used to update life cycle column of files table.*/
	public static enum UpdateMethod {
		/** Mark rows as being processed as the query returns them. */
		CURSOR(true),

		/** Mark rows as being processed via the record id column in the query. */
		RECORD_ID_ONLY(false),

		/** Mark rows as being processed via the life cycle and status columns together with the record id. */
		INDEX_COLS(false);

		/**
		 * Only CURSOR is true. It makes the select hold rows FOR UPDATE and update each fetched
		 * row through the cursor.
		 */
		private boolean useCursor;
		private UpdateMethod(boolean useCursor) {
			this.useCursor = useCursor;
		}

		public boolean updateViaCursor() {
			return this.useCursor;
		}
	}

	protected UpdateMethod updateMethod;

	protected String selectSql;

	protected String updateSql;


	private final int batchSize;
	private final int earlyRefreshSize;
	private final Object dbLock = new Object();
	private final LinkedList<E> cache = new LinkedList<E>();
	private boolean earlyRefreshActive;
	private Connection conn;
	private long rowsChangedSinceRefresh;
	private boolean lastRefreshFoundNothing;

	/**
	 *
	 * @param tablename
	 * @param selectCols the columns to return
	 * @param lifeCycleToFetch state to select.
	 * @param lifeCycleToSet state to set rows to.
	 * @param batchSize maximum number of rows fetched per query
	 * @throws SQLException
	 */
	//TODO: Consider updating the last access time in the records?
	//TODO: Evaluate whether we can use isolation level repeatable read?
	//TODO: Evaluate whether we can use ForwardOnly-ConcurReadOnly result set? (speed up reading)
	public LifeCycleBasedCachedTableIterator(
			String tablename, 
			String selectCols, 
			FileLifeCycle lifeCycleToFetch,
            FileLifeCycle lifeCycleToSet,
			int batchSize
	) throws SQLException 
	{

		// Must run first because it sets updateMethod, which the branch below reads.
		this(batchSize);

		// The simple index filters on LIFE_CYCLE alone. The other index also requires STATUS =
		// NONE, matching its columns.
		boolean useSimpleIndex = HCPMoverProperties.DB_LIFE_CYCLE_USE_SIMPLE_INDEX.getAsBoolean();
		String indexName = (useSimpleIndex) ? "LIFE_CYCLE_INDEX" : "LIFE_CYCLE_STATUS_RECORD_ID_INDEX";
		if (this.updateMethod.updateViaCursor()) {
			// The Derby properties comment must end in a newline, or the WHERE clause would become
			// part of the comment.
			this.selectSql = "SELECT " + selectCols
					+ " FROM " + tablename
					+ " --DERBY-PROPERTIES index=" + indexName + "\n"
					+ " WHERE "
							+ ManagedJobFilesTableColumn.LIFE_CYCLE.toString()
							+ " = " + lifeCycleToFetch.ordinal()
							+ ((useSimpleIndex) ? "" : " AND " + ManagedJobFilesTableColumn.STATUS.toString()
							+ " = " + FileStatus.NONE.ordinal())
	                + " FOR UPDATE OF LIFE_CYCLE";

			//note: cursor name appended upon use
			this.updateSql = "UPDATE " + tablename
				+ " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToSet.ordinal()
				+ " WHERE CURRENT OF ";
		} else {
			this.selectSql = "SELECT " + selectCols
					+ " FROM " + tablename
					+ " --DERBY-PROPERTIES index=" + indexName + "\n"
					+ " WHERE "
							+ ManagedJobFilesTableColumn.LIFE_CYCLE.toString()
							+ " = " + lifeCycleToFetch.ordinal()
							+ ((useSimpleIndex) ? "" : " AND " + ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal());

			// INDEX_COLS repeats the life cycle and status conditions, so a row already moved to
			// another state is left unchanged. RECORD_ID_ONLY matches by id alone.
			this.updateSql = "UPDATE " + tablename
			+ " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToSet.ordinal()
			+ " WHERE " + ((updateMethod == UpdateMethod.INDEX_COLS) ? 
				ManagedJobFilesTableColumn.LIFE_CYCLE.toString()
				+ " = " + lifeCycleToFetch.ordinal()
				+ " AND " + ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + " AND " : "")
			+ "RECORD_ID = ?";
		}
	}

	protected LifeCycleBasedCachedTableIterator(int batchSize)
			throws SQLException {
		this.batchSize = batchSize;
		// Truncated to 20 percent of the batch. A batch of 100 gives 20; a batch of 4 gives 0, so
		// an early refresh then waits until the cache is empty after a poll.
		this.earlyRefreshSize = (int) ((double) batchSize * 0.2d);//TODO: evaluate whether this is a good early refresh size
		// The connection is held until close(). Autocommit is off so the fetch and the life cycle
		// updates commit, or roll back, together.
		this.conn = DbConnectionPool.getDefaultPool().getConnection();
		this.conn.setAutoCommit(false);
		updateMethod = getUpdateMethod();
	}


	private static UpdateMethod getUpdateMethod() {
		String updateMethodStr = HCPMoverProperties.DB_LIFE_CYCLE_UPDATE_METHOD.get();
		// The property must hold an exact constant name; valueOf throws for any other value,
		// including null.
		UpdateMethod method = UpdateMethod.valueOf(updateMethodStr);
		if (method == null) {
			method = UpdateMethod.INDEX_COLS;//default
		}

		return method;
	}

	//count changed rows so the next refresh knows whether querying is worthwhile
	@Override
	public void tableChanged(int rowsChanged) {
		// getBatch reads and resets this counter under the same lock.
		synchronized (this.dbLock) {
			this.rowsChangedSinceRefresh += rowsChanged;
		}
	}

	@Override
	public E next() throws SQLException {
		boolean doEarlyRefresh = false;
		List<E> nextBatch = null;
		try {
			E ret = null;
			synchronized (this.cache) {
				ret = this.cache.pollFirst();
				if (ret == null) {
					// If the fetch finds nothing, ret stays null and next() returns null.
					this.cache.addAll(getBatch(false));
					ret = this.cache.pollFirst();
				} else {
					// The flag, set under the cache lock, lets only one thread run an early
					// refresh at a time.
					if (!this.earlyRefreshActive && this.cache.size() <= earlyRefreshSize) {
						doEarlyRefresh = true;
						this.earlyRefreshActive = true;
					}
				}
			}

			//do the early refresh outside the cache lock
			if (doEarlyRefresh) {
				// Runs outside the cache lock so other threads keep consuming cached entries while
				// the batch loads.
				nextBatch = getBatch(true);
			}
			return ret;
		} finally {
			// Reset the flag even if the refresh failed, or else the iterator may never try to pull another batch.
			if (doEarlyRefresh) {
				synchronized (this.cache) {
					this.earlyRefreshActive = false;

					if (nextBatch != null) {
						this.cache.addAll(nextBatch);
					}
				}
			}
		}
	}

	/**
	 *
	 * @return a copy of the cache as it currently exists.
	 */
	@Override
	public List<E> getCachedObjects() {
		synchronized (this.cache) {
			// A copy, so the caller can iterate it while next() changes the cache.
			return new ArrayList<E>(this.cache);
		}
	}


	/**
	 * Get rows from database.
	 * @param isEarlyRefresh - true if this refresh is being done because the cache size is running low.
	 * @return list of objects read from the fetched rows.
	 * @throws SQLException
	 */
	private List<E> getBatch(boolean isEarlyRefresh) throws SQLException {

		List<E> ret = new ArrayList<E>();
		// This class always takes dbLock before DatabaseResourceManager.DB_LOCK. Code taking both
		// must keep that order to avoid deadlock.
		synchronized (this.dbLock) {
			synchronized (DatabaseResourceManager.DB_LOCK) {

				if (conn == null) {
					throw new IllegalStateException("Iterator is closed");
				}

				// The first call always queries. Later, an empty-cache refresh is skipped only if
				// nothing changed since a refresh that found no rows. An early refresh needs at
				// least earlyRefreshSize reported changes: with 20, five changes skip it, so early
				// refresh depends on tableChanged notifications.
				if ((rowsChangedSinceRefresh == 0 && lastRefreshFoundNothing)
						|| (isEarlyRefresh && rowsChangedSinceRefresh < this.earlyRefreshSize)
				) {//no need to refresh
					return ret;
				}



				boolean errors = true;
				Statement selectStmt = null;
				PreparedStatement updateStmt = null;
				try {
					selectStmt = conn.createStatement();
					selectStmt.setMaxRows(this.batchSize + 1);

					long start = System.currentTimeMillis();
					ResultSet rs = selectStmt.executeQuery(this.selectSql);
					long selectEndTime = System.currentTimeMillis();
					if (this.updateMethod.updateViaCursor()) {
						// The cursor name exists only once the query has run, so the positioned
						// update is prepared afterwards.
						updateStmt = conn.prepareStatement(this.updateSql + rs.getCursorName());
					}

					// Each row is updated while it is the current cursor row, before rs.next()
					// moves on.
					for (int i = 0; i < this.batchSize && rs.next(); i++) {
						E obj = readRow(rs);
						ret.add(obj);
						//set the row's life cycle to the new state
						if (updateMethod.updateViaCursor()) {
							int updateCnt = updateStmt.executeUpdate();
							// Any count other than one aborts the whole batch, and the finally
							// block rolls it back.
							if (updateCnt != 1) {
				    			throw new SQLException("Failed to update life cycle of object");
				    		}
						}
					}

					if (updateMethod.updateViaCursor()) {
						//commit once at the end, after all rows were updated through the cursor
						conn.commit();
						ManagedJobSchema.DB_PERFORMANCE_LOG.log(Level.FINE,
								"It took " + (selectEndTime - start) + " ms to executy query and "
										+ (System.currentTimeMillis() - selectEndTime)
										+ " ms to update " + (ret.size())
										+ " rows (first record_id = " + ((ret.isEmpty()) ? "null" : getDatabaseRecordId(ret.get(0))) + ") for query: "
										+ this.selectSql
						);
					} else {
						ManagedJobSchema.DB_PERFORMANCE_LOG.log(Level.FINE,
								"It took " + (System.currentTimeMillis() - start) + " ms to executy query and select " + (ret.size())
								+ " rows (first record_id = " + ((ret.isEmpty()) ? "null" : getDatabaseRecordId(ret.get(0))) + ") for query: "
								+ this.selectSql
						);
					}

					// Set only on success, since an exception skips this line.
					lastRefreshFoundNothing = ret.isEmpty();//so we don't check to refill next time if nothing was found
					errors = false;
				} finally {
					if (selectStmt != null) {
						try {
							selectStmt.close();
						} catch (Exception toTryToOpeClosedResultSetAgain) {
							//if we got here, at least we tried to properly release db resources.
						}
					}
					if (updateStmt != null) {
						try {
							updateStmt.close();
						} catch (Exception toTryToOpeClosedResultSetAgain) {
							//if we got here, at least we tried to properly release db resources.
						}
						// updateStmt exists only on the cursor path, the only path with
						// uncommitted updates at this point.
						if (errors) {
							try {
								//roll back, in case we updated any statuses, so other threads can try to get them again.
								conn.rollback();
							} catch (Exception ignore) {}
						}
					}

					if (errors) {
						ret.clear();
					}
				}


				//without cursor updates, mark the fetched rows via a batch update
				if (!updateMethod.updateViaCursor() && !ret.isEmpty()) {
					// Rows were selected without a lock, so they are marked afterwards by id. A
					// failure empties ret and throws.
					updateStatusOfRows(ret);
				}

				//everything available has been read, so start counting changes anew
				rowsChangedSinceRefresh = 0;

				return ret;
			}
		}
	}

	/**
	 * All id updates commit as one batch. On failure the passed list is emptied, the transaction
	 * rolled back, and the error rethrown, wrapped in SQLException if it is neither an
	 * SQLException nor a RuntimeException.
	 */
	private void updateStatusOfRows(List<E> rows)
			throws SQLException
	{
		PreparedStatement updateStmt = null;
		try {
			long startTime = System.currentTimeMillis();
			updateStmt = conn.prepareStatement(this.updateSql);
			for (E obj : rows) {
				updateStmt.setLong(1, getDatabaseRecordId(obj));
				updateStmt.addBatch();
			}
			updateStmt.executeBatch();
			conn.commit();
			ManagedJobSchema.DB_PERFORMANCE_LOG.log(Level.FINE,
				"Updated " + rows.size()
				+ " rows in " + (System.currentTimeMillis() - startTime)
				+ " ms via query: " + this.updateSql
			);
		} catch (Exception e) {
			rows.clear();
			try {
				conn.rollback();
			} catch (Exception ignore) {}

			if (e instanceof SQLException) {
				throw (SQLException)e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new SQLException(DBUtils.getErrorMessage("Error updating rows in the database", e));
			}
		} finally {
			if (updateStmt != null) {
				try {
					updateStmt.close();
				} catch (Exception ignore) {}
			}
		}
	}



	protected abstract E readRow(ResultSet rs) throws SQLException;
	protected abstract long getDatabaseRecordId(E obj);

	@Override
	public void reset() {
		// Only the cached objects are dropped. Their rows keep the life cycle set at fetch, so
		// later fetches for the fetch state do not return them.
		synchronized (this.cache) {
			this.cache.clear();
		}
	}

	@Override
	public void close() {
		synchronized (this.dbLock) {
			if (this.conn != null) {
				// Held under dbLock so the connection is not returned while getBatch is using it.
				// A second call does nothing, and later fetches throw IllegalStateException.
				DbConnectionPool.getDefaultPool().returnConnection(this.conn);
				this.conn = null;
			}
		}
	}

	@Override
	public void finalize() throws Throwable {
		// Returns the connection to the pool if the caller never called close().
		close();
		super.finalize();
	}

}
