/*
 * Supplies a substitution that yields null: init ignores its configuration, performMapping ignores
 * every argument and returns null, and logState appends the fixed marker <null>.
 */
package oracle.goldengate.datasource.mapping;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullMappingMethodology implements NameMappingMethodology {

	/**
	 * Logger instance.  Specific category used for error outputs.
	 */
	private static final Logger logger = LoggerFactory.getLogger(NullMappingMethodology.class);

	@Override
	public void init(String configValue) {
	}

	@Override
	public String performMapping(Tx tx, Op op, TableName tn, boolean before,
			OperationCountInfo cntInfo) {
		// Returns null itself, not an empty string, so the caller receives no value at all.
		return null;
	}

	@Override
	public void logState(StringBuilder sb) {
		sb.append("<null>");

	}

}
