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
	private Dao<SysBaseConfig, Integer> SysDao;
	private DBHelper helper;

	public SysDao(Context context) {
		try {
			helper = DBHelper.getHelper(context);
			SysDao = helper.getDao(SysBaseConfig.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void onUpgradeConfig() {
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
	}

	public void addConfig(SysBaseConfig sys) {
		try {
			SysDao.create(sys);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delConfig(SysBaseConfig sys) {
		try {
			SysDao.delete(sys);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<SysBaseConfig> getConfig() {
		List<SysBaseConfig> mbcList = null;
		try {
			mbcList = SysDao.queryBuilder().where().eq("name", "mks").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mbcList;
	}

	public int UpdateMKS(SysBaseConfig mbcd) {
		 int i = 999;
        try {
            i = SysDao.update(mbcd);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		 return i;
	}

}
