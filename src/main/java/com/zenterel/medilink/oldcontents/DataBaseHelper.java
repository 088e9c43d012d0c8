package com.zenterel.medilink.oldcontents;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Databases are opened by the file path set with setDbName. The helper itself is built with a null
 * name, so SQLiteOpenHelper's own database is in-memory, and onCreate and onUpgrade do nothing.
 */
public class DataBaseHelper extends SQLiteOpenHelper{

    private static String DB_PATH = "//data/data/com.medic.media.medilink/databases/";

    private String DB_NAME = null;

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    public DataBaseHelper(Context context) {
        super(context, null, null, 1);
        this.myContext = context;
    }

    /**
     * Call this before createDataBase or openDataBase. The name is passed to openDatabase as a
     * file path.
     */
    public void setDbName(String name){
        DB_NAME = name;
    }

    /**
     * Returns whether the database can be opened.
     * */
    public boolean createDataBase() throws IOException{
        // Nothing is created here. It only reports whether DB_NAME opens read-write.
        boolean dbExist = checkDataBase();

        if(!dbExist){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Check if the database already exists.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){

        SQLiteDatabase checkDB = null;

        try{
            // A missing or unopenable file throws SQLiteException, which is treated as "does not
            // exist".
            checkDB = SQLiteDatabase.openDatabase(DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        }catch(SQLiteException e){
            //database does't exist yet.
        }

        if(checkDB != null){
            // The test connection is closed at once, since only whether it opened matters.
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Copies the database from the assets folder to the application's database path.
     * */
    private void copyDataBase() throws IOException{

        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        Log.d("sqlite", DB_NAME);

        File dbfile = myContext.getDatabasePath(DB_NAME);
    	String outFileName = dbfile.getAbsolutePath();

        //初回起動時に書き込み先フォルダが無いので作成
        if(!dbfile.exists()){
            // On first run the databases folder does not exist, so it is made before writing.
            // mkdir creates only one level.
            File db_dir = new File(dbfile.getParent());
            db_dir.mkdir();
        }

        //Open the output file as the output stream
    	OutputStream myOutput;
		try {
			myOutput = new FileOutputStream(outFileName);

			Log.d("sqlite", outFileName);

			//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	while ((length = myInput.read(buffer))>0){
                Log.d("sqlite", "read");
	    		myOutput.write(buffer, 0, length);
                Log.d("sqlite", "write " + length);
	    	}

	    	//Close the streams
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();

            // Stores a fixed value under DB_NAME in "pref". This runs only if every write
            // succeeded.
            myContext.getSharedPreferences("pref", 0).edit().putString(DB_NAME, "20150225").commit();
        } catch (Exception e) {
			System.out.println("ファイルを開けません");
			e.printStackTrace();
		}

    }

    /**
     * Throws if the file cannot be opened. The handle is kept so that close() can release it.
     */
    public SQLiteDatabase openDataBase() throws SQLException {

        //Open the database
        myDataBase = SQLiteDatabase.openDatabase(DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

        return myDataBase;
    }

    @Override
    public synchronized void close() {
        // The handle from openDataBase is closed before the helper's own.
        if(myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
