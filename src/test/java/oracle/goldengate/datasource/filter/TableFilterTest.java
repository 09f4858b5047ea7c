/*
 * Calls a table filter directly on operations and transactions built in memory, checking include
 * and exclude lists in operation mode and in transaction mode.
 */
package oracle.goldengate.datasource.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.Test;

public class TableFilterTest {
  private final DsMetaData meta = new DsMetaData();

  /**
   * Only the table name varies between the operations built here.
   */
  private static DsOperation op(String table) {
    return new DsOperation(new TableName(table), null, DsOperation.OpType.DO_INSERT,
        "2024-01-01 00:00:00.000000", 1, 100, null, null);
  }

  private static DsTransaction tx(String... tables) {
    DsTransaction tx = new DsTransaction(new GGTranID(1, 100), "2024-01-01 00:00:00.000000");
    for (String t : tables) {
      tx.addOperation(op(t));
    }
    return tx;
  }

  @Test
  public void opModeFiltersOperations() {
    TableFilter include = new TableFilter();
    // An unqualified name matches that table in any schema, a qualified one only in its schema,
    // and case does not matter.
    include.setInclude("(tableA, GG.tableC)");
    assertTrue(include.doProcess(op("X.TABLEA"), meta));
    assertTrue(include.doProcess(op("gg.tablec"), meta));
    assertFalse(include.doProcess(op("X.TABLEC"), meta));
    // In operation mode a transaction passes whatever its tables.
    assertTrue(include.doProcess(tx("X.TABLEB"), meta));

    TableFilter exclude = new TableFilter();
    exclude.setExclude("(tableA)");
    assertFalse(exclude.doProcess(op("GG.TABLEA"), meta));
    assertTrue(exclude.doProcess(op("GG.TABLEB"), meta));
  }

  @Test
  public void txModeFiltersTransactions() {
    TableFilter include = new TableFilter();
    include.setInclude("(GG.tableC)");
    include.setMode("transaction");
    // In transaction mode one included table keeps the whole transaction, and a single operation
    // passes regardless.
    assertTrue(include.doProcess(tx("GG.TABLEB", "GG.TABLEC"), meta));
    assertFalse(include.doProcess(tx("GG.TABLEB"), meta));
    assertTrue(include.doProcess(op("GG.TABLEB"), meta));

    TableFilter exclude = new TableFilter();
    exclude.setExclude("(tableB)");
    // The mode can be given as the enum value as well as by its string.
    exclude.setMode(TxOpMode.tx);
    // One excluded table drops the whole transaction.
    assertFalse(exclude.doProcess(tx("GG.TABLEB", "GG.TABLEC"), meta));
    assertTrue(exclude.doProcess(tx("GG.TABLEC"), meta));
  }
}
