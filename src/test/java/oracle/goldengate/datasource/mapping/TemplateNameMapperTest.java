/*
 * Maps templates against one update on gg.orders. The update has distinct before and after values,
 * and the count info holds one insert and two updates. Each call builds a fresh
 * TemplateNameMapper, parses the template, then maps it with the before or after flag. Errors in
 * the template's syntax surface as ConfigException at parse time, and errors that depend on the
 * table surface as GGException when the template is mapped.
 */
package oracle.goldengate.datasource.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.junit.Test;

public class TemplateNameMapperTest {
  /**
   * ID and REGION carry true as the last argument, and the test expects them as the primary key
   * columns.
   */
  private static final TableMetaData T_META = new TableMetaData(new TableName("gg.orders"), List.of(
      new ColumnMetaData("ID", 0, "NUMBER", 10, true),
      new ColumnMetaData("REGION", 1, "VARCHAR", 10, true),
      new ColumnMetaData("QTY", 2, "NUMBER", 6, false)));

  /** A user's methodology named by ${custom[class,config]}: the config, then the short name. */
  public static class Prefixed implements NameMappingMethodology {
    /**
     * Set by init from the text after the comma in custom[...], e.g. "x-".
     */
    private String prefix;

    @Override
    public void init(String configValue) {
      prefix = configValue;
    }

    @Override
    public String performMapping(Tx tx, Op op, TableName tn, boolean before, OperationCountInfo cntInfo) {
      // With prefix "x-" and table gg.orders this gives "x-orders", with the original case kept.
      return prefix + tn.getOriginalShortName();
    }

    @Override
    public void logState(StringBuilder sb) {
    }
  }

  private static String map(String template, boolean before) {
    DsTransaction tx = new DsTransaction(new GGTranID(7, 100), "2024-01-01 10:00:00.000000");
    // The first value of each column is the one the before mapping reads and the second the after
    // one: REGION maps to east before and west after.
    DsOperation op = new DsOperation(T_META.getTableName(), T_META, DsOperation.OpType.DO_UPDATE_FIELDCOMP,
        "2024-01-01 10:00:00.000000", 7, 110, List.of(
            new DsColumn(DsColumn.value("1"), DsColumn.value("1")),
            new DsColumn(DsColumn.value("east"), DsColumn.value("west")),
            new DsColumn(DsColumn.value("3"), DsColumn.value("5"))), null);
    tx.addOperation(op);
    DsMetaData meta = new DsMetaData();
    meta.setTableMetaData(T_META);
    // One insert and two updates make an operation count of 3.
    OperationCountInfo counts = new OperationCountInfo();
    counts.incrementInserts();
    counts.incrementUpdates();
    counts.incrementUpdates();

    TemplateNameMapper mapper = new TemplateNameMapper();
    // Parsing must come before mapping.
    mapper.parseTemplate(template);
    return mapper.performMapping(new Tx(tx, meta, null), new Op(op, T_META, null), op.getTableName(),
        before, counts);
  }

  @Test
  public void mapsTemplateForOperation() {
    // Schema and table names keep their original lower case unless toUpperCase wraps them.
    assertEquals("gg_orders", map("${schemaName}_${tableName}", false));
    assertEquals("GG_ORDERS.txt", map("${toUpperCase[${schemaName}_${tableName}]}.txt", false));
    // The bracket sets the separator: "." here, while plain ${primaryKeys} joins with "_", as the
    // next line shows with before values.
    assertEquals("UPDATE-1.west", map("${opType}-${primaryKeys[.]}", false));
    assertEquals("1_east", map("${primaryKeys}", true));
    assertEquals("west/east", map("${columnValue[gg.orders=REGION]}/", false) + map("${columnValue[gg.orders=REGION]}", true));
    // GG.ORDERS matches gg.orders regardless of case; the gg.other entry does not match this table
    // and adds nothing, leaving "topicA|".
    assertEquals("topicA|", map("${staticMap[GG.ORDERS=topicA]}|${staticMap[gg.other=topicB]}", false));
    assertEquals("x-orders", map("${custom[" + Prefixed.class.getName() + ",x-]}", false));
    // Total 3, then inserts 1, updates 2, deletes 0, truncates 0.
    assertEquals("3 1 2 0 0", map("${operationCount} ${insertCount} ${updateCount} ${deleteCount} ${truncateCount}", false));
    // Seqno 7 and RBA 110 appear as two ten-digit zero-padded fields.
    assertEquals("00000000070000000110 at 2024-01-01 10:00:00.000000",
        map("${position} at ${opTimestamp}", false));
    // ${null} gives a null name, not the string "null".
    assertNull(map("${null}", false));
  }

  @Test
  public void rejectsBadTemplates() {
    // a configuration keyword without its [...] section, a bad map entry, an unknown custom class
    assertThrows(ConfigException.class, () -> map("${staticMap}", false));
    // A static map entry with no "=value" part.
    assertThrows(ConfigException.class, () -> map("${staticMap[gg.orders]}", false));
    assertThrows(ConfigException.class, () -> map("${custom[no.such.Mapper]}", false));
    // found at mapping time: a table not configured, a column the table does not have
    assertThrows(GGException.class, () -> map("${columnValue[gg.other=REGION]}", false));
    assertThrows(GGException.class, () -> map("${columnValue[gg.orders=NOPE]}", false));
  }
}
