/*
 * Drops an update that immediately follows an insert or update on the same table, and lets every
 * other event through. Each operation is compared only with the one held in prev. Every comparison
 * clears prev, whether it drops the operation or not, so the next operation starts a fresh pair. A
 * delete or a new transaction also clears prev, and the check runs only while at least one global
 * ignore column is set, which the constructor does.
 */
package oracle.goldengate.datasource.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventFilter;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
   Filters out an update operation that directly follows an insert or update
   on the same table. A delete operation or a new transaction resets the
   tracked previous operation. Filtering is only active while global ignore
   columns are configured.
*/


public class ChangeColumnFilter implements DsEventFilter
{
    private final static Logger logger = LoggerFactory.getLogger(ChangeColumnFilter.class);
    /**
     * Last recorded operation of the current pair, or null when the next operation should start a
     * new pair.
     */
    private DsOperation prev = null;
    private Map<TableName, ArrayList<ColumnName>> ignoreSet = null;
    private ArrayList<ColumnName> ignoreCols = null;
    private boolean reset = true;
    /**
     * Type of prev, captured when prev is set and read only while prev is non-null.
     */
    private DsOperation.OpType prevOpType = null;

    //Ignore columns for global column/setting
    public ChangeColumnFilter() {
        // Registers one entry with no schema part, which makes ignoreCols non-null and so turns
        // filtering on.
        this.setIgnore("dtModifiedDate");
    }



    public ArrayList<ColumnName> getIgnoreCols() {return this.ignoreCols;}
    public Map<TableName, ArrayList<ColumnName>> getIgnoreSet() {return this.ignoreSet;}
    public void setReset(String bool) { reset = Boolean.parseBoolean(bool); }
    /**
     * Splits the list with Convert and parses each entry as a TableName. An empty schema part puts
     * the short name into the global ignoreCols; otherwise the short name is appended under that
     * table in ignoreSet. New entries add to earlier ones, and duplicates are kept.
     */
    public final void setIgnore(String ignoreTableList)
    {

        if(ignoreTableList == null)
        {
            // A null list clears both collections, which makes doProcess pass every operation
            // again.
            ignoreSet = null;
            ignoreCols = null;
        }
        else
        {

            ArrayList<String> list = Convert.stringToArray(ignoreTableList);
            for(String s: list)
            {
                TableName tName = new TableName(s);
                String tableNameStr = tName.getSchemaName();
                String columnNameStr = tName.getShortName();
                //For Global Column Ignore
                if(tableNameStr.length() == 0)
                {
                    if(ignoreCols==null)
                        ignoreCols = new ArrayList<>();

                    ignoreCols.add(new ColumnName(columnNameStr));
                    continue;
                }
                // for table-specific column ignore
                if (ignoreSet == null) {
                    ignoreSet = new HashMap<>();
                }
                TableName tn = new TableName(tableNameStr);
                ColumnName cName = new ColumnName(columnNameStr);
                ArrayList<ColumnName> tmpList = ignoreSet.get(tn);
                // Creates the table's list on first use so later columns for the same table append
                // to it.
                if(tmpList == null)
                    ignoreSet.put(tn, tmpList = new ArrayList<ColumnName>());
                tmpList.add(cName);
            }
        }
    }


    @Override
    public void init(DsConfiguration dsConfiguration) {
        logger.debug("init filter, " + this);
    }

    @Override
    public void destroy() {
        logger.debug("destroy filter, " + this);
    }

    @Override
    public boolean doProcess(DsTransaction tx, DsMetaData dsMetaData) {
        // Clearing prev here means a new transaction never pairs with an operation from the
        // previous one.
        prev = null;
        return true;
    }

    @Override
    public boolean doProcess(DsOperation op, DsMetaData dsMetaData)
    {
        // With no global ignore columns, every operation passes untouched.
        if(ignoreCols == null)
            return true;

        // Reset if it is a delete call.
        if (op.getOperationType().isDelete())
        {
            // Clearing prev means an update right after a delete is kept.
            prev = null;
            return true;
        }

        TableName thisTable = op.getTableName();
        // Only a consecutive operation on the same table is compared; one on another table
        // replaces prev below.
        if( prev != null && prev.getTableName().equals(thisTable))
        {
            assert prev!=null: "previous record is not null";

            // Example: insert T then update T drops the update, and prev is cleared. A third
            // update on T then becomes the new prev and passes, and a fourth would be dropped.
            if(prevOpType.isUpdate() && op.getOperationType().isUpdate())
            {
                prev = null;
                return false;
            }
            else if (prevOpType.isInsert() && op.getOperationType().isUpdate())
            {
                prev = null;
                return false;
            }
            else
            {
                logger.debug("======== end of filter");
                // Any other pairing, such as update then insert, passes, and clearing prev keeps
                // this operation from being recorded.
                prev = null;
                return true;
            }
        }
        // Records this operation as the first of a possible pair.
        prev = op;
        prevOpType = op.getOperationType();
        return true;
    }

    @Override
    public boolean doProcess(TableMetaData tableMetaData, DsMetaData dsMetaData) {
        return true;
    }

    @Override
    public boolean doProcess(DsOperation.OpType dbOperationType, ObjectType dbObjectType,
                             String objectName, String ddlText) {
        return true;
    }
}
