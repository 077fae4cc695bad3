// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpServerList {
	public List<NpServer> m_list = new ArrayList<NpServer>();

	public static class NpServer {
		public NpIDExt m_id = new NpIDExt();
		public String m_name = "";
	}
}
