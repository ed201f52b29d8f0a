/*
 * Opens the database through an anonymous SQLiteOpenHelper on the application context and wraps it
 * in an ORMLite connection source. It then creates the FavouriteSong table if needed and builds a
 * DAO typed with Void ids. Lookups and deletes match on the SLink column, with the value bound as
 * a SelectArg. Read and create errors are printed and turned into false or null, while delete
 * passes its SQLException to the caller.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The favourite stories, on ORMLite over the app's SQLite database. FavouriteSong has no id
 * field, so a favourite is found and removed by its SLink.
 */
public class FavouriteDao {

    static final String DATABASE_NAME = "famouschildrenaudiostories.db";

    Dao<FavouriteSong, Void> dao;

    public FavouriteDao(Context context, Class<FavouriteSong> type) {
        // onCreate and onUpgrade do nothing because the table comes from TableUtils below, not
        // from the helper.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        AndroidConnectionSource source = new AndroidConnectionSource(helper);
        try {
            // Only creates the table when it is missing, so every new FavouriteDao reuses the
            // stored favourites.
            TableUtils.createTableIfNotExists(source, type);
            dao = DaoManager.createDao(source, type);
        } catch (SQLException e) {
            // A setup failure is rethrown unchecked, so a FavouriteDao never exists with a null
            // dao.
            throw new IllegalStateException(e);
        }
    }

    public boolean isFavourite(String slink) {
        try {
            // The SelectArg binds the link as a query parameter, so quotes in it cannot alter the
            // SQL. An SQL error returns false, the same result as not being a favourite.
            return !dao.queryBuilder().where().eq(FavouriteSong.COLUMN_SLINK, new SelectArg(slink)).query().isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void create(FavouriteSong song) {
        try {
            // Inserts without an isFavourite check; errors are printed and dropped.
            dao.create(song);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(FavouriteSong song) throws SQLException {
        DeleteBuilder<FavouriteSong, Void> builder = dao.deleteBuilder();
        // Deletes every row with that SLink, so duplicate rows of one story all go together.
        builder.where().eq(FavouriteSong.COLUMN_SLINK, new SelectArg(song.getSlink()));
        builder.delete();
    }

    /**
     * Every favourite, or null when the table can't be read.
     */
    public ArrayList<FavouriteSong> getFavourites() {
        try {
            // Copies the List from queryForAll into the ArrayList type that callers expect.
            return new ArrayList<FavouriteSong>(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
