/*
 * Resolves a comma-separated template of keywords against an update that ends its transaction and
 * compares each value in template order. It also checks that a malformed template fails in the
 * constructor, with all of its keyword errors in one message.
 */
package oracle.goldengate.datasource.metacolumn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.Test;

public class ConfigurableMetaColumnFactoryTest {

  @Test
  public void resolvesTemplateForOperation() throws MetaColumnException {
    // The true flags mark ID and REGION, which ${primarykeycolumns} is expected to list.
    TableMetaData tMeta = new TableMetaData(new TableName("gg.orders"), List.of(
        new ColumnMetaData("ID", 0, "NUMBER", 10, true),
        new ColumnMetaData("REGION", 1, "VARCHAR", 10, true),
        new ColumnMetaData("QTY", 2, "NUMBER", 6, false)));
    Map<String, DsToken> tokens = new LinkedHashMap<>();
    tokens.put("USER", new DsToken("USER", "scott", DsToken.TokenStatus.SET));
    tokens.put("HOST", new DsToken("HOST", "db", DsToken.TokenStatus.SET));
    DsTransaction tx = new DsTransaction(new GGTranID(7, 100), "2024-01-01 10:00:00.000000");
    // The insert has no columns and makes the update the transaction's second operation;
    // ${opseqno} is expected to be "2".
    tx.addOperation(new DsOperation(tMeta.getTableName(), tMeta, OpType.DO_INSERT,
        "2024-01-01 10:00:00.000000", 7, 110, null, null));
    List<DsColumn> cols = new ArrayList<>();
    for (String v : new String[] {"1", "west", "5"})
      cols.add(new DsColumn(DsColumn.value(v), DsColumn.value(v)));
    DsOperation update = new DsOperation(tMeta.getTableName(), tMeta, OpType.DO_UPDATE_FIELDCOMP,
        "2024-01-01 10:00:00.000001", 7, 120, cols, tokens);
    // ${txind} is expected to be "2" for an operation set to END.
    update.setTxState(TxState.END);
    tx.addOperation(update);

    // The [pos] part of ${position[pos]} sets that meta column's field name, checked below.
    ConfigurableMetaColumnFactory f = new ConfigurableMetaColumnFactory("${optype}, ${position[pos]},"
        + "${table},${schema},${objectname},${xid},${txind},${opseqno},${token.USER},${alltokens},"
        + "${static.v1.x},${primarykeycolumns},${timestampmicro},${timestamp}");
    List<MetaColumn> resolved = f.getMetaColumns(new Op(update, tMeta, null), update.getOperationType());

    List<Object> values = new ArrayList<>();
    for (MetaColumn mc : resolved)
      values.add(mc.getValue());
    // ${xid} is the transaction ID (7, 100) as two ten-digit fields, and ${static.v1.x} keeps the
    // text after "static." with its dot. ${timestampmicro} is microseconds since the epoch in UTC:
    // 1704067200 s for 2024-01-01 plus 36000 s for 10:00 gives 1704103200, times 10^6, plus 1.
    assertEquals(Arrays.asList("U", "00000000070000000120", "orders", "gg", "gg.orders",
        "00000000070000000100", "2", "2", "scott", Map.of("USER", "scott", "HOST", "db"), "v1.x",
        List.of("ID", "REGION"), 1704103200000001L, "2024-01-01 10:00:00.000001"), values);
    assertEquals("pos", resolved.get(1).getFieldName());
  }

  @Test
  public void rejectsBadTemplates() throws MetaColumnException {
    // Text outside ${...} is rejected, and the message quotes it.
    MetaColumnException e = assertThrows(MetaColumnException.class,
        () -> new ConfigurableMetaColumnFactory("${table},schema"));
    assertTrue(e.getMessage(), e.getMessage().contains("'schema'"));
    // every keyword error is reported at once
    e = assertThrows(MetaColumnException.class,
        () -> new ConfigurableMetaColumnFactory("${tablename},${token},${table.x}"));
    // Three different errors, an unknown keyword, a token with no name and a bad suffix, all
    // appear in one exception.
    assertTrue(e.getMessage(), e.getMessage().contains("Unknown Token type for '${tablename}'")
        && e.getMessage().contains("Token Name not specified for '${token}'")
        && e.getMessage().contains("'${table.x}' is invalid"));
  }
}
