/*
 * Wraps an ORMLite Dao for SliceData rows taken from the shared DBHelper. It creates, reads and
 * updates rows, printing any SQLException instead of throwing it. getData returns only rows whose
 * id column equals 1, or null on failure.
 */
package com.db.utils;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.evbenor.entity.SliceData;

import java.sql.SQLException;
import java.util.List;

public class SliceDao {
	private Dao<SliceData, Integer> dao;
	private DBHelper helper;

	public SliceDao(Context context) {
		try {
			helper = DBHelper.getHelper(context);
			dao = helper.getDao(SliceData.class);
			Log.e("dd", "dd");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void onUpgradeConfig() {
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
	}

	public void addConfig(SliceData slice) {
		try {
			dao.create(slice);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<SliceData> getData() {
		List<SliceData> sliceList = null;
		try {
			sliceList = dao.queryBuilder().where().eq("id", 1).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sliceList;
	}

	/**
	 * Returns the row count from Dao.update, or 999 when the update threw.
	 */
	public int UpdateSlice(SliceData sliceData) {
		int i = 999;
		try {
			i = dao.update(sliceData);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return i;
	}
}
