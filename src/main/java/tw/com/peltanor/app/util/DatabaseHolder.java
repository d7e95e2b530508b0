/*
 * Keeps one process-wide SQLite database; openDatabase opens or creates the file only while none
 * is held, ignoring the path otherwise.
 */
package tw.com.peltanor.app.util;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {

    private static SQLiteDatabase database;

    public static void openDatabase(String databaseFilePath){

        if(database == null){

            database = SQLiteDatabase.openOrCreateDatabase(databaseFilePath, null);
        }
    }

    public static void closeDatabase(){

        if(database != null){
            database.close();
        }

    }
}
