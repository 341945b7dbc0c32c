package com.selvelix.library;

// Forwards message results to the shared state listener
class UpdateManager implements OnMessageProcessComplete {

	/**
	 * Static, so the last listener given to any constructor is shared by all instances.
	 */
	private static OnMessageProcessComplete listenerState;

	public UpdateManager() {
	}
	
	public UpdateManager(OnMessageProcessComplete listener) {
		listenerState = listener;
	}

	@Override
	public void result(KeyValueBean bean) {
		// Locks only this instance, so calls through different managers are not serialized.
		synchronized(this) {
			listenerState.result(bean);
		}
	}

}
