package com.selvelix.library;

/**
 * Start Selvelix user session, session is defined by user name. After successful
 * start of a user session, the API key is stored and the device binding starts.
 *
 */
class StateStartUserSession extends State {

	public StateStartUserSession() {

	}

	/**
	 * This method only sends a GET request establishing the parameters
	 */
	@Override
	public void handle(Object obj) {
		new SendHTTPS(this).send(obj);
	}

	@Override
	public void result(KeyValueBean responseBean) {
		switch (responseBean.getKey()) {
		// The API key must be stored before device binding, since the descriptor POST reads it
		// from the context.
		case 101:
			//Set user logged in in the context
			getContext().setApiKey((String) responseBean.getValue());
			Server server = new Server();
			server.init();
			server.startServer();
			// Set only after the server is running.
			getContext().setLogged(true); //from now on, we can send messages
			changeState(new StateDeviceBinding());
			break;
		}
	}

	@Override
	public String toString() {
		return "StateStartUserSession";
	}

}
