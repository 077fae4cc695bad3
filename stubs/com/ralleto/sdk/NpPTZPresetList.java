// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpPTZPresetList {
	public List<NpPTZPreset> m_preset = new ArrayList<NpPTZPreset>();
}
