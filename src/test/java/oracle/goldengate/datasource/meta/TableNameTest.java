/*
 * Checks how TableName splits a dotted name into catalog, schema and short name. The parsed parts
 * are upper-cased, while separate accessors keep the original case. Equality, hash code and
 * ordering ignore case but still count the schema part.
 */
package oracle.goldengate.datasource.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class TableNameTest {

  @Test
  public void parsesCatalogSchemaAndTable() {
    TableName t = new TableName("cat.gg.tCust");
    assertEquals("cat.gg.tCust", t.getOriginalName());
    assertEquals("CAT.GG.TCUST", t.getFullName());
    assertEquals("CAT", t.getCatalogName());
    assertEquals("GG", t.getSchemaName());
    assertEquals("TCUST", t.getShortName());
    assertEquals("gg", t.getOriginalSchemaName());
    assertEquals("tCust", t.getOriginalShortName());
    assertTrue(t.hasSchemaName());

    // With one part, the schema and catalog are empty strings, not null.
    TableName s = new TableName("tableA");
    assertFalse(s.hasSchemaName());
    assertEquals("", s.getSchemaName());
    assertEquals("", s.getCatalogName());
    assertEquals("", s.getOriginalCatalogName());
    assertEquals("TABLEA", s.getShortName());
  }

  @Test
  public void equalityAndOrderIgnoreCase() {
    assertEquals(new TableName("gg.tableC"), new TableName("GG.TABLEC"));
    assertEquals(new TableName("gg.tableC").hashCode(), new TableName("GG.TABLEC").hashCode());
    // The schema part counts, so the same table name without it is a different name.
    assertFalse(new TableName("GG.TABLEC").equals(new TableName("TABLEC")));

    TreeSet<TableName> set = new TreeSet<>(Arrays.asList(
        new TableName("gg.b"), new TableName("GG.A"), new TableName("GG.B")));
    // gg.b and GG.B compare as equal, so the set keeps only one of them.
    assertEquals(2, set.size());
    assertEquals("GG.A", set.first().getFullName());
  }
}
