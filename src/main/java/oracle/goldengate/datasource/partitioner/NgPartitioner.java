package oracle.goldengate.datasource.partitioner;

import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Decides partition keys for operations. getPartitionKeys may throw any Exception, so callers must
 * handle failure. getPartitionKeysTypes needs only table metadata, not an operation.
 */
public interface NgPartitioner {

  /**
   * Set partition information.
   *
   * @param partitionKey Partition information key
   * @param partitionInfo Partition information value
   */
  void setPartitionInfo(String partitionKey, String partitionInfo);

  /**
   * Get logging information of partitioner
   *
   * @param subMessage StringBuilder object to log partitioner information
   */
  void getPartitionLoggingInfo(StringBuilder subMessage);

  /**
   * Use Datasource TableMetaData and DsOperation to determine the partition keys.
   *
   * @param catName The catalog name for which the partitioning is performed.
   * @param tmeta The table metadata.
   * @param dsOp The GG operation definition.
   * @throws Exception
   * @return The list of partition keys.
   */
  List<String> getPartitionKeys(String catName, TableMetaData tmeta, DsOperation dsOp)
      throws Exception;

  /**
   * Get the partition key types.
   *
   * @param catName The catalog name for which the partition types are determined.
   * @param tmeta The table metadata.
   * @return The partition key names to types.
   */
  Map<String, String> getPartitionKeysTypes(String catName, TableMetaData tmeta);
}
