/*
 * ORM entity for the SpinDownResult table, with five columns filled by the value constructor;
 * commit inserts the object through the application's database.
 */
package com.ralrevio.bolt.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.bolt.BApplication;
import com.ralrevio.support.database.StdDao;

@DatabaseTable(tableName = "SpinDownResult")
public class BSpinDownResult extends StdDao {

    @DatabaseField(columnName = "sensorId")
    int sensorId;

    @DatabaseField(columnName = "timeMs")
    long timeMs;

    @DatabaseField(columnName = "offset")
    int offset;

    @DatabaseField(columnName = "temp")
    float temp;

    @DatabaseField(columnName = "time")
    float time;

    /**
     * The ORM needs a no-argument constructor so it can build rows it reads back.
     */
    public BSpinDownResult() {
        // Required by ORM
    }

    public BSpinDownResult(int sensorId, long timeMs, int offset, float temp, float time) {
        this.sensorId = sensorId;
        this.timeMs = timeMs;
        this.offset = offset;
        this.temp = temp;
        this.time = time;
    }

    /**
     * Each call passes this object to create() on BApplication.db().
     */
    public final void commit() {
        BApplication.db().create(this);
    }

    @Override
    public String toString() {
        // Returns a fixed label that shows none of the field values.
        return "BSpinDownSample";
    }

}
