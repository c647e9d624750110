/*
 * Fills the status view once, in onCreateView. The Wi-Fi lines come from DhcpInfo formatted by
 * ip_text, and the device's own addresses come from phone_ip. The ping button resolves and probes
 * the typed host on a new thread, then posts the result text back to the view.
 */
package dk.zalnonia.telnetlite;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The Wi-Fi addresses, the device's own addresses and a ping of a typed host.
 */
public class netstatusfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.netstatus_fragment, container, false);

		WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// Without DHCP information, only the IP line is set, and the netmask and gateway views
		// keep their layout text.
		if (dhcp != null) {
			((TextView) root.findViewById(R.id.wifiip)).setText("Wi-Fi IP: " + ip_text(dhcp.ipAddress));
			((TextView) root.findViewById(R.id.wifimask)).setText("Netmask: " + ip_text(dhcp.netmask));
			((TextView) root.findViewById(R.id.wifigateway)).setText("Gateway: " + ip_text(dhcp.gateway));
		}
		else
			((TextView) root.findViewById(R.id.wifiip)).setText("Wi-Fi: no DHCP information");
		((TextView) root.findViewById(R.id.phoneip)).setText("Phone IP: " + phone_ip());

		final EditText pingip = (EditText) root.findViewById(R.id.pingip);
		final TextView pingres = (TextView) root.findViewById(R.id.pingres);
		root.findViewById(R.id.bping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String host = pingip.getText().toString().trim();
				if (host.length() == 0) {
					pingres.setText("Type a host name or IP address to ping");
					return;
				}
				pingres.setText("Pinging " + host + " ...");
				new Thread(new Runnable() {
					public void run() {
						String result;
						try {
							// The name lookup and the probe both use the network, so they run off
							// the main thread; each one gets up to 3000 ms. An unknown host is an
							// IOException and is reported below.
							result = host + (InetAddress.getByName(host).isReachable(3000) ? " is reachable" : " does not answer");
						}
						catch (IOException e) {
							result = host + " cannot be pinged: " + e.getMessage();
						}
						final String text = result;
						// The TextView is updated through post, because views may be touched only
						// on their own thread.
						pingres.post(new Runnable() {
							public void run() {
								pingres.setText(text);
							}
						});
					}
				}).start();
			}
		});
		return root;
	}

	/** DhcpInfo holds an address with its first byte lowest. */
	static String ip_text(int ip) {
		// Each byte is masked after the shift, so a high byte of 128 or more stays positive;
		// 0x0101A8C0 gives 192.168.1.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	static String phone_ip() {
		String res = "";
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(nif.getInetAddresses()))
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
						res += address.getHostAddress().split("%")[0] + " ";
		}
		catch (SocketException e) {
		}
		// With no usable address, or when the interfaces cannot be read, this returns "none".
		return res.length() > 0 ? res.trim() : "none";
	}
}
