package elnevo.zennebex.de.apppublishing.utils.contracts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard;

/**
 * Answers the {@link ConfigContract} and {@link ImageContract} URIs from the app's Room database
 * (the tables ContentService fills from the config). Columns keep the names the callers ask for,
 * whatever their case, e.g. "VALUE" for the url table's column value.
 */
public class ConfigProvider extends ContentProvider {

    /** A table and its columns: the name a caller uses (any case) and the column in the table. */
    private static final class Table {
        final String name;
        final String[] shown;
        final String[] columns;

        Table(String name, String... shownAndColumns) {
            this.name = name;
            shown = new String[shownAndColumns.length / 2];
            columns = new String[shown.length];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = shownAndColumns[2 * i];
                columns[i] = shownAndColumns[2 * i + 1];
            }
        }

        /** The select list for a projection; null gives every column. */
        String[] select(String[] projection) {
            String[] wanted = projection != null ? projection : shown;
            String[] select = new String[wanted.length];
            for (int i = 0; i < wanted.length; i++) {
                select[i] = wanted[i];
                for (int j = 0; j < shown.length; j++) {
                    if (shown[j].equalsIgnoreCase(wanted[i])) {
                        select[i] = "`" + columns[j] + "` AS `" + wanted[i] + "`";
                    }
                }
            }
            return select;
        }
    }

    private static final Map<String, Table> TABLES = new HashMap<>();

    static {
        TABLES.put("config", new Table("general_config", "_id", "_id", "checksum", "checksum", "json", "json"));
        TABLES.put(ConfigContract.UrlEntry.PATH, new Table("urls", "_id", "_id", "KEY", "key", "VALUE", "value"));
        TABLES.put(ConfigContract.MediaEntry.PATH, new Table("media", "_id", "_id", "name", "name", "type", "type", "url", "url", "path", "path"));
        TABLES.put(ConfigContract.RessortEntry.PATH, new Table("push_ressort", "_id", "_id", "KEY", "key", "VALUE", "value"));
        TABLES.put(ConfigContract.AccessGroupsEntry.PATH, new Table("access_groups", "_id", "_id", "id", "id"));
        TABLES.put(ImageContract.ImageEntry.PATH, new Table("images", "_id", "_id",
                ImageContract.ImageEntry.IMAGE_URL, "image_url", ImageContract.ImageEntry.IMAGE_LOCAL_PATH, "image_local_path"));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Table table(Uri uri) {
        Table table = TABLES.get(uri.getLastPathSegment());
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private DatabaseStandard database() {
        return DatabaseStandard.Companion.getInstance(getContext());
    }

    /** Writes go round Room, so its LiveData observers are told here. */
    private void changed(Uri uri) {
        database().getInvalidationTracker().refreshVersionsAsync();
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Table table = table(uri);
        Cursor cursor = database().getOpenHelper().getReadableDatabase().query(
                SupportSQLiteQueryBuilder.builder(table.name)
                        .columns(table.select(projection))
                        .selection(selection, selectionArgs)
                        .orderBy(sortOrder)
                        .create());
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SupportSQLiteDatabase db = database().getOpenHelper().getWritableDatabase();
        long id = db.insert(table(uri).name, SQLiteDatabase.CONFLICT_REPLACE, values != null ? values : new ContentValues());
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = database().getOpenHelper().getWritableDatabase().delete(table(uri).name, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        int count = database().getOpenHelper().getWritableDatabase()
                .update(table(uri).name, SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
        changed(uri);
        return count;
    }
}
