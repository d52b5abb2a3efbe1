/*
 * Wraps an ORMLite Dao for ModelShow rows taken from the shared DBHelper. Each data method catches
 * SQLException and prints it rather than throwing. getConfig returns only rows whose id column
 * equals 1, and it returns null if the query fails.
 */
package com.db.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.evbenor.entity.ModelShow;

import java.sql.SQLException;
import java.util.List;

public class ModelDao {
	private Dao<ModelShow, Integer> dao;
	private DBHelper helper;

	public ModelDao(Context context) {
		try {
			helper = DBHelper.getHelper(context);
			dao = helper.getDao(ModelShow.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void onUpgradeConfig() {
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
	}

	public void addConfig(ModelShow model) {
		try {
			dao.create(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delConfig(ModelShow model) {
		try {
			dao.delete(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<ModelShow> getConfig() {
		List<ModelShow> modelList = null;
		try {
			modelList = dao.queryBuilder().where().eq("id", 1).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return modelList;
	}

	/**
	 * Returns the row count reported by Dao.update, or 999 if the update threw.
	 */
	public int UpdateMS(ModelShow model) {
		int i = 999;
		try {
			i = dao.update(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return i;
	}

}
