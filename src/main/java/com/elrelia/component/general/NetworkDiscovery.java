/*
 * Scans addresses 1 to 254 of the device's Wi-Fi /24 subnet by starting one thread per host, each
 * trying an SMB connection with JCIFS. Hosts that respond are added to a shared list under the
 * list's lock. A pair of counters tracks started and finished probes, and the coordinator polls
 * them until all finish or about ten seconds pass, then posts the collected addresses to the
 * handler.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import jcifs.smb.SmbFile;

/**
 * Uses JCIFS to find SMB servers in the local WLAN subnet.
 */
public class NetworkDiscovery {
	private static final int CONNECT_TIMEOUT = 1200;

	// handler messages
	protected static final int DISCOVERY_DONE = 0;
	List<String> results = null;
	Context context;

	/**
	 * The Wi-Fi address int holds the first octet in its lowest byte, so 0x0101A8C0 yields
	 * [192,168,1,1].
	 */
	public static int[] ipToArray(int in) {
		return new int[] {(in) & 0xFF, (in >> 8) & 0xFF, (in >> 16) & 0xFF, (in >> 24) & 0xFF };
	}

	public static String ipToString(int[] in) {
		return in[0] + "." + in[1] + "." + in[2] + "." + in[3];
	}

	public NetworkDiscovery(Context context) {
		this.context = context;
	}

	/**
	 * results is null until findNetworks has run; the copy is taken under the list's lock.
	 */
	public String[] getResults() {
		synchronized (results) {
			String[] list = new String[results.size()];
			int i = 0;
			for (String result : results)
				list[i++] = result;
			return list;
		}
	}

	/***
	 * Runs the discovery on its own thread.
	 * 
	 * @param event: handler which is called with message-type DISCOVERY_DONE
	 * when network discovery completed
	 */
	public void findNetworks(final Handler event) {
		new Thread() {
			@Override
			public void run() {
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
			    int[] address = ipToArray(wifi.getConnectionInfo().getIpAddress());
			    Log.d("wlan address", ipToString(address));
			    results = new ArrayList<String>();
			    // Index 0 counts started probes and index 1 finished ones; a probe counts as
			    // finished whether it connected or threw.
			    final AtomicIntegerArray count = new AtomicIntegerArray(2);
			    for(int i = 1; i < 255; i++) {
			    	final String pingAddress = ipToString(new int[] {address[0], address[1], address[2], i});
			    	count.incrementAndGet(0);
			    	new Thread() {
						@Override
						public void run() {
							try {
								SmbFile smb = new SmbFile("smb://" + pingAddress);
								smb.setConnectTimeout(CONNECT_TIMEOUT);
								smb.connect();
								Log.d("isSmb", pingAddress);
								synchronized (results) {
									results.add(pingAddress);
								}
							} catch (Throwable e1) {}
							count.incrementAndGet(1);
						}
			    	}.start();
			    }
			    
			    int tries = 0;
				while(count.get(0) > count.get(1)) { // wait for all threads (hacky) 
					try {
						sleep(100);
						tries++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(tries > 100) // 100 x 100ms = 10 s
						break;
				}
							    
			    Message msg = new Message();
			    // Addresses appear in the order the probes finished, not in numeric order.
			    msg.obj = getResults();
			    msg.what = DISCOVERY_DONE;
			    event.sendMessage(msg);
			}
		}.start();
	}
}
