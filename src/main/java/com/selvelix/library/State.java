package com.selvelix.library;

/**
 * Abstract class to implement the State design pattern.
 *  Also this class implements 
 * {@link OnMessageProcessComplete} to handle message events across Selvelix.
 * <p><strong>Class provides the following methods:</strong>
 * <ul><li>{@link changeState(State newState) changeState} is used to to change the current state of the Client.</li>
 * <li>{@link getContext() getContext} is used to get a reference to the current {@link SelvelixContext} instance (which runs the
 *      current state).</li>
 * <li>{@link setContext(SelvelixContext context) setContext} is used to set the context of a certain state.</li>
 * <li>{@link toString() toString} returns the name of the current state.</li></ul></p>
 */
abstract class State implements OnMessageProcessComplete {
    private SelvelixContext context;

    public State() {
        // The context is captured from the singleton when the state is constructed.
        setContext(SelvelixContext.getInstance());
    }

	public abstract void handle(Object obj);
	
	/**
	 * Ignores all results by default; subclasses override it to react to the keys they expect.
	 */
	public void result(KeyValueBean responseBean){
		//default example, not implemented but override
	}

	public void changeState(State newState) {
		getContext().changeState(newState);
	}

	public SelvelixContext getContext() {
		return context;
	}

	public void setContext(SelvelixContext context) {
		this.context = context;
	}

	public String toString(){
		// Drops the first 21 characters, the length of "com.selvelix.library.", so it only fits
		// classes in that package.
		return this.getClass().getCanonicalName().substring(21);
	}
}
