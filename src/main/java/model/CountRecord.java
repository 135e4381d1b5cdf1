package model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One history record: a round from its start to its end and the lifetime milestone count reached.
 */
@Entity(tableName = "history")
public class CountRecord {
    /**
     * Room fills id on insert when it is 0, so a new record keeps 0 until it is stored.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private Date startDate;
    private Date endDate;
    private long count;

    public CountRecord(Date startDate, Date endDate, long count) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * The lifetime milestone count when the round ended, not the taps made in the round.
     */
    public long getCount() {
        return count;
    }

    /** The date of the count: the end of the round. */
    public Date getDate() {
        return endDate;
    }
}
