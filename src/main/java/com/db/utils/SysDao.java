/*
 * Wraps an ORMLite Dao for SysBaseConfig rows taken from the shared DBHelper. Its methods create,
 * delete, query and update rows, printing any SQLException instead of throwing it. The helper and
 * Dao are fetched once in the constructor and reused by every call.
 */
package com.db.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.evbenor.toolsutil.SysBaseConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据访问
 * 
 */
public class SysDao {
	private Dao<SysBaseConfig, Integer> dao;
	private DBHelper helper;

	public SysDao(Context context) {
		try {
			helper = DBHelper.getHelper(context);
			dao = helper.getDao(SysBaseConfig.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls DBHelper.onUpgrade directly, as if moving from version 1 to 2, on the writable
	 * database.
	 */
	public void onUpgradeConfig() {
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
	}

	public void addConfig(SysBaseConfig sys) {
		try {
			dao.create(sys);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delConfig(SysBaseConfig sys) {
		try {
			dao.delete(sys);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches rows by the name column equal to "mks", not by id; the result is null if the query
	 * throws.
	 */
	public List<SysBaseConfig> getConfig() {
		List<SysBaseConfig> configList = null;
		try {
			configList = dao.queryBuilder().where().eq("name", "mks").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return configList;
	}

	/**
	 * 999 is returned only when Dao.update throws; otherwise the result is the updated row count.
	 */
	public int UpdateMKS(SysBaseConfig config) {
		 int i = 999;
        try {
            i = dao.update(config);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		 return i;
	}

}
