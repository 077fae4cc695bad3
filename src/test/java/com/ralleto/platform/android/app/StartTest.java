package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void launcherShowsSplashThenServerList() throws Exception {
		ServerListActivity list = startApp();
		ExpandableListView groups = (ExpandableListView) list.findViewById(com.torlalix.torlalix.R.id.mExpandableListView);
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
	}
}
