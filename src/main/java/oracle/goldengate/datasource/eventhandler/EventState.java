/*
 * Carries the data one event handler passes to the next: table metadata, a properties set, an
 * untyped schema object, operation counts and a flag for metadata changes. Every field starts null
 * or false, and only what a handler sets travels downstream.
 */
package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class EventState {

    private TableMetaData tableMetadata;
    private Properties properties;
    private Object schema;
    private OperationCountInfo operationCountInfo;

    private boolean metadataChange = false;

    /**
     * One shared instance that getTableName reports whenever no table metadata is set.
     */
    public static final TableName interlacedTableName = new TableName("MULTIPLE");

    public EventState() {
    }

    public void setTableMetadata(TableMetaData tableMetaData) {
        this.tableMetadata = tableMetaData;
    }

    public TableName getTableName() {
        if (tableMetadata != null) {
            return tableMetadata.getTableName();
        } else {
            return interlacedTableName;
        }
    }

    public TableMetaData getTableMetadata() {
        return tableMetadata;
    }
    
    public void setProperties(Properties props) {
        properties = props;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setSchema(Object s) {
        schema = s;
    }

    public Object getSchema() {
        return schema;
    }

    public void setOperationCountInfo(OperationCountInfo oci) {
        operationCountInfo = oci;
    }

    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }

    public boolean metadataChange() {
        return metadataChange;
    }

    public void setMetadataChange(boolean metadataChange) {
        this.metadataChange = metadataChange;
    }

    public void copyEventState(EventState sourceEs) {
        // Only the properties are cloned; the other references are shared.
        tableMetadata = sourceEs.getTableMetadata();
        // Hashtable clone is shallow: the copy has its own entry table but shares key and value
        // objects, so adding or removing entries here leaves the source unchanged. The source must
        // have properties set, or this throws a NullPointerException.
        properties = (Properties) sourceEs.getProperties().clone();
        schema = sourceEs.getSchema();
        operationCountInfo = sourceEs.getOperationCountInfo();
        metadataChange = sourceEs.metadataChange();
    }
}
