/*
 * Room access to the server_stat table of StatRecord rows; ConnectionReportTask reads a host's row
 * with get and writes it back with insert.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ServerStatDao {

    @Query("SELECT * FROM server_stat")
    List<StatRecord> getAll();

    @Query("SELECT * FROM server_stat WHERE host = :host")
    StatRecord get(String host);

    /**
     * REPLACE makes insert also overwrite a row whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StatRecord record);

    @Update
    void update(StatRecord... records);

    @Delete
    void delete(StatRecord... records);
}
