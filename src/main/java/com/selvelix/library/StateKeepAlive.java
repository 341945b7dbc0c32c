package com.selvelix.library;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State in charge of controlling keep alive packets exchange with Selvelix. The universally unique identifier
 * {@link Device#getDevUUID()} of the device is included in the keep alive packet.
 * The Device can handle Action and Stats states. Keep alive packets are sent every 30 seconds.
 *
 */
class StateKeepAlive extends State {

//	KeepAlive parms
	private static Timer myTimer;
	/**
	 * Single instance, so StateAction and StateSendDescriptor return to the same object.
	 */
	private static StateKeepAlive thisState;
	int rtx = 0;
	
	private StateKeepAlive() {
	}

	protected static StateKeepAlive getInstance(){
		if(thisState==null) thisState = new StateKeepAlive();
		return thisState;
	}
	
	/**
	 * Here we start the keep alive process, the timer is created only once.
	 */
	@Override
	public void handle(Object obj) {
		// The static timer is created once per process; later handle calls only register a new
		// UpdateManager.
		if(myTimer==null){
			setTimer(30*1000);
		}
		new UpdateManager(this);
	}
	
	private void setTimer(long delay){
		myTimer = new Timer();
		// First keep-alive after 30,000 ms, then every 30,000 ms; the Timer thread is not a daemon
		// and keeps the JVM alive.
		myTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				//create keepalive message with appropriate user and device name
				STUNMessage keepAliveMsg = STUNMessageFactory.getFactory().getKeepAliveMessage(
						getContext().getUsername(), getContext().getDevice().getDevUUID());
				SendSTUN.send(keepAliveMsg.getBytes());
			}
			
		}, delay, delay);
	}
	
	public void result(KeyValueBean responseBean){

		switch(responseBean.getKey()){
		case 105:
			changeState(new StateAction(responseBean.getValue()));
			break;
		case 106:
			changeState(new StateStats(responseBean.getValue()));
			break;
		}
	}

	@Override
	public String toString(){
		return "StateKeepAlive";
	}

}
