/*
 * Room data access for the history table: single and bulk inserts, a row count, deletion of every
 * row, all rows in ascending id order, and the row with the highest id as the latest.
 */
package com.ralvevia.prayercounter.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import model.CountRecord;

@Dao
public interface CountDao {
    @Insert
    void insert(CountRecord record);

    @Insert
    void insertAll(List<CountRecord> records);

    @Query("SELECT COUNT(*) FROM history")
    long count();

    @Query("SELECT * FROM history ORDER BY id DESC LIMIT 1")
    CountRecord latest();

    @Query("SELECT * FROM history ORDER BY id")
    List<CountRecord> getAll();

    @Query("DELETE FROM history")
    void deleteAll();
}
