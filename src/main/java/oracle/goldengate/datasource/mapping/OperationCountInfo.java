package oracle.goldengate.datasource.mapping;

/**
 * This class stores operation counter information used by the count substitutions.
 *
 */
public class OperationCountInfo {
	/**
	 * The total number of operations for the current TX.
	 */
	private long operationCount = 0L;

	/**
	 * The total number of INSERT operations for the current TX.
	 */
	private long insertCount = 0L;

	/**
	 * The total number of UPDATE operations for the current TX.
	 */
	private long updateCount = 0L;

	/**
	 * The total number of DELETE operations for the current TX.
	 */
	private long deleteCount = 0L;

	/**
	 * The total number of TRUNCATE operations for the current TX.
	 */
	private long truncateCount = 0L;

	///////////////////////////////////////////////////////////////////////////
	// Class Methods                                                         //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the total number of operations within the current TX.
	 * @param oc the operation count for the current TX.
	 */
	public void setOperationCount(final long oc) {
		// Replaces only the total; the per-type counts are left as they are. For example,
		// setOperationCount(10) after two inserts leaves the total at 10 and the insert count at
		// 2.
		this.operationCount = oc;
	}

	/**
	 * Returns the string representation of the total number of
	 * operations for the current TX.
	 * @return the string representation of the total number of
	 * operations for the current TX.
	 */
	public String getOperationCountStr() {
		// Rendered in decimal by Long.toString. No setter validates its input, so a negative value
		// shows as "-5".
		return Long.toString(this.operationCount);
	}

	/**
	 * Returns the total number of operations for the current TX.
	 * @return the total number of operations for the current TX.
	 */
	public long getOperationCount() {
		return this.operationCount;
	}

	/**
	 * Sets the total number of insert operations within the current TX.
	 * @param ic the operation count for the current TX.
	 */
	public void setInsertCount(final long ic) {
		// Does not adjust operationCount. Mixing setters and increments can make the total differ
		// from the sum of the four type counts.
		this.insertCount = ic;
	}

	/**
	 * Returns the string representation of the total number of
	 * insert operations for the current TX.
	 * @return the string representation of the total number of
	 * insert operations for the current TX.
	 */
	public String getInsertCountStr() {
		return Long.toString(this.insertCount);
	}

	/**
	 * Returns the total number of insert operations for the current TX.
	 * @return the total number of insert operations for the current TX.
	 */
	public long getInsertCount() {
		return this.insertCount;
	}

	/**
	 * Increments the global count for Inserts within a transaction.
	 */
	public void incrementInserts() {
		// There is no reset method, so a new transaction needs a fresh instance or every count set
		// back to 0.
		this.insertCount++;
		// Each increment bumps both the type count and the total. With increments alone, the total
		// equals the sum of the four type counts; for example, 2 inserts and 1 delete give 3. The
		// ++ steps are not atomic, so concurrent increments need external synchronization.
		this.operationCount++;
	}

	/**
	 * Sets the total number of update operations within the current TX.
	 * @param uc the operation count for the current TX.
	 */
	public void setUpdateCount(final long uc) {
		this.updateCount = uc;
	}

	/**
	 * Returns the string representation of the total number of
	 * update operations for the current TX.
	 * @return the string representation of the total number of
	 * update operations for the current TX.
	 */
	public String getUpdateCountStr() {
		return Long.toString(this.updateCount);
	}

	/**
	 * Returns the total number of update operations for the current TX.
	 * @return the total number of update operations for the current TX.
	 */
	public long getUpdateCount() {
		return this.updateCount;
	}

	/**
	 * Increments the global count for Updates within a transaction.
	 */
	public void incrementUpdates() {
		this.updateCount++;
		// Keeps the total in step with the update count.
		this.operationCount++;
	}

	/**
	 * Sets the total number of delete operations within the current TX.
	 * @param dc the operation count for the current TX.
	 */
	public void setDeleteCount(final long dc) {
		this.deleteCount = dc;
	}

	/**
	 * Returns the string representation of the total number of
	 * delete operations for the current TX.
	 * @return the string representation of the total number of
	 * delete operations for the current TX.
	 */
	public String getDeleteCountStr() {
		return Long.toString(this.deleteCount);
	}

	/**
	 * Returns the total number of delete operations for the current TX.
	 * @return the total number of delete operations for the current TX.
	 */
	public long getDeleteCount() {
		return this.deleteCount;
	}

	/**
	 * Increments the global count for Deletes within a transaction.
	 */
	public void incrementDeletes() {
		this.deleteCount++;
		// Keeps the total in step with the delete count.
		this.operationCount++;
	}

	/**
	 * Sets the total number of truncate operations within the current TX.
	 * @param tc the operation count for the current TX.
	 */
	public void setTruncateCount(final long tc) {
		this.truncateCount = tc;
	}

	/**
	 * Returns the string representation of the total number of
	 * truncate operations for the current TX.
	 * @return the string representation of the total number of
	 * truncate operations for the current TX.
	 */
	public String getTruncateCountStr() {
		return Long.toString(this.truncateCount);
	}

	/**
	 * Returns the total number of truncate operations for the current TX.
	 * @return the total number of truncate operations for the current TX.
	 */
	public long getTruncateCount() {
		return this.truncateCount;
	}

	/**
	 * Increments the global count for Truncates within a transaction.
	 */
	public void incrementTruncates() {
		this.truncateCount++;
		// Keeps the total in step with the truncate count.
		this.operationCount++;
	}
}
