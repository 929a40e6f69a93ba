/*
 * Creates and upgrades the local SQLite store, version 1 of MelriDor_Fit_Database.db, which has
 * seventeen tables. Each table keeps a record as TEXT in its obj_ column, and fifteen tables also
 * carry an fKey_ column referencing tb_MemberProfile. An upgrade drops every table, blanks the
 * lastUpdateTime entry in the Cloud_API preferences and runs onCreate again. All stored rows are
 * lost, and the schema is rebuilt just as on first creation.
 */
package com.melridor.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FitDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept so onUpgrade can reach the Cloud_API preferences.
	 */
	private Context mContext;

	public FitDatabaseHelper(Context context){
		// SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version
		// is lower than the 1 passed here. Each call runs inside a transaction the helper opens,
		// so a failing statement rolls back the whole call.
		super(context, "MelriDor_Fit_Database.db", null, 1);
		this.mContext = context;
	}

	/**
	 * Issues one CREATE TABLE per table. Every primary key is an AUTOINCREMENT integer, so row ids
	 * are not reused after deletes. This helper never turns on SQLite foreign key enforcement,
	 * which is off by default, so the REFERENCES clauses are declared but not checked. In
	 * tb_Activity, int_ActivityDate is declared TEXT while int_ActivityDate_for_fetchAll is
	 * INTEGER, so the two columns get different type affinities.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		//Create Table

		//tb_AccountHistory
		sqLiteDatabase.execSQL("CREATE TABLE tb_AccountHistory(pKey_AccountHistory INTEGER PRIMARY KEY AUTOINCREMENT, obj_AccountHistory TEXT,int_AccountHistoryGID INTEGER,int_AccountHistoryLastUpdateTime INTEGER);");

		//tb_MemberProfile
		sqLiteDatabase.execSQL("CREATE TABLE tb_MemberProfile(pKey_MemberProfile INTEGER PRIMARY KEY AUTOINCREMENT, obj_MemberProfile TEXT);");

		//tb_PersonalActivityStatistics
		sqLiteDatabase.execSQL("CREATE TABLE tb_PersonalActivityStatistics(pKey_PersonalActivityStatistics INTEGER PRIMARY KEY AUTOINCREMENT, obj_PersonalActivityStatistics TEXT,fKey_PersonalActivityStatistics INTEGER,FOREIGN KEY(fKey_PersonalActivityStatistics) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_Activity
		sqLiteDatabase.execSQL("CREATE TABLE tb_Activity(pKey_Activity INTEGER PRIMARY KEY AUTOINCREMENT, obj_Activity TEXT,fKey_Activity INTEGER,int_ActivityID INTEGER,int_ActivityDate TEXT,int_ActivityDate_for_fetchAll INTEGER,FOREIGN KEY(fKey_Activity) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_DeviceInfo
		sqLiteDatabase.execSQL("CREATE TABLE tb_DeviceInfo(pKey_DeviceInfo INTEGER PRIMARY KEY AUTOINCREMENT, obj_DeviceInfo TEXT,text_DeviceInfo TEXT,int_StepGoalIsCommit INTEGER,fKey_DeviceInfo INTEGER,FOREIGN KEY(fKey_DeviceInfo) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_WeightRecord
		sqLiteDatabase.execSQL("CREATE TABLE tb_WeightRecord(pKey_WeightRecord INTEGER PRIMARY KEY AUTOINCREMENT, obj_WeightRecord TEXT,int_WeightRecord INTEGER,fKey_WeightRecord INTEGER,FOREIGN KEY(fKey_WeightRecord) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_WeightGoal
		sqLiteDatabase.execSQL("CREATE TABLE tb_WeightGoal(pKey_WeightGoal INTEGER PRIMARY KEY AUTOINCREMENT, obj_WeightGoal TEXT,int_WeightGoal INTEGER,int_WeightGoalIsCommit INTEGER,fKey_WeightGoal INTEGER,FOREIGN KEY(fKey_WeightGoal) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_Mood
		sqLiteDatabase.execSQL("CREATE TABLE tb_Mood(pKey_Mood INTEGER PRIMARY KEY AUTOINCREMENT, obj_Mood TEXT,int_Mood INTEGER,int_StepGoalIsCommit INTEGER,fKey_Mood INTEGER,FOREIGN KEY(fKey_Mood) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_BPM
		sqLiteDatabase.execSQL("CREATE TABLE tb_BPM(pKey_BPM INTEGER PRIMARY KEY AUTOINCREMENT, obj_BPM TEXT,int_BPM INTEGER,fKey_BPM INTEGER,FOREIGN KEY(fKey_BPM) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_SleepRecord
		sqLiteDatabase.execSQL("CREATE TABLE tb_SleepRecord(pKey_SleepRecord INTEGER PRIMARY KEY AUTOINCREMENT, obj_SleepRecord TEXT,int_SleepRecord INTEGER,fKey_SleepRecord INTEGER,FOREIGN KEY(fKey_SleepRecord) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_StepRecord
		sqLiteDatabase.execSQL("CREATE TABLE tb_StepRecord(pKey_StepRecord INTEGER PRIMARY KEY AUTOINCREMENT, obj_StepRecord TEXT,int_StepRecord INTEGER,txt_StepRecord TEXT,fKey_StepRecord INTEGER,FOREIGN KEY(fKey_StepRecord) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_StepGoal
		sqLiteDatabase.execSQL("CREATE TABLE tb_StepGoal(pKey_StepGoal INTEGER PRIMARY KEY AUTOINCREMENT, obj_StepGoal TEXT,int_StepGoal INTEGER,int_StepGoalIsCommit INTEGER,fKey_StepGoal INTEGER,FOREIGN KEY(fKey_StepGoal) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_DailyReport
		sqLiteDatabase.execSQL("CREATE TABLE tb_DailyReport(pKey_DailyReport INTEGER PRIMARY KEY AUTOINCREMENT, obj_DailyReport TEXT,int_DailyReport INTEGER,fKey_DailyReport INTEGER,FOREIGN KEY(fKey_DailyReport) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_DrugInfo
		sqLiteDatabase.execSQL("CREATE TABLE tb_DrugInfo(pKey_DrugInfo INTEGER PRIMARY KEY AUTOINCREMENT, obj_DrugInfo TEXT,txt_DrugInfo TEXT,fKey_DrugInfo INTEGER,FOREIGN KEY(fKey_DrugInfo) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_DrugReminderInfo
		sqLiteDatabase.execSQL("CREATE TABLE tb_DrugReminderInfo(pKey_DrugReminderInfo INTEGER PRIMARY KEY AUTOINCREMENT, obj_DrugReminderInfo TEXT,txt_DrugReminderInfo TEXT,fKey_DrugReminderInfo INTEGER,FOREIGN KEY(fKey_DrugReminderInfo) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

		//tb_PulseRecord
		sqLiteDatabase.execSQL("CREATE TABLE tb_PulseRecord(pKey_PulseRecord INTEGER PRIMARY KEY AUTOINCREMENT, obj_PulseRecord TEXT,int_PulseRecord INTEGER,txt_PulseRecord TEXT,fKey_PulseRecord INTEGER,FOREIGN KEY(fKey_PulseRecord) REFERENCES tb_MemberProfile(pKey_MemberProfile));");

        // tb_SpO2Record
        sqLiteDatabase.execSQL("CREATE TABLE tb_SpO2Record(pKey_SpO2Record INTEGER PRIMARY KEY AUTOINCREMENT, obj_SpO2Record TEXT,int_SpO2Record INTEGER,txt_SpO2Record TEXT,fKey_SpO2Record INTEGER,FOREIGN KEY(fKey_SpO2Record) REFERENCES tb_MemberProfile(pKey_MemberProfile));");
	}

	/**
	 * Both version arguments are ignored, so any upgrade drops all seventeen tables and loses
	 * their rows; IF EXISTS keeps a drop from failing when a table is absent.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		//Table upgrade (drop and create)
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_AccountHistory");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_MemberProfile");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_PersonalActivityStatistics");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_Activity");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_DeviceInfo");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_WeightRecord");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_WeightGoal");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_Mood");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_BPM");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_SleepRecord");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_StepRecord");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_StepGoal");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_DailyReport");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_DrugInfo");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_DrugReminderInfo");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_PulseRecord");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tb_SpO2Record");

		//Cloud cache reset
		SharedPreferences spfs = mContext.getSharedPreferences("Cloud_API", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spfs.edit();
		// commit() writes the blanked lastUpdateTime synchronously, before the tables are
		// recreated.
		editor.putString("lastUpdateTime", "").commit();

		// Rebuilding through onCreate leaves the upgraded schema identical to that of a fresh
		// install.
		onCreate(sqLiteDatabase);
	}
}
