/*
 * A lazily created singleton ORMLite helper opens the app's SQLite database and defines three
 * tables from the config, slice data and model-show entity classes. onCreate creates each table
 * only if it is missing. onUpgrade drops all three tables and then calls onCreate, so raising
 * DB_VERSION throws away every stored row instead of migrating it. A SQLException is printed and
 * swallowed in both methods, so callers are never told about it.
 */
package com.db.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evbenor.entity.ModelShow;
import com.evbenor.entity.SliceData;
import com.evbenor.toolsutil.SysBaseConfig;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库：tb_sysconfig、tb_slicedata、tb_modelshow
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "mksprint.db";
	/**
	 * Any change to this number leads to onUpgrade on an existing install, which wipes all three
	 * tables.
	 */
	private static final int DB_VERSION = 1;
	private static DBHelper instance;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * synchronized so two threads cannot each build a helper, and the application context keeps
	 * the singleton from holding on to an Activity.
	 */
	public static synchronized DBHelper getHelper(Context context) {
		if (instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, SysBaseConfig.class);
			TableUtils.createTableIfNotExists(connectionSource, SliceData.class);
			TableUtils.createTableIfNotExists(connectionSource, ModelShow.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, SysBaseConfig.class, true);
			TableUtils.dropTable(connectionSource, SliceData.class, true);
			TableUtils.dropTable(connectionSource, ModelShow.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// This runs even when a drop failed, and createTableIfNotExists then leaves any surviving
		// table and its rows unchanged.
		onCreate(database, connectionSource);
	}
}
