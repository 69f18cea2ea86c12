/*
 * Serves a prebuilt SQLite file shipped in the app's assets, copying it into the app's databases
 * directory when no read-write copy can be opened there. One shared instance comes from
 * getInstance. Callers run ensureDatabase and then openDatabase before insertRow, deleteRows,
 * queryRows or close, since those all use the connection openDatabase stores. The empty onCreate
 * and the logging-only onUpgrade leave the schema to the copied file.
 */
package com.pribevan.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BusinessDatabase extends SQLiteOpenHelper {

	/**
	 * Static, and filled in only by the constructor from the package name, so it stays empty until
	 * getInstance has built the instance.
	 */
	private static String DATABASE_PATH = "";
	private static final int DATABASE_VERSION = 8;
	private static final String DATABASE_NAME = "business_database.sqlite";
	private SQLiteDatabase database;
	private final Context context;
	/**
	 * Created once; later getInstance calls ignore their context and return this object.
	 */
	private static BusinessDatabase instance;

	private BusinessDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		DATABASE_PATH = "/data/data/"
				+ context.getApplicationContext().getPackageName()
				+ "/databases/";
	}

	/**
	 * Treats any failure to open the file read-write as absence, and closes a successful handle at
	 * once so only the yes-or-no result is kept.
	 */
	private boolean databaseExists() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DATABASE_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);

		} catch (SQLiteException e) {
			// database doesn't exist
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	@Override
	public synchronized void close() {
		// Closes only the connection set by openDatabase, so openDatabase must have run first or
		// the null field throws.
		database.close();
	}

	private void copyDatabaseFromAssets() throws IOException {
		InputStream myInput = context.getAssets().open(DATABASE_NAME);

		String outputPath = DATABASE_PATH + DATABASE_NAME;
		OutputStream myOutput = new FileOutputStream(outputPath);

		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop after the last full or partial
		// 1024-byte chunk is written.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public int deleteRows(String table, String whereClause, String[] whereArgs) {

		return database.delete(table, whereClause, whereArgs);
	}

	public static synchronized BusinessDatabase getInstance(Context context) {
		if (instance == null)
			instance = new BusinessDatabase(context);

		return instance;
	}

	public long insertRow(String table, String nullColumnHack,
                          ContentValues initialValues) {
		return database.insert(table, nullColumnHack, initialValues);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.disableWriteAheadLogging();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("oldVersion : newVersion", oldVersion + " : " + newVersion);

	}

	public void ensureDatabase() throws IOException {
		boolean dbExists = databaseExists();

		if (!dbExists) {
			// Makes the helper create the databases directory and file so the copy has a target to
			// overwrite; its connection is closed before the file is.
			this.getReadableDatabase().close();

			try {
				copyDatabaseFromAssets();
			} catch (IOException e) {
				// A failed copy reaches callers as an Error, not as the declared IOException.
				throw new Error("Error copying database");
			}
		}
	}

	public void openDatabase() {
		String myPath = DATABASE_PATH + DATABASE_NAME;
		database = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Runs the SQL with selection as bound arguments and returns each row as a list of column
	 * values read as strings, in column order; no rows give an empty list.
	 */
	public ArrayList<ArrayList<String>> queryRows(String rawSqlQuery,
                                                  String[] selection) {
		Cursor cursor = database.rawQuery(rawSqlQuery, selection);

		ArrayList<ArrayList<String>> allRows = new ArrayList<ArrayList<String>>();
		ArrayList<String> rowData = new ArrayList<String>();

		allRows.clear();
		rowData.clear();

		try {
			if (cursor.moveToFirst()) {
				do {
					ArrayList<String> row = new ArrayList<String>();

					int count = cursor.getColumnCount();
					for (int i = 0; i < count; i++) {
						String column = cursor.getString(i);
						row.add(column);
					}
					allRows.add(row);

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return allRows;
	}
}
