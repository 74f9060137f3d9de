/*
 * Builds and runs the source's SQL with named parameters through a NamedParameterJdbcTemplate.
 * Table names are qualified with the schema when one is set. Each statement's WHERE clause is a
 * range, equality on order columns, or a parent-child join, with an optional indicator condition.
 * Its SET clause comes from whichever values the parameter map holds. All writes go through
 * update(), which counts rows instead of writing when there is nothing to set.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.utility;

import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The SQL of the source. Range conditions use parameters minValue/maxValue (minValue_i/maxValue_i for several order
 * columns), single rows orderValue (orderValue_i); an indicator condition originalIndicatorValue, and the written
 * values indicatorValue, readTime and trackingValue. A statement with nothing to write counts the rows it selects.
 */
public class DatabaseUtil {
    private final ApplicationContext context;
    /**
     * Created on first use from the context's DataSource bean. jdbc() is synchronized, so
     * concurrent readers share one template.
     */
    private NamedParameterJdbcTemplate jdbc;
    private String schema;

    public DatabaseUtil(ApplicationContext context) {
        this.context = context;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    private synchronized NamedParameterJdbcTemplate jdbc() {
        if (jdbc == null) {
            jdbc = new NamedParameterJdbcTemplate(context.getBean(DataSource.class));
        }
        return jdbc;
    }

    private String table(String table) {
        // With schema "app", table "orders" becomes "app.orders". A null or empty schema leaves
        // the name unqualified.
        return schema == null || schema.isEmpty() ? table : schema + "." + table;
    }

    /** Range of one order column (minValue, maxValue) or of several (minValue_i, maxValue_i). */
    private static String range(String orderColumn) {
        // BETWEEN includes both ends, so the first and last rows of the range match.
        return orderColumn + " BETWEEN :minValue AND :maxValue";
    }

    private static String range(String[] orderColumns) {
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < orderColumns.length; i++) {
            // Two columns a and b give "a BETWEEN :minValue_0 AND :maxValue_0 AND b BETWEEN
            // :minValue_1 AND :maxValue_1".
            conditions.add(orderColumns[i] + " BETWEEN :minValue_" + i + " AND :maxValue_" + i);
        }
        return String.join(" AND ", conditions);
    }

    private static String indicator(String indicatorColumn, Map<String, ?> params) {
        // The condition is added only when a column is given and the map has the key, so callers
        // leave the key out to skip it.
        return indicatorColumn != null && params.containsKey("originalIndicatorValue") ? " AND " + indicatorColumn + " = :originalIndicatorValue" : "";
    }

    /** @return "SET ..." for the values the columns and parameters give, or null when there is nothing to write */
    private static String set(String indicatorColumn, String readTimeColumn, String trackingColumn, Map<String, ?> params, boolean writeNulls) {
        List<String> assignments = new ArrayList<>();
        // A null indicatorValue is never written.
        if (indicatorColumn != null && params.get("indicatorValue") != null) {
            assignments.add(indicatorColumn + " = :indicatorValue");
        }
        // With writeNulls, a key mapped to null sets the column to NULL. Without it, such a key is
        // skipped.
        if (readTimeColumn != null && (writeNulls ? params.containsKey("readTime") : params.get("readTime") != null)) {
            assignments.add(readTimeColumn + " = :readTime");
        }
        if (trackingColumn != null && (writeNulls ? params.containsKey("trackingValue") : params.get("trackingValue") != null)) {
            assignments.add(trackingColumn + " = :trackingValue");
        }
        return assignments.isEmpty() ? null : " SET " + String.join(", ", assignments);
    }

    private int update(String table, String set, String where, Map<String, ?> params) {
        if (set == null) {
            // The count takes the place of a write count, so callers compare both kinds against
            // the rows they expect.
            Integer count = jdbc().queryForObject("SELECT COUNT(*) FROM " + table(table) + " WHERE " + where, params, Integer.class);
            return count == null ? 0 : count;
        }
        return jdbc().update("UPDATE " + table(table) + set + " WHERE " + where, params);
    }

    public int queryRangeCount(String table, String indicatorColumn, String orderColumn, Map<String, Object> params) {
        // A null SET clause makes update() run a COUNT with the same WHERE that
        // updateBatchIndicator uses.
        return update(table, null, range(orderColumn) + indicator(indicatorColumn, params), params);
    }

    public int queryRangeCount(String table, String indicatorColumn, String[] orderColumns, Map<String, Object> params) {
        return update(table, null, range(orderColumns) + indicator(indicatorColumn, params), params);
    }

    public int updateBatchIndicator(DbTableIndicatorConfig config, String table, String indicatorColumn, String orderColumn,
                                    String readTimeColumn, Map<String, Object> params) {
        // The range update never writes a tracking column.
        return update(table, set(indicatorColumn, readTimeColumn, null, params, false), range(orderColumn) + indicator(indicatorColumn, params), params);
    }

    public int updateBatchIndicator(DbTableIndicatorConfig config, String table, String indicatorColumn, String[] orderColumns,
                                    String readTimeColumn, Map<String, Object> params) {
        return update(table, set(indicatorColumn, readTimeColumn, null, params, false), range(orderColumns) + indicator(indicatorColumn, params), params);
    }

    public int updateSingleIndicator(DbTableIndicatorConfig config, String table, String indicatorColumn, String[] orderColumns,
                                     String trackingColumn, Map<String, Object> params) {
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < orderColumns.length; i++) {
            // Each order column must equal its own orderValue_i.
            conditions.add(orderColumns[i] + " = :orderValue_" + i);
        }
        return update(table, set(indicatorColumn, null, trackingColumn, params, false), String.join(" AND ", conditions) + indicator(indicatorColumn, params), params);
    }

    public int[] batchUpdateSingleIndicator(DbTableIndicatorConfig config, String table, String indicatorColumn, String orderColumn,
                                            String trackingColumn, String readTimeColumn, Map<String, Object>[] params) {
        // Runs one statement per parameter map, not a JDBC batch, and returns the row count of
        // each.
        int[] counts = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            counts[i] = update(table, set(indicatorColumn, readTimeColumn, trackingColumn, params[i], true),
                    orderColumn + " = :orderValue" + indicator(indicatorColumn, params[i]), params[i]);
        }
        return counts;
    }

    /**
     * @return the child rows whose parent's order value lies between start and end (arrays for several order
     *         columns) and, with an indicator column, whose parent's indicator holds the value
     */
    public List<Map<String, Object>> queryForChildren(DbTableIndicatorConfig config, Object start, Object end, String indicatorColumn, Object indicatorValue) {
        // Array bounds mean several order columns, and single values mean one.
        String[] orderColumns = start instanceof Object[] ? config.getReadIndicatorOrderByColumns() : new String[] {config.getReadIndicatorOrderByColumn()};
        Object[] starts = start instanceof Object[] ? (Object[]) start : new Object[] {start};
        Object[] ends = end instanceof Object[] ? (Object[]) end : new Object[] {end};
        Map<String, Object> params = new java.util.HashMap<>();
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < orderColumns.length; i++) {
            // The bounds may come in either order: start 30 and end 10 give minValue 10 and
            // maxValue 30.
            boolean ascending = Ranges.compare(starts[i], ends[i]) <= 0;
            params.put("minValue_" + i, ascending ? starts[i] : ends[i]);
            params.put("maxValue_" + i, ascending ? ends[i] : starts[i]);
            conditions.add("p." + orderColumns[i] + " BETWEEN :minValue_" + i + " AND :maxValue_" + i);
        }
        // Parent and child key columns are paired by position after trimming, so both lists must
        // be the same length.
        String[] parentKeys = config.getTableKeyColumn().split(",");
        String[] childKeys = config.getChildKeyColumn().split(",");
        for (int i = 0; i < parentKeys.length; i++) {
            conditions.add("p." + parentKeys[i].trim() + " = c." + childKeys[i].trim());
        }
        if (indicatorColumn != null && indicatorValue != null) {
            params.put("indicatorValue", indicatorValue);
            conditions.add("p." + indicatorColumn + " = :indicatorValue");
        }
        // Joins child rows c to parent rows p in the WHERE clause and returns only the child
        // columns.
        return jdbc().queryForList("SELECT c.* FROM " + table(config.getChildTableName()) + " c, " + table(config.getTableName()) + " p WHERE "
                + String.join(" AND ", conditions), params);
    }

    public List<Map<String, Object>> queryForChangeWithLimit(DbTableIndicatorConfig config, String table, String indicatorColumn,
                                                             String orderColumn, int max, Map<String, Object> params) {
        // Returns at most max rows holding indicatorValue, in the configured order (ascending
        // unless "desc").
        return jdbc().queryForList("SELECT * FROM " + table(table) + " WHERE " + indicatorColumn + " = :indicatorValue ORDER BY "
                + orderColumn + ("desc".equalsIgnoreCase(config.getReadIndicatorOrder()) ? " DESC" : " ASC") + " FETCH FIRST " + max + " ROWS ONLY", params);
    }

    public List<?> queryForDbRows(DbTableIndicatorConfig config, String table, String indicatorColumn, String orderColumn, Map<String, Object> params) {
        // Returns every column of the rows whose order column equals orderValue.
        return jdbc().queryForList("SELECT * FROM " + table(table) + " WHERE " + orderColumn + " = :orderValue", params);
    }
}
