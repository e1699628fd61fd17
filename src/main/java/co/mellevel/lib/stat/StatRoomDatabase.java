/*
 * Lazily opens the Room database file server_stat.db of StatRecord rows and hands out its
 * ServerStatDao. getInstance is synchronized, so concurrent first calls build a single instance.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {StatRecord.class}, version = 1, exportSchema = false)
public abstract class StatRoomDatabase extends RoomDatabase {
    private static volatile StatRoomDatabase instance;

    public abstract ServerStatDao serverStatDao();

    /**
     * Null when the database can't be opened.
     */
    public static synchronized StatRoomDatabase getInstance(Context context) {
        if (instance == null) {
            // Any Throwable from building is swallowed and null returned; instance stays null, so
            // the next call tries to open the database again.
            try {
                instance = Room.databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "server_stat.db").build();
            } catch (Throwable t) {
                return null;
            }
        }
        return instance;
    }
}
