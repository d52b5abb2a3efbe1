/*
 * Runs the config DAO under Robolectric: after old rows are cleared and two configs are added,
 * getConfig returns only the one named mks, and UpdateMKS changes its stored bed temperature and
 * reports one row.
 */
package com.db.utils;

import static org.junit.Assert.assertEquals;

import com.evbenor.toolsutil.SysBaseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysDaoTest {

	@Test
	public void savesReadsByNameAndUpdates() {
		SysDao dao = new SysDao(RuntimeEnvironment.getApplication());
		// Removes rows left by earlier runs so the count below starts from zero.
		for (SysBaseConfig old : dao.getConfig()) {
			dao.delConfig(old);
		}
		SysBaseConfig config = new SysBaseConfig();
		config.setName("mks");
		config.setBedtemp(110);
		dao.addConfig(config);
		SysBaseConfig other = new SysBaseConfig();
		other.setName("other");
		dao.addConfig(other);

		List<SysBaseConfig> found = dao.getConfig();
		assertEquals(1, found.size());
		assertEquals(110, found.get(0).getBedtemp());

		found.get(0).setBedtemp(120);
		assertEquals(1, dao.UpdateMKS(found.get(0)));
		assertEquals(120, dao.getConfig().get(0).getBedtemp());
	}
}
