/*
 * Posts the device's JSON description to its per-device URI through SendHTTPS, with this state as
 * listener, and reacts to the result: key 109 resends the same description to the returned URI,
 * while key 104 starts the event loop and switches to keep alive.
 */
package com.selvelix.library;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * State used to retrieve from {@link JSONDescriptor} the device description that is stored and
 * used to update Selvelix side descriptor of the device. 
 *
 */
class StateSendDescriptor extends State{

	JSONDescriptor descriptor = new JSONDescriptor();
	JSONObject description;
	int rtx=0;
	/**
	 * Set only in handle; while null, isSameOrigin returns false, so a 109 result cannot resend.
	 */
	private URI descriptorUri;
	
	public StateSendDescriptor() {
	}
	

	@Override
	public void handle(Object obj) {
		description = descriptor.writeJSON();
			try {
				URI uri = new URI("https://www.selvelix.com/laas/api/v1/devices/"
						+Device.getInstance().getDevUUID()+"/");
				descriptorUri = uri;
				System.out.println(uri.toString());
				new SendHTTPS(this).sendDescriptor(new Object[]{uri, description});
			} catch (URISyntaxException e) {
				System.err.println("Error while sending JSON, see stacktrace for details");
				e.printStackTrace();
				System.exit(-1);
			}
	}

	@Override
	public void result(KeyValueBean responseBean) {
		switch(responseBean.getKey()){
		case 109:
			// rtx counts 109 results over this state's life, so resends happen for counts 1
			// through 7 and stop from the eighth.
			rtx++;
			if(rtx <= 7){
				URI uri;
				try {
					uri = new URI((String)responseBean.getValue());
					if(!isSameOrigin(uri)){
						System.err.println("Redirect to " + uri + " not followed: it leaves the Selvelix API host");
						break;
					}
					new SendHTTPS(this).sendDescriptor(new Object[]{uri, description});
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			break;
		case 104:
			new Server().startEventLoop(getContext().getUsername(), Device.getInstance().getDevUUID());
			changeState(StateKeepAlive.getInstance());
			// Set once the keep-alive state listens, so a logout right after it keeps its listener.
			getContext().setDeviceConnected(true);
			break;
		} 
		
	}
	
	/**
	 * An absent port reads as -1, so a target written with ":443" does not match a descriptor URI
	 * without an explicit port.
	 */
	private boolean isSameOrigin(URI target) {
		if (descriptorUri == null || target == null) return false;
		String scheme = target.getScheme();
		String host = target.getHost();
		return scheme != null && host != null
				&& scheme.equalsIgnoreCase(descriptorUri.getScheme())
				&& host.equalsIgnoreCase(descriptorUri.getHost())
				&& target.getPort() == descriptorUri.getPort();
	}

	@Override
	public String toString(){
		return "StateSendDescriptor";
	}

}
