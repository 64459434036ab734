/*
 * Opens the local SQLite database and defines its nine tables. onCreate runs one CREATE TABLE IF
 * NOT EXISTS statement per table. onUpgrade drops every table named in TABLE_NAME and then calls
 * onCreate again. A schema change therefore reaches existing installs only if DATABASE_VERSION is
 * raised and the changed table is listed for dropping.
 */
package rw.mopay.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file, and a higher
     * value makes the next open call onUpgrade.
     */
    public static final int DATABASE_VERSION = 10;
    public static final String DATABASE_NAME = "Hschool";
    /**
     * While this array is empty, the loop in onUpgrade runs zero times and an upgrade only reruns
     * onCreate, whose IF NOT EXISTS clauses leave existing tables and their rows untouched.
     */
    protected String[] TABLE_NAME = new String[]{
    };

    public DatabaseHandler(Context context) {
        // A null cursor factory makes SQLite use its default cursor class.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String DEPT = "CREATE TABLE IF NOT EXISTS dept ( id TEXT PRIMARY KEY, qual_code TEXT NULL,qual_title TEXT NULL )";
        String LEVEL = "CREATE TABLE IF NOT EXISTS level ( id TEXT PRIMARY KEY, dept_id TEXT,level_name TEXT )";
        String STUDENT = "CREATE TABLE IF NOT EXISTS student( id TEXT PRIMARY KEY, level_id TEXT, reg_no TEXT unique, fname TEXT, lname TEXT, cardId TEXT, mode TEXT, gender TEXT, photo TEXT )";
        String DISCIPLINE = "CREATE TABLE IF NOT EXISTS discipline( id INTEGER PRIMARY KEY AUTOINCREMENT, marks INTEGER, fault TEXT, std_id TEXT, comment TEXT, done_by TEXT, sms INTEGER DEFAULT 0, tapTime INTEGER )";
        // SQLite accepts long as a type name and gives those columns NUMERIC affinity, because the
        // name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
        String PERMISSION = "CREATE TABLE IF NOT EXISTS Permission(id INTEGER PRIMARY KEY AUTOINCREMENT, std_id TEXT, destination TEXT, observation TEXT, leaveTime long, returnTime long, reason TEXT, sendSms INTEGER, done_by TEXT NULL, tapTime long NULL)";
        // VARCHAR contains CHAR, so these columns get TEXT affinity, the same as TEXT.
        String USERS = "CREATE TABLE IF NOT EXISTS users( id VARCHAR PRIMARY KEY, name VARCHAR, email VARCHAR, password TEXT, privilege INTEGER, school_id TEXT )";
        String EVENT_ATTENDANCE = "CREATE TABLE IF NOT EXISTS event_attendance(id INTEGER PRIMARY KEY AUTOINCREMENT,std_id TEXT,event_type TEXT,event_desc TEXT,tapTime long)";
        String Courses = "CREATE TABLE IF NOT EXISTS courses(id TEXT PRIMARY KEY,level_id TEXT,module_code TEXT,module_name TEXT,max_point int,staffs_info_id TEXT NULL,status INTEGER)";

        String CLASS_ATTENDANCE = "CREATE TABLE IF NOT EXISTS class_attendance(id INTEGER PRIMARY KEY AUTOINCREMENT,tapTime long,level_id TEXT,course_id TEXT,absent TEXT NULL)";

        // None of the statements declares a foreign key, so the order of these calls has no effect
        // on table creation.
        db.execSQL(CLASS_ATTENDANCE);
        db.execSQL(Courses);
        db.execSQL(EVENT_ATTENDANCE);
        db.execSQL(DEPT);
        db.execSQL(LEVEL);
        db.execSQL(STUDENT);
        db.execSQL(DISCIPLINE);
        db.execSQL(PERMISSION);
        db.execSQL(USERS);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < TABLE_NAME.length; i++) {
            // IF EXISTS lets a listed table that is missing from the file be skipped without an
            // error.
            String sql = "DROP TABLE IF EXISTS " + TABLE_NAME[i];
            db.execSQL(sql);
        }
        onCreate(db);
    }

}
