/*
 * Wraps an SQLite database holding one table, packs, with an integer primary key id, a text
 * groupid and an integer isbuy flag. The constructor asks for the writable database at once. On
 * first use this makes SQLiteOpenHelper run onCreate, which builds the table. isPackBought then
 * queries that handle by group id and reports whether the flag equals 1.
 */
package com.belberex.funtastic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbManager extends SQLiteOpenHelper implements BaseColumns{
	public static final int DATABASE_VERSION = 1;
	private SQLiteDatabase db;
	public static final String DATABASE_NAME="packsv1.0.0.db";
	
	public DbManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) 
	{
		super(context, name, factory, version);
		db=super.getWritableDatabase();
	}

	//Funcao que e chamada automaticamente na criacao da base de dados
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sbCreatePackBought = new StringBuilder(200);
		sbCreatePackBought.append("CREATE TABLE packs").append(" (").append("id").append(" INTEGER PRIMARY KEY, ").append("groupid").append(" TEXT, ").append("isbuy").append(" INT);");  	
        db.execSQL(sbCreatePackBought.toString());
        this.db=db;
	}
	//Funcao que e chamada automaticamente em upgrades de versoes de base de dados
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	public boolean isPackBought(String groupId){
		boolean isBought=false;
		StringBuilder sb = new StringBuilder(100);
		sb.append("SELECT isbuy").append(" FROM packs").append(" WHERE groupid=?");
		
		Cursor cursor=db.rawQuery(sb.toString(), new String[]{String.valueOf(groupId)});
		// With no matching row the pack counts as not bought. With several rows only the first is
		// read, and any isbuy other than 1 also reads as not bought.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			int val=cursor.getInt(0);
			cursor.close();
			if(val==1)
				isBought=true;
			else
				isBought=false;
		}else{
			cursor.close();
			isBought=false;
		}
		return isBought;
	}
}
