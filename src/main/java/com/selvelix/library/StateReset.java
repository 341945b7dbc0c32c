package com.selvelix.library;

/**
 * State in which we receive Selvelix client app is reseted.
 *
 */
class StateReset extends State {

	public StateReset() {
	}

	/**
	 * parameter <code> obj <code> should be a byte[] of the STUN request message.
	 */
	@Override
	public void handle(Object obj){
		//cast obj to any type, first we analyze if byte
		SendSTUN.send((byte[])obj);
		// Waits for the logout reply.
		new UpdateManager(this);

	}
	
	@Override
	public void result(KeyValueBean responseBean){
//		TODO receive the result of app logout and act according to it
		if(responseBean.getKey()==108){
			// Only key 108 ends the process, with status 0; other results are ignored.
			System.out.println("Logout successfull. See you soon.");
			System.exit(0);
		}
	}
	
	@Override
	public String toString(){
		return "StateReset";
	}

}
