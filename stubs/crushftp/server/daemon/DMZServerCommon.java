// Stand-in for the host program's DMZ registry: empty until a caller names an instance.
package crushftp.server.daemon;

import java.util.Properties;

public class DMZServerCommon {
	public static Properties dmzInstanceNames = new Properties();
}
