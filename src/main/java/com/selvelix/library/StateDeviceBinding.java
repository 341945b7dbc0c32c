package com.selvelix.library;

import com.fasterxml.uuid.impl.UUIDUtil;

/**
 * State in which device gets its UUID from server, sends its description to the server and updates
 * the device state to Selvelix.
 *
 */
class StateDeviceBinding extends State {

	public StateDeviceBinding() {

	}

	/**
	 * parameter <code> obj <code> should be a byte[] of the STUN request message.
	 */
	@Override
	public void handle(Object obj) {
		//cast obj to any type, first we analyze if byte
		SendSTUN.send((byte[])obj);
		// Each call registers a fresh UpdateManager to wait for the reply.
		new UpdateManager(this);
	}

	public void result(KeyValueBean responseBean){

		switch(responseBean.getKey()){
		case 110:
			//Set user logged in in the context
			getContext().beginSessionDevice();
			break;
		case 103:
			changeState(new StateSendDescriptor());
			break;
		case 102:
			// Key 102 carries the raw UUID bytes; they are persisted, then reused to request a
			// device session through handle, which sends it and waits again.
			byte[] uuidByte = (byte[]) responseBean.getValue();
			String uuid = UUIDUtil.uuid(uuidByte).toString();		
			SelvelixContext.writeUUID(uuid);
			responseBean.setValue(uuid);
			STUNMessage requestMessage = STUNMessageFactory.getFactory().getStartSessionMessage(
					getContext().getUsername(),getContext().getDevice().getDevName(),uuidByte,false);
			handle(requestMessage.getBytes());
			break;
		}
	}
	@Override
	public String toString(){
		return "StateDeviceBinding";
	}

}
