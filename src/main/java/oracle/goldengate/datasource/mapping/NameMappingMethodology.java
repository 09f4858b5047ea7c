package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This interface specifies the required methods for performing a table name mapping.
 * This is used for replacing data elements within template text with values from
 * Op, Tx, TableName, and other classes for Java-based adapters.<p>
 *
 *
 */
public interface NameMappingMethodology {
	/**
	 * Performs initialization based on configuration values.
	 * @param configValue the configuration value used to initialize the methodology instance.
	 */
	public void init(final String configValue);

	/**
	 * Performs mapping for the source TableName argument.
	 *
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the value substituted into the template.
	 */
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo);

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	public void logState(final StringBuilder sb);
}
