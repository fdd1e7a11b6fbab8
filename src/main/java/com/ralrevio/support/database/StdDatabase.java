/*
 * Wraps an ORMLite SQLite helper with convenience methods that create, update, delete, refresh,
 * count and query any StdDao subclass. Each method looks up the class's Dao through getDao, and on
 * SQLException it calls trackSQLException and returns a neutral result: false, 0, null or an empty
 * list. Queries are built from an optional SortDefn for ORDER BY and a varargs list of ColVal
 * filters, which hasColVals and populateWhere turn into a WHERE clause of AND-joined comparisons.
 * Subclasses supply the table classes, which onCreate uses to build the schema, and the Logger.
 * Verbose per-call logging is switched on and off by a shared flag set through enableLogging.
 */
package com.ralrevio.support.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all Databases.
 * 
 */
public abstract class StdDatabase extends OrmLiteSqliteOpenHelper {

    //*************************************************************************************************************
    // SortDefn
    //*************************************************************************************************************

    public static class SortDefn {

	/**
	 * Column name handed to orderBy by the query methods; the fields are final, so one SortDefn
	 * can be reused across queries.
	 */
	private final String column;
	private final boolean ascending;

	/**
	 * @param column to sort on 
	 * @param ascending true for ascending or false
	 */
	public SortDefn(String column, boolean ascending) {
	    this.column = column;
	    this.ascending = ascending;
	}

	@Override
	public String toString() {
	    return "SortDefn [column=" + column + " ascending=" + ascending + "]";
	}
    }

    //*************************************************************************************************************
    // ColVal
    //*************************************************************************************************************

    public static class ColVal {

	/**
	 * Selects which Where method populateWhere calls: ge and le are inclusive bounds, eq is
	 * equality and like is a SQL LIKE pattern match.
	 */
	public enum ColValCompareType {
	    ge, le, eq, like
	};

	private final String column;
	private final Object value;
	private final ColValCompareType type;

	/**
	 * The two-argument form defaults to equality, so new ColVal("x", 5) filters on x = 5.
	 */
	public ColVal(String column, Object value) {
	    this.column = column;
	    this.value = value;
	    this.type = ColValCompareType.eq;
	}

	public ColVal(String column, Object value, ColValCompareType type) {
	    this.column = column;
	    this.value = value;
	    this.type = type;
	}

	@Override
	public String toString() {
	    return "[" + column + " " + type + " " + value + "]";
	}

	/**
	 * Joins the filters with single spaces for log output, and trim removes the trailing space. An
	 * empty array gives an empty string, and a null entry appends as "null".
	 */
	private static String str(@NonNull ColVal[] colVals) {
	    StringBuilder sb = new StringBuilder();
	    for (ColVal colVal : colVals) {
		sb.append(colVal).append(" ");
	    };
	    return sb.toString().trim();
	}
    }

    //*************************************************************************************************************
    // StdDatabase
    //*************************************************************************************************************

    @NonNull
    private final Context mContext;

    /**
     * Atomic, so a call to enableLogging on one thread is seen by queries on another without
     * locking. It starts false, so by default only errors and lifecycle events are logged.
     */
    @NonNull
    private final AtomicBoolean loggingEnabled = new AtomicBoolean(false);

    /**
     * The context is kept for getContext and the rest goes to the ORMLite helper, which calls
     * onCreate or onUpgrade when the database is opened at a given version.
     */
    public StdDatabase(@NonNull Context context, @NonNull String databaseName, @Nullable SQLiteDatabase.CursorFactory factory, int databaseVersion) {
	super(context, databaseName, factory, databaseVersion);

	this.mContext = context;
    }

    /**
     * convenience method to create Dao
     * @param dao
     */
    public <T extends StdDao> void create(@NonNull T dao) {
	try {
	    // getClass returns the runtime subclass, so the row goes to that subclass's table. The
	    // cast is unchecked because getClass is typed with a wildcard.
	    @SuppressWarnings("unchecked")
	    final Dao<T, Integer> ourDao = (Dao<T, Integer>) getDao(dao.getClass());
	    // ORMLite returns the number of rows inserted. Any count other than 1 is only logged as
	    // failed, because this method returns nothing to its caller.
	    final int numChanged = ourDao.create(dao);

	    if (loggingEnabled.get()) {
		L().v("create", dao.toString(), dao, numChanged == 1 ? "ok" : "failed");
	    }
	} catch (SQLException e) {
	    trackSQLException("createOrUpdate", e);
	}
    }

    /**
     * convenience method to create or update a Dao
     * @param dao
     */
    public <T extends StdDao> boolean createOrUpdate(T dao) {
	try {
	    @SuppressWarnings("unchecked")
	    final Dao<T, Integer> ourDao = (Dao<T, Integer>) getDao(dao.getClass());
	    // ORMLite decides by id: if a row with this id exists it is updated, otherwise a new row
	    // is inserted.
	    final Dao.CreateOrUpdateStatus status = ourDao.createOrUpdate(dao);

	    if (loggingEnabled.get()) {
		String action = status.isCreated() ? "created" : status.isUpdated() ? "updated" : "no change";
		L().v("createOrUpdate", dao.toString(), dao, action);
	    }

	    // True when a row was written; false when nothing changed or on SQLException.
	    return status.isCreated() || status.isUpdated();
	} catch (SQLException e) {
	    trackSQLException("createOrUpdate", e);
	    return false;
	}
    }

    /**
     * convenience method to delete a Dao
     * @param dao
     */
    public <T extends StdDao> boolean delete(T dao) {
	try {
	    @SuppressWarnings("unchecked")
	    final Dao<T, Integer> ourDao = (Dao<T, Integer>) getDao(dao.getClass());
	    // Deletes by id and returns true only when exactly one row was removed, so an object with
	    // no matching row yields false.
	    boolean deleted = ourDao.delete(dao) == 1;

	    if (loggingEnabled.get()) {
		L().v("delete", dao.toString(), dao, deleted ? "ok" : "not found");
	    }

	    return deleted;
	} catch (SQLException e) {
	    trackSQLException("delete", e);
	    return false;
	}
    }

    /**
     * convenience method to refresh a Dao
     * @param dao
     */
    public <T extends StdDao> boolean refresh(T dao) {
	try {
	    @SuppressWarnings("unchecked")
	    final Dao<T, Integer> ourDao = (Dao<T, Integer>) getDao(dao.getClass());
	    // Reloads the object's fields from the row with its id; returns false when no such row
	    // exists.
	    boolean refreshed = ourDao.refresh(dao) == 1;

	    if (loggingEnabled.get()) {
		L().v("refresh", dao.toString(), dao, refreshed ? "ok" : "not found");
	    }

	    return refreshed;
	} catch (SQLException e) {
	    trackSQLException("refresh", e);
	    return false;
	}
    }

    /**
     * Removes every row of the class's table but keeps the table and its schema.
     */
    public void clearTable(Class<?> clazz) {
	L().i("clearTable", clazz.getSimpleName());

	try {
	    TableUtils.clearTable(this.connectionSource, clazz);
	} catch (java.sql.SQLException e) {
	    trackSQLException("clearTable", e);
	}
    }

    public void recreateTable(Class<?> clazz) {
	L().i("recreateTable", clazz.getSimpleName());

	try {
	    // The true flag makes ORMLite ignore drop errors, so a missing table does not stop the
	    // create that follows. All existing rows are lost.
	    TableUtils.dropTable(this.connectionSource, clazz, true);
	    TableUtils.createTable(this.connectionSource, clazz);
	} catch (java.sql.SQLException e) {
	    trackSQLException("recreateTable", e);
	}
    }

    @NonNull
    public Context getContext() {
	return mContext;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	L().i("onCreate");

	// Each class is created on its own and createTable logs its own failure, so one failing class
	// does not stop the others.
	final Collection<Class<?>> classes = getDatabaseClasses();
	for (Class<?> clazz : classes) {
	    createTable(clazz);
	}
    }

    protected void createTable(@NonNull Class<?> clazz) {
	L().i("createTable", clazz.getSimpleName());

	try {
	    TableUtils.createTable(this.connectionSource, clazz);
	} catch (java.sql.SQLException e) {
	    trackSQLException("createTable", e);
	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	// Only logs: a subclass that raises the version must override this to migrate, otherwise the
	// existing schema stays as it is.
	L().i("onUpgrade", oldVersion, "to", newVersion);

	// Do nothing
    }

    /**
     * query method
     */
    @NonNull
    public <T extends StdDao> List<T> query(Class<T> clazz, @Nullable SortDefn sortDefn, ColVal... colVals) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    final QueryBuilder<T, Integer> queryBuilder = ourDao.queryBuilder();

	    // Null means no ORDER BY, which leaves the row order to SQLite.
	    if (sortDefn != null) {
		queryBuilder.orderBy(sortDefn.column, sortDefn.ascending);
	    }

	    // where() is skipped when no filters are given or all are null, so the query has no WHERE
	    // clause and returns every row.
	    if (hasColVals(colVals)) {
		final Where<T, Integer> where = queryBuilder.where();
		populateWhere(where, colVals);
	    }

	    final List<T> results = queryBuilder.query();

	    if (loggingEnabled.get()) {
		L().v("query", clazz.getSimpleName(), ColVal.str(colVals), "returned", results.size(), "results");
	    }

	    return results;
	} catch (SQLException e) {
	    trackSQLException("query", e);
	    // Returns a fresh list so callers never receive null, even when the query fails.
	    return new ArrayList<>();
	}
    }

    /**
     * True if at least one entry is non-null; an empty array returns false.
     */
    private static boolean hasColVals(ColVal[] colVals) {
        for (ColVal colVal : colVals) {
            if (colVal != null) {
                return true;
            }
        }
        return false;
    }

    private static <T extends StdDao> void populateWhere(Where<T, Integer> where, ColVal[] colVals) throws SQLException {
        // Tracks whether a clause has been added yet, so that and() only goes between two clauses.
        // Example: [a eq 1, null, b ge 2] emits eq(a,1), and(), ge(b,2), giving a = 1 AND b >= 2,
        // and the null is skipped.
        boolean firstAdded = true;

        for (ColVal colVal : colVals) {

            if (colVal == null) {
                continue;
            }

            if (!firstAdded) {
                where.and();
            }

            switch (colVal.type) {

                case ge:
                    where.ge(colVal.column, colVal.value);
                    break;

                case le:
                    where.le(colVal.column, colVal.value);
                    break;

                case eq:
                    where.eq(colVal.column, colVal.value);
                    break;

                case like:
                    where.like(colVal.column, colVal.value);
                    break;
            }

            // The flag is cleared only after a clause has been emitted, so leading nulls never
            // cause an and() before the first clause.
            firstAdded = false;
        }
    }

    /**
     * queryCount
     */
    public <T extends StdDao> long queryCount(Class<T> clazz, ColVal... colVals) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    final QueryBuilder<T, Integer> queryBuilder = ourDao.queryBuilder();

	    if (hasColVals(colVals)) {
		final Where<T, Integer> where = queryBuilder.where();
		populateWhere(where, colVals);
	    }

	    // countOf on the builder runs a COUNT query with the same WHERE clause instead of loading
	    // the rows.
	    final long count = queryBuilder.countOf();

	    if (loggingEnabled.get()) {
		L().v("query", clazz.getSimpleName(), ColVal.str(colVals), "returned", count, "results");
	    }

	    return count;
	} catch (SQLException e) {
	    trackSQLException("query", e);
	    // On failure this returns zero, which the caller cannot tell apart from an empty match.
	    return 0;
	}
    }

    /**
     * query method
     */
    @NonNull
    public <T extends StdDao> List<T> queryBetween(Class<T> clazz, SortDefn sortDefn, String betweenColumnName, Object betweenLow, Object betweenHigh,
	    ColVal... colVals) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    final QueryBuilder<T, Integer> queryBuilder = ourDao.queryBuilder();

	    if (sortDefn != null) {
		queryBuilder.orderBy(sortDefn.column, sortDefn.ascending);
	    }

	    // The BETWEEN clause is always present and includes both bounds, so this method always
	    // filters on betweenColumnName.
	    final Where<T, Integer> where = queryBuilder.where();
	    where.between(betweenColumnName, betweenLow, betweenHigh);

	    // and() joins the BETWEEN clause to the first filter, and populateWhere then joins the
	    // remaining filters to each other.
	    if (colVals.length > 0) {
		where.and();
		populateWhere(where, colVals);
	    }

	    final List<T> results = queryBuilder.query();

	    if (loggingEnabled.get()) {
		L().v("query", clazz.getSimpleName(), betweenColumnName, "returned", results.size(), "results");
	    }

	    return results;
	} catch (SQLException e) {
	    trackSQLException("query", e);
	    return new ArrayList<>();
	}
    }

    /**
     * queryAll method
     */
    @NonNull
    public <T extends StdDao> List<T> queryAll(Class<T> clazz) {
	try {
	    return getDao(clazz).queryForAll();
	} catch (SQLException e) {
	    trackSQLException("queryAll", e);
	    return new ArrayList<>();
	}
    }

    /**
     * queryAll method
     */
    @NonNull
    public <T extends StdDao> List<T> queryAll(Class<T> clazz, SortDefn sortDefn) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    final QueryBuilder<T, Integer> queryBuilder = ourDao.queryBuilder();
	    // sortDefn is dereferenced here, so this overload needs a non-null sort.
	    queryBuilder.orderBy(sortDefn.column, sortDefn.ascending);
	    return queryBuilder.query();
	} catch (SQLException e) {
	    trackSQLException("queryAll", e);
	    return new ArrayList<>();
	}
    }

    /**
     * queryCount method
     */
    public long queryCount(Class<? extends StdDao> clazz) {
	try {
	    final Dao<?, ?> ourDao = getDao(clazz);
	    // Counts all rows of the table, with no filter.
	    return ourDao.countOf();
	} catch (SQLException e) {
	    trackSQLException("queryCount", e);
	    return 0;
	}
    }

    @Nullable
    public <T extends StdDao> T queryForFirst(@NonNull Class<T> clazz, @Nullable SortDefn sortDefn, @NonNull ColVal... colVals) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    final QueryBuilder<T, Integer> queryBuilder = ourDao.queryBuilder();

	    if (sortDefn != null) {
		queryBuilder.orderBy(sortDefn.column, sortDefn.ascending);
	    }

	    if (hasColVals(colVals)) {
		final Where<T, Integer> where = queryBuilder.where();
		populateWhere(where, colVals);
	    }

	    // Returns the first row in sort order, or null when nothing matches.
	    return queryBuilder.queryForFirst();
	} catch (SQLException e) {
	    trackSQLException("queryForFirst", e);
	    return null;
	}
    }

    @Nullable
    public <T extends StdDao> T queryForId(Class<T> clazz, int id) {
	try {
	    final Dao<T, Integer> ourDao = getDao(clazz);
	    // Looks up the row by the generated id column from StdDao; returns null when no row has
	    // this id.
	    return ourDao.queryForId(id);
	} catch (java.sql.SQLException e) {
	    trackSQLException("queryForId", e);
	    return null;
	}
    }

    @Nullable
    public <T extends StdDao> T queryForLast(Class<T> clazz, SortDefn sortDefn, ColVal... colVals) {
	// Reverses the sort direction and takes the first row, which returns the last row under the
	// requested order. Example: startTime ascending becomes descending, so the row with the
	// largest startTime comes back. sortDefn must not be null.
	return queryForFirst(clazz, new SortDefn(sortDefn.column, !sortDefn.ascending), colVals);
    }

    @Nullable
    public <T extends StdDao> T queryUnique(Class<T> clazz, @Nullable SortDefn sortDefn, ColVal... colVals) {
	// Loads every match instead of limiting the query to one row, so that duplicates can be
	// detected.
	final List<T> results = query(clazz, sortDefn, colVals);

	if (results.isEmpty()) {
	    return null;
	}

	if (results.size() > 1) {
	    // Duplicates are logged as an error but not treated as a failure; the first row in sort
	    // order is returned.
	    L().es("queryUnique multiple found", clazz.getSimpleName(), "using first");
	}

	return results.get(0);
    }

    /**
     * @deprecated Use query()
     */
    @Deprecated
    public <T extends StdDao> List<T> select(Class<T> clazz, SortDefn sortDefn, ColVal... colVals) {
	return query(clazz, sortDefn, colVals);
    }

    @NonNull
    protected abstract Collection<Class<?>> getDatabaseClasses();

    @NonNull
    protected abstract Logger L();

    /**
     * Subclasses may override this. Every convenience method sends its SQLException here before
     * returning its fallback value.
     */
    protected void trackSQLException(@NonNull String method, @NonNull SQLException e) {
        L().e("trackSQLException", method, e);
    	e.printStackTrace();
    }

    public void enableLogging(boolean enable) {
	L().i("enableLogging", enable);
	loggingEnabled.set(enable);
    }

    public boolean isLoggingEnabled() {
	return loggingEnabled.get();
    }

    /**
     * Add "deleted" column to database.
     */
    protected void updateStdPeriodDaoDeleted(@NonNull SQLiteDatabase database) {
        // SQLite Data Types: NULL INTEGER REAL TEXT BLOB
        database.execSQL("ALTER TABLE StdPeriodDao ADD COLUMN `deleted` INTEGER DEFAULT 0;");

        // Update the deleted value based on the contents of workout.hidden

        final List<StdPeriodDao> workouts = StdPeriodDao.queryWorkouts();
        // The ALTER above has already run by this point, so the new column exists before any
        // workout is read or written through StdPeriodDao.
        L().i("updateStdPeriodDaoDeleted", workouts.size(), "workouts found");

        // These counts are used only in the summary log line at the end.
        int deletedCount = 0;
        int undeletedCount = 0;

        for (StdPeriodDao workout : workouts) {
            // Whether the custom "hidden" entry is present decides the branch; its value is never
            // inspected.
            final String hiddenStr = workout.getCustom("hidden");

            if (hiddenStr != null) {
                L().i("updateStdPeriodDaoDeleted delete", workout);
                workout.delete(true);
                deletedCount++;
            } else {
                L().i("updateStdPeriodDaoDeleted undelete", workout);
                workout.undelete(true);
                undeletedCount++;
            }
        }

        L().i("updateStdPeriodDaoDeleted deleted=" + deletedCount, "undeleted=" + undeletedCount);
    }

    /**
     * Utility method to execute SQLiteDatabase.execSQL and catch and log
     * exceptions.
     */
    protected void execSqlSafe(@NonNull SQLiteDatabase database, @NonNull String sql) {
        // Any exception, not only SQL errors, is caught and logged together with the statement
        // text, so the caller goes on with its next step.
        try {
            database.execSQL(sql);

        } catch (Exception e) {
            L().e("execSqlSafe Exception", e, sql);
            e.printStackTrace();
        }
    }
}
