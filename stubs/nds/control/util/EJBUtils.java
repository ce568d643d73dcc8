/*
 * Ties one JDBC connection, with autocommit off, to the calling thread from begin until commit or
 * rollback; getTransactionConnection returns it in the meantime.
 */
package nds.control.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import nds.query.QueryEngine;

/**
 * Stand-in for the Portal's container transactions: a UserTransaction bound to the calling thread. From begin to
 * commit or rollback, QueryEngine hands out the transaction's one connection (autocommit off, close deferred).
 */
public class EJBUtils {
	private static final ThreadLocal<Connection> current = new ThreadLocal<Connection>();

	public static UserTransaction getUserTransaction() {
		return new ThreadTransaction();
	}

	/**
	 * @return the connection of the thread's transaction, null outside one
	 */
	public static Connection getTransactionConnection() {
		return current.get();
	}

	private static class ThreadTransaction implements UserTransaction {
		private int timeoutSeconds;
		private long started;
		private static final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();

		public void begin() throws NotSupportedException, SystemException {
			if (current.get() != null) {
				throw new NotSupportedException("Nested transactions are not supported");
			}
			try {
				Connection conn = QueryEngine.getInstance().openConnection();
				conn.setAutoCommit(false);
				current.set(conn);
				rollbackOnly.remove();
				started = System.currentTimeMillis();
			} catch (SQLException e) {
				throw new SystemException(e.getMessage());
			}
		}

		public void commit() throws RollbackException, SystemException {
			if (Boolean.TRUE.equals(rollbackOnly.get())) {
				rollback();
				throw new RollbackException("Transaction marked for rollback");
			}
			if (timeoutSeconds > 0 && System.currentTimeMillis() - started > timeoutSeconds * 1000L) {
				rollback();
				throw new RollbackException("Transaction timed out after " + timeoutSeconds + " s");
			}
			end(true);
		}

		public void rollback() throws SystemException {
			end(false);
		}

		private void end(boolean commit) throws SystemException {
			Connection conn = current.get();
			if (conn == null) {
				throw new IllegalStateException("No transaction");
			}
			current.remove();
			try {
				if (commit) {
					conn.commit();
				} else {
					conn.rollback();
				}
				conn.close();
			} catch (SQLException e) {
				throw new SystemException(e.getMessage());
			}
		}

		/**
		 * Sets the flag even when no transaction is open, where JTA throws IllegalStateException.
		 */
		public void setRollbackOnly() {
			rollbackOnly.set(Boolean.TRUE);
		}

		public int getStatus() {
			return current.get() == null ? Status.STATUS_NO_TRANSACTION
					: Boolean.TRUE.equals(rollbackOnly.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
		}

		/**
		 * Zero here means no timeout, whereas JTA restores the default timeout on zero.
		 */
		public void setTransactionTimeout(int seconds) {
			timeoutSeconds = seconds;
		}
	}
}
