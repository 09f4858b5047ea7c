package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class implements the "GROUPNAME" substitution.
 * This will output the group name read from the "GROUPNAME" system property.
 *
 *
 */
public class GroupNameMappingMethodology implements NameMappingMethodology {
	/**
	 * The group name read from the system properties.
	 */
	private String groupName;

	///////////////////////////////////////////////////////////////////////////
	// Constructor and Class Methods                                         //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 */
	public GroupNameMappingMethodology() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////
	// NameMappingMethodology Implementation                                 //
	///////////////////////////////////////////////////////////////////////////
	/**
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#init(String)
	 * @param configValue the configuration value is ignored.
	 */
	@Override
	public void init(final String configValue) {
		// Read the property containing the group name that is stored within
		// the system properties.  If this is missing, then just default to
		// an empty string.
		this.groupName = System.getProperty("GROUPNAME");
		// The property is read once, at init. Later changes to it are not seen. A missing property
		// becomes "" so the substitution never yields null after init.
		if (this.groupName == null) {
			this.groupName = "";
		}
	}

	/**
	 * Returns the group name extracted from the property under which the group name is stored.
	 * @see oracle.goldengate.datasource.mapping.NameMappingMethodology#performMapping(Tx, Op, TableName, boolean, OperationCountInfo)
	 * @param tx The current transaction object.
	 * @param op The operation instance that is currently being processed.
	 * @param tn The TableName object for the current operation that.
	 * @param before Indicates whether the BEFORE or AFTER record should be evaluated.
	 * @param cntInfo an instance where counter information is stored.
	 * @return String the group name.
	 */
	@Override
	public String performMapping(final Tx tx, final Op op, final TableName tn, final boolean before, final OperationCountInfo cntInfo) {
		// Returns null if called before init.
		return this.groupName;
	}

	/**
	 * Appends the current <code>NameMappingMethodology</code> state to the provided
	 * <code>StringBuilder</code> argument.  This is used when logging communication
	 * and adapter configuration values.
	 * @param sb the StringBuilder instance to append state to.
	 */
	@Override
	public void logState(final StringBuilder sb) {
		// Shows the value captured at init, which is "" when the property was missing.
		sb.append("<group name [");
		sb.append(this.groupName);
		sb.append("]>");
	}
}
