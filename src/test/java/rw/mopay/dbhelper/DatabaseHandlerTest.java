/*
 * Opens the app's database through DatabaseHandler and checks that the tables it creates are
 * exactly these nine, with none missing and none extra.
 */
package rw.mopay.dbhelper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rw.mopay.schoolmopaypos.AppTest;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest extends AppTest {

    @Test
    public void onCreateMakesTheNineTables() {
        SQLiteDatabase db = new DatabaseHandler(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Set<String> tables = new TreeSet<>();
        // Tables whose names start with sqlite_ and Android's android_metadata table are filtered
        // out, so only the handler's own tables are counted.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        // Both sides are TreeSets, so the order of rows from sqlite_master does not matter and the
        // sets must match name for name.
        assertEquals(new TreeSet<>(Arrays.asList("Permission", "class_attendance", "courses", "dept", "discipline",
                "event_attendance", "level", "student", "users")), tables);
    }
}
