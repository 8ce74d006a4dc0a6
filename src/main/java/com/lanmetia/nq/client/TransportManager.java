/*
 * Keeps a process-wide table of candidate SMB transports, grouped by priority, and uses it to open
 * a server connection. The table is built by parseTransport from the comma-separated TRANSPORT
 * config value, once in the static initializer and again whenever setProperty receives a new
 * TRANSPORT value; TCP is used when nothing valid is configured. connect flattens the table into a
 * list ordered by ascending priority number and tries a copy of each transport until one connects.
 * A non-empty transports string on MountParams replaces the shared table for that single call.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

@Corporate
@Standalone
@Iot
@Lite
public class TransportManager { // Static-only class; not instantiable
	
	/**
	 * Besides labelling items, the TCP description acts as a marker: connect applies a mount-level
	 * port override only to items carrying exactly this description.
	 */
	private final static String JNQ_TCP_DESCRIPTION = "JNQ TCP/IP transport";
	private final static String JNQ_TCP_NETBIOS_DESCRIPTION = "JNQ TCP/Netbios transport";
	private final static String JNQ_QUIC_DESCRIPTION = "JNQ QUIC transport";

    private TransportManager() {
    }
    // Transport locator helpers
    public static final String DIRECT_TCP = "TRANSPORTSMBOVERTCP";

    public static final String NETBIOS = "TRANSPORTSMBOVERNETBIOS";

    public static final String QUIC = "TRANSPORTSMBOVERQUIC";

    /**
     * The three names that addTransportToMap recognizes after trimming and upper-casing.
     */
    static protected final String[] VALID_TRANSPORTS = new String[] { DIRECT_TCP, NETBIOS, QUIC };

    /**
     * Loaded by reflection only when a QUIC entry is parsed, so QUIC support is optional at
     * runtime.
     */
    public static final String TRANSPORT_QUIC = "com.lanmetia.quic.TransportQuic";

	/**
	 * Guards changes to the priority lists in addTransport and the key snapshot taken in connect.
	 */
	static final Object transportMapLock = new Object();

	/**
	 * Maps a priority number to the transports registered at that priority; a lower number is
	 * tried earlier.
	 */
	private static Map<Integer,LinkedList<TransportItem>> transportMap = new HashMap<Integer,LinkedList<TransportItem>>();

    /**
     * HIGH, MED and LOW are fixed for TCP, QUIC and NetBIOS respectively by addTransportToMap, so
     * the configured order of names does not affect try order.
     */
    public final static int HIGH_PRI = 10;
    public final static int MED_PRI = 15;
    public final static int LOW_PRI = 20;

	/**
	 * The raw TRANSPORT string last applied, kept so getProperties can report it back.
	 */
	private static String priorTransportString;

    static {
    	transportMap = new HashMap<Integer,LinkedList<TransportItem>>();
    	// A null or empty value here makes parseTransport fall back to a single TCP entry.
    	priorTransportString = (String) Config.jnq.getNE("TRANSPORT");
		transportMap = parseTransport(priorTransportString);
		// Registers this class's name with Config under the TRANSPORT item.
		Config.jnq.setCallBacks("TRANSPORT", TransportManager.class.getName());
    }
    
	/**
	 * Builds a new map and never touches the shared one; the caller decides whether to install it.
	 * Each bad entry is logged and skipped rather than aborting the parse, and if every entry
	 * fails, TCP is added at HIGH_PRI so the result is never left empty by bad input alone.
	 */
	static Map<Integer, LinkedList<TransportItem>> parseTransport(String ts) {
		TraceLog.get().enter(ts, 2000);
		Map<Integer,LinkedList<TransportItem>> localTransportMap = new HashMap<Integer,LinkedList<TransportItem>>();
		if (null == ts || ts.length() == 0) {
			TraceLog.get().message("No TRANSPORT config item found; using default", 2000);
	        Transport ip = new TransportTcpIp();

	        try {
				addTransport(localTransportMap, ip, HIGH_PRI, -1, JNQ_TCP_DESCRIPTION);
			} catch (NqException e) {
				TraceLog.get().error("Couldn't add transport;" + e + "; ip=" + ip.getClass().getName(), 10);
			}
		} else {
			// Try to interpret each transport element; if error props through, don't add that element:
			String[] parts = ts.split(",");
			// Example: "TRANSPORTSMBOVERTCP:445, transportsmboverquic" yields TCP at priority 10
			// with port 445, and QUIC at priority 15 with port -1.
			for (int i=0;i < parts.length;i++) {
				String part = parts[i];
				int port = -1;
				// An entry without a colon keeps port -1, meaning no explicit port.
				int ptr = part.indexOf(':');
				if (-1 == ptr) {
					try {
						addTransportToMap(localTransportMap, part, port);
					} catch (NqException e) {
						TraceLog.get().error("Couldn't add transport;" + e + "; part=" + part, 10);
					}
				} else {
					String transportString = part.substring(0, ptr).trim();
					String portString = part.substring(ptr + 1);
					try {
						// If the port text does not parse, port stays -1 and the entry is still
						// added, with only the error logged.
						port = Integer.parseInt(portString);
					} catch (NumberFormatException nfe) {
						TraceLog.get().error("Invalid port number defined for transport=" + nfe + "; port=" + portString, 10);
					}
					try {
						addTransportToMap(localTransportMap, transportString, port);
					} catch (NqException e) {
						TraceLog.get().error("Couldn't add transport;" + e + "; transportString=" + transportString, 10);
					}
				}
			}

	        // Reached only when every listed entry was rejected.
	        if (localTransportMap.size() == 0) {
	        	try {
	    			TraceLog.get().message("No valid transport added; will use default TransportTcpIp", 2000);
	    			addTransport(localTransportMap, new TransportTcpIp(), HIGH_PRI, JNQ_TCP_DESCRIPTION);
	    		} catch (NqException e) {
	    			TraceLog.get().error("Couldn't add transport;", e, 10);
	    		}
	        }
		}

		TraceLog.get().exit(2000);
		return localTransportMap;
	}

	/**
	 * Matching is case-insensitive and ignores surrounding spaces; an unknown name throws
	 * NqException with code -20, which parseTransport catches and logs.
	 */
	private static void addTransportToMap(Map<Integer,LinkedList<TransportItem>> transportMap, String origTransportName, int port) throws NqException {
		TraceLog.get().enter(origTransportName, 2000);
		String transportName = origTransportName.trim().toUpperCase();
		if (transportName.equals(DIRECT_TCP))
			addTransport(transportMap, new TransportTcpIp(), HIGH_PRI, port, JNQ_TCP_DESCRIPTION);
		else if (transportName.equals(NETBIOS))
			addTransport(transportMap, new TransportTcpNetbios(), LOW_PRI, port, JNQ_TCP_NETBIOS_DESCRIPTION);
		else if (transportName.equals(QUIC)) {
			Object transportQuic = null;
			try {
				Class<?> transportQuicClass = Utility.isClassForName(TRANSPORT_QUIC);
				// Any failure to load or instantiate the class is converted to NqException -20, so
				// a missing QUIC module just drops this entry.
				transportQuic = transportQuicClass.newInstance();
			} catch (Exception e) {
				TraceLog.get().error("Trying to reference TransportQuic when not defined=", e, 10);
				throw new NqException("Trying to reference TransportQuic when not defined=",
						-20);
			}
			addTransport(transportMap, (Transport)transportQuic, MED_PRI, port, JNQ_QUIC_DESCRIPTION);
		} else {
			// invalid transport
			TraceLog.get().error("Invalid transport = ", transportName, 10);
			throw new NqException("Invalid transport = " + transportName, -20);
		}
		TraceLog.get().exit(2000);
	}

	
	/**
	 * Validates, then appends to the list for the given priority. Port must be -1 or within
	 * 0..65535; for example, 65536 throws.
	 */
	private static void addTransport(Map<Integer,LinkedList<TransportItem>> transportMap, Transport transport, int priority, int port, String description) throws NqException {
		TraceLog.get().enter(2000);
        if (null == transport) {
        	TraceLog.get().error("Null transport was passed in", 10);
            throw new NqException("Null transport was passed into method addTransport", -20);
        }
        // -1 is the only negative value allowed, since it means no explicit port.
        if (port < -1 || port > 65535) {
        	TraceLog.get().error("Invalid port number was passed in", 10);
            throw new NqException("Invalid port number was passed into method addTransport", -20);
        }
        TransportItem transportItem = new TransportItem(transport, priority, port, description);
        synchronized (transportMapLock) {
            LinkedList<TransportItem> transportItemList = transportMap.get(priority);
            if (null != transportItemList) {
	            // Duplicate check within one priority list only: if an existing item's class is
	            // the same as, or a superclass of, the new transport's class, the new one is
	            // silently ignored. Listing TCP twice therefore keeps only the first.
	            Iterator<TransportItem> i = transportItemList.iterator();
	            while (i.hasNext()) {
	            	TransportItem ti = i.next();
	            	if (ti.transport.getClass().isAssignableFrom(transport.getClass())) {
	            		TraceLog.get().message("We already have transport ", transport, 2000);
	            		return;
	            	}
	            }
            }
            if (null == transportItemList)
            	transportItemList = new LinkedList<TransportItem>();
            transportItemList.add(transportItem);
            // Re-putting an existing list is harmless; it matters only when the list was just
            // created.
            transportMap.put(priority, transportItemList);
			TraceLog.get().message("Added transport item " + transportItem + " to transport list.");
		}

		TraceLog.get().exit(2000);
    }
    
    /**
     * Public entry point that targets the shared map; the nested lock is reentrant, so the private
     * overload can take it again.
     */
    public static synchronized void addTransport(Transport transport, int priority, int port, String description) throws NqException {
    	synchronized (transportMapLock) {
    		addTransport(TransportManager.transportMap, transport, priority, port, description);
    	}
	}

    
    private static void addTransport(Map<Integer,LinkedList<TransportItem>> transportMap, Transport transport, int priority, String description) throws NqException {
    	addTransport(transportMap, transport, priority, -1, description);
    }

    /**
     * Replaces the whole table, which later connect calls will read.
     */
    static synchronized void setTransportMap(Map<Integer,LinkedList<TransportItem>> inputTransportMap) {
    	transportMap = inputTransportMap;
    }
    
    static synchronized Map<Integer,LinkedList<TransportItem>> getTransportMap() {
    	return transportMap;
    }

    /**
     * Returns the first transport whose connect succeeds, after storing it on the server and
     * enabling receive; returns null when every candidate fails or none is defined.
     */
    public static Transport connect(InetAddress[] ips, String serverName, ClientSmb smb, Server server, boolean temporaryFlag, byte[] captureHdr, MountParams mountParams) {
    	TraceLog.get().enter("ips=", Arrays.toString(ips), 2000);
    	Map<Integer,LinkedList<TransportItem>> localTransportMap = TransportManager.getTransportMap();
    	// The mount-specific map is parsed fresh on each call and is not stored.
    	if (null != mountParams && null != mountParams.transports && mountParams.transports.length() > 0) {
    		// A unique transport was defined on mount() call, we will use that instead of the transport defined in properties file:
    		localTransportMap = parseTransport(mountParams.transports);
    	}
    	// Keys are snapshotted and sorted so the try order does not depend on HashMap iteration
    	// order, under the lock that addTransport holds while it changes the map.
    	LinkedList<TransportItem> transportItems = new LinkedList<TransportItem>();
    	synchronized (transportMapLock) {
    		Integer[] keys = localTransportMap.keySet().toArray(new Integer[localTransportMap.size()]);
    		Arrays.sort(keys); // sorts from MIN to MAX; i.e. HIGH (10) has priority over MED (15) has priority over LOW (20)
    		for (int key : keys) {
    			LinkedList<TransportItem> items = localTransportMap.get(key);
    			transportItems.addAll(items);
    		}
    	}

    	if (TraceLog.get().canLog(300)) {
    		TraceLog.get().message("List of all transports defined=", 300);
    		for (TransportItem item : transportItems) {
    			TraceLog.get().message("\t", item, 300);
    		}
    	}
    	
    	Transport transport = null;
    	// We have a list of all transports to try here; try each one in priority order until it works, then return instance of that transport:
        for (TransportItem transportItem: transportItems){
        	// Connection is attempted on copy() of the stored item rather than on the item held in
        	// the map.
        	transport = transportItem.getTransport().copy();
        	int port = transportItem.port;
        	// Example: mount port 1445 replaces the TCP item's port, while NetBIOS and QUIC items
        	// keep their own ports.
        	if (null != mountParams && mountParams.port != -1) {
        		// static port number was defined on mount() method; use that port number if the transport is set as TCP:
        		if (transportItem.description.equalsIgnoreCase(JNQ_TCP_DESCRIPTION))
        			port = mountParams.port;
        	}
        	
        	TraceLog.get().message("calling transport " + transport + " for server " + server, 300);
            boolean result = transport.connect(ips, serverName, smb, server, temporaryFlag, captureHdr, port, mountParams);
            TraceLog.get().message("Local Transport returned = ", Boolean.valueOf(result), 300);
            // Stop at the first success; lower-priority transports are never tried.
            if (result) {
                server.setTransport(transport);
                transport.setDoReceive(true);
                TraceLog.get().exit("result of call to connect() = ", transport, 300);
                return transport;
            }
		}

		TraceLog.get().exit("Unable to use any transport", 10);

		return null;
	}
    
    /**
     * Builds a fresh instance of the same concrete class through its no-argument constructor; a
     * class without one causes a ClientException.
     */
    public static Transport reInitTransport(Transport origTransport) throws NqException {
    	TraceLog.get().enter(origTransport, 2000);
		// Create a new Transport object as a child of the passed Transport that has already been used once:
		Class<? extends Transport> cls = origTransport.getClass();
		Transport newTransport = null;
		try {
			newTransport = cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			TraceLog.get().exit("Unable to create new Transport; ", e, 10);
			throw new ClientException("Internal error: Unable to create new transport; " + origTransport.getClass().getName());
		}		
		TraceLog.get().exit(newTransport, 2000);
		return newTransport;
    }

    
    /**
     * Immutable-by-convention record of one registered transport and the priority, port and
     * description it was added with.
     */
    static class TransportItem {
    	Transport transport;
    	String description;
    	int priority;
    	int port;
    	
		public TransportItem(Transport transport, int priority, int port, String description) {
			super();
			this.transport = transport;
			this.priority= priority;
			this.port= port;
			this.description= description;
		}

		public Transport getTransport() {
			return transport;
		}

	    public String toString() {
	    	return 		"TransportItem [transport=" + transport 
	    			+ ", port=" + port 
	    			+ ", priority=" + priority
	    			+ ", description=" + description 
	    			+ "]";
	    }
    };

	/**
	 * Holds at most one key; it is empty until a non-null TRANSPORT string has been applied.
	 */
	public static Properties getProperties() {
		Properties properties = new Properties();
		synchronized (TransportManager.class) {
			if (null != priorTransportString)
				properties.setProperty("TRANSPORT", priorTransportString);
		}
		return properties;
	}

	/**
	 * set property(ies) having transport related properties
	 * @param propertyName property name
	 * @param propertyValue property value
	 */
	public static void setProperty(String propertyName, Object propertyValue) {
		// Names other than TRANSPORT are only logged and change nothing.
		TraceLog.get().enter(propertyName, propertyValue, 1000);
		synchronized (TransportManager.class) {
			if (propertyName.equals("TRANSPORT")) {
				priorTransportString = (String) propertyValue;
				// Re-parsing swaps in a whole new map, so the previously registered transports,
				// including any added through addTransport, are discarded.
				transportMap = TransportManager.parseTransport(priorTransportString);
			}
			else {
				TraceLog.get().error("Trying to set at invalid property not related to this class", 10);
			}
		}
		TraceLog.get().exit(propertyName, 1000);
	}

}
