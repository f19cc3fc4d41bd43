/*
 * Keeps each saved link as a row of link, title and time text in the links table of links.db, with
 * no key and no uniqueness on link. updateTitle and deleteLink match the link text exactly, so
 * they affect every row holding that link. getAllLinks returns the rows last-inserted first,
 * ordered by rowid.
 */
package mibevan.linksaver.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the saved links in SQLite. The time is kept as text "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class LinkDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "links";

    public LinkDatabase(Context context) {
        super(context, "links.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no primary key or UNIQUE constraint, so inserting the same link twice stores
        // two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (link TEXT, title TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // the title is never null: LinkAdapter's filter reads it
    public void insertLink(String link) {
        insertLinkWithTitle(link, "");
    }

    public void insertLinkWithTitle(String link, String title) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("title", title);
        // Uses the device's default time zone and a 24-hour clock: 20:52 is stored as 20, not as 8
        // PM.
        values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        getWritableDatabase().insert(TABLE, null, values);
    }

    public boolean containsLink(String link) {
        // The bound argument is compared with = under SQLite's default binary collation, so the
        // match is exact and case-sensitive. The result is true when at least one row matches.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "link = ?", new String[]{link}) > 0;
    }

    public void updateTitle(String title, String link) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        getWritableDatabase().update(TABLE, values, "link = ?", new String[]{link});
    }

    public void deleteLink(String link) {
        getWritableDatabase().delete(TABLE, "link = ?", new String[]{link});
    }

    // newest first
    public List<LinkItem> getAllLinks() {
        List<LinkItem> links = new ArrayList<LinkItem>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"link", "time", "title"},
                null, null, null, null, "rowid DESC");
        while (cursor.moveToNext()) {
            // Column indexes follow the projection order link, time, title, which is also the
            // constructor's parameter order.
            links.add(new LinkItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return links;
    }
}
