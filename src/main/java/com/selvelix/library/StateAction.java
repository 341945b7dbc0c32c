package com.selvelix.library;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * Receives an Action (or command) and executes the corresponding method. Parameter matching is
 * done at runtime.
 *
 */
class StateAction<T> extends State {
	
	/**
	 * Only used to build the success response after the action runs.
	 */
	STUNMessage actionMessage;

	public StateAction(Object obj) {
		actionMessage = (STUNMessage) obj;
	}

	@Override
	public void handle(Object obj) {
		try {
			// After a failure the state is switched back to keep alive; after an early return it is
			// not.
			handleAction(obj);
		} catch (Exception e) {
			e.printStackTrace();
			changeState(StateKeepAlive.getInstance());
		}
	}

	/**
	 * This enum is used for basic raw data types conversions.
	 */
	enum Types {
		STRING, INTEGER, FLOAT, BOOLEAN, TIMESTAMP;
	}

	/**
	 * Method invocation using reflection, iterates all methods in the actions class named in the
	 * configuration file and if a method contains {@link Action} Annotation and its name matches
	 * the received action name, then invokes that method. <br><br>
	 * The reflection process follows these steps: <br>
	 * 0) This process involves two classes, the actions class and one client class
	 * that will perform the actions.
	 * 1) Retrieves actions class name from configuration file.
	 * 2) Retrieves action name (command) from the action STUN message (3090).
	 * 3) Retrieves action method using Java reflection.
	 * 4) If Action method is found, retrieve the attribute values containing the arguments for the 
	 *    method invocation. If action name is not found in the class with actions, display
	 *    error message.
	 * 5) Invoke method using reflection.
	 * 6) Change status back to {@link StateKeepAlive}.
	 * 
	 * @param obj STUN action message received from the server
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public void handleAction(Object obj)
			throws FileNotFoundException, IOException, ClassNotFoundException,NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		byte[] actionNameByte = STUNMessage.getAttribute(STUNMessageFactory.NAME); 
		// Attributes are read through the static STUNMessage accessors, not from obj.
		if(actionNameByte==null){
			//log: WARN
			System.out.println("WARN: action received but name not specified, doing nothing");
			return;
		}
		String actionName = new String(actionNameByte,"utf-8");
		
		Properties prop = new Properties();
		// Read relative to the working directory and reloaded for every action.
		try (FileInputStream in = new FileInputStream("config.properties")) { prop.load(in); }
		String className = prop.getProperty("ACTION");
		// Without an ACTION entry the action is ignored without any message.
		if(className==null) return;
		//set class loader
		ClassLoader myLoader = ClassLoader.getSystemClassLoader();
		//get class
		Class theClassWithActions = myLoader.loadClass(className);
		// Only methods declared on the class itself are searched, and executeAction resolves them
		// with getMethod, so action methods must be public.
		Method[] methods = theClassWithActions.getDeclaredMethods();
		//start matching action with remote method, also load @Action annotation
		Method actionMethod = null;
		// Holds the annotation of the matched method after the loop; its argument names and types
		// are used below.
		Action action = null;
		for(Method method: methods){
			if(method.isAnnotationPresent(Action.class)){
				action = method.getAnnotation(Action.class);
				// Names match case-insensitively and the first match wins; declared-method order
				// is unspecified.
				if(action.name().equalsIgnoreCase(actionName)){
					actionMethod = method;
					break;
				}
			}
		}
		
		//log: ERROR
		if (actionMethod==null){
			System.err.println("No such action "+actionName);
			return;
		}
		
		//retrieves payload (if available, otherwise it equals null)
		byte[] payload = STUNMessage.getAttribute(STUNMessageFactory.PAYLOAD);
		//retrieve arguments (if available)
		HashMap<String, byte[]> inputs = STUNMessage.getActionArgs(STUNMessage.getAttribute(STUNMessageFactory.ARGUMENTS));
		boolean payloadRequired = parameterHasPayloadAnnotation(actionMethod);
		int numParametersRequired = actionMethod.getParameterTypes().length;
		// Example: two arguments plus a payload count as three, which must equal the method's
		// parameter count.
		int numParametersProvided = (inputs!=null)?inputs.size():0;
		if(payload!=null) numParametersProvided++;
		// On a mismatch nothing is invoked and no response is sent.
		if(numParametersRequired!=numParametersProvided){
			System.err.println("ERROR: Action "+actionName+" requires "+numParametersRequired+
					" parameters but "+(numParametersProvided)+" were provided.");
			if(payloadRequired&&payload==null){
				System.err.println("ERROR: Action "+actionName+" requires payload and it was not provided.");
			}
			return;
		}
		
		//CASE 1: only payload
		if(inputs==null){
			// No arguments: the payload, if any, becomes the single String parameter, decoded as
			// UTF-8.
			Class[] params;
			Object[] args;
			
			if(payload!=null){
				params = new Class[1];
				args = new Object[1];
				params[0]=String.class;
				args[0]= new String(payload, "utf-8");
				
			}
			//CASE 2: action with no parameters at all
			else{
				params = new Class[0];
				args = new Object[0];
			}
			executeAction(actionMethod.getName(),theClassWithActions, params,args);
			return;
		}
		
		//CASE 3: There are input parameters
		//Invoke the action defined in the actions class with the name contained in the packet and
		//send response back to server.
		
		
		String[] inputArrayName = action.argumentNames();
		String[] inputArrayType = action.argumentTypes();
		// Sized to include the payload slot, which is always the last one.
		Object[] args = new Object[numParametersProvided];
		Class[] params = new Class[numParametersProvided];
		//map value to parameter type
		for (int j = 0; j < inputArrayName.length ; j++) {
			// Each argument name must be a key in inputs, and argumentTypes must be at least as
			// long as argumentNames; parameters follow annotation order.
			byte[] value = inputs.get(inputArrayName[j]);

			//if type of the parameter is string, assign directly
			if(inputArrayType[j].equalsIgnoreCase("string")){
				args[j] = new String(value, "utf-8");
				params[j] = String.class;
				continue;
			}
			// Every non-string argument is read as a 32-bit value first, then reinterpreted by
			// type.
			Integer number = (int) ByteMan.bytesToInteger32(value);
			Types intType = null;
			// Type names match case-insensitively; any other name leaves intType null, and
			// switching on null throws NullPointerException.
			String strType = inputArrayType[j].toLowerCase();
			if (strType.equals("integer")) {
				intType = Types.INTEGER;
			} else if (strType.equals("float")) {
				intType = Types.FLOAT;
			} else if (strType.equals("boolean")) {
				intType = Types.BOOLEAN;
			} else if (strType.equals("timestamp")) {
				intType = Types.TIMESTAMP;
			}

			//if parameter type is not string, according to its type, cast it properly
			switch (intType) {
			case INTEGER:
				args[j] = number;
				params[j] = int.class;
				break;
			case FLOAT:
				// Reinterprets the bits, so 0x3F800000 gives 1.0f rather than a converted integer.
				args[j] = Float.intBitsToFloat(number);
				params[j] = float.class;
				break;
			case BOOLEAN:
				// Any nonzero value is true.
				if (number == 0) {
					args[j] = Boolean.FALSE;
				} else {
					args[j] = Boolean.TRUE;
				}
				params[j] = boolean.class;
				break;
			case TIMESTAMP:
				// Seconds to milliseconds; the long literal keeps the product from overflowing
				// int, as 3,000,000 × 1000 would.
				args[j] = new Date(number * 1000L); // date is converted to a POJO Java Date
				params[j] = Date.class;
				break;
			default:
				break;
			}
		}
		
		if(payloadRequired) {
			// The @Payload parameter must be the method's last parameter, since the payload always
			// fills the last slot.
			params[numParametersProvided-1] = String.class;
			args[numParametersProvided-1] = new String(payload, "utf-8");
		}
		executeAction(actionMethod.getName(), theClassWithActions, params, args);
	}
	
	/**
	 * Variant without the count and payload checks; when no arguments arrive, params and args stay
	 * null, which getMethod and invoke treat as no parameters.
	 */
	public void handleAle(Object obj) {
		
		//retrieve action name from action message
		byte[] actionNameByte = STUNMessage.getAttribute(STUNMessageFactory.NAME); 
		String actionNameString;
	    try {
			actionNameString = new String(actionNameByte,"utf-8");

			//obtain reference to Class containing the action methods
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream("config.properties")) { prop.load(in); }
			String className = prop.getProperty("ACTION");
			
			if(className!=null){
				//Invoke the action defined in the actions class with the name contained in the packet and
				//send response back to server.
				ClassLoader myLoader = ClassLoader.getSystemClassLoader();
				Class theClassWithActions = myLoader.loadClass(className);
				Method[] methods = theClassWithActions.getDeclaredMethods();
				Action action;
				String[] inputArrayName;
				String[] inputArrayType;
				HashMap<String, byte[]> inputs;
				//iterate looking for method with Annotation Action and name equal to the name of the action
				for(Method m: methods){
					if(m.isAnnotationPresent(Action.class)){
						action = m.getAnnotation(Action.class);
						if(action.name().equalsIgnoreCase(actionNameString)){
							Object[] args = null;
							Class[] params = null;
							
							inputs = STUNMessage.getActionArgs(STUNMessage.getAttribute(STUNMessageFactory.ARGUMENTS));
							if(inputs!=null){
								inputArrayName = action.argumentNames();
								inputArrayType = action.argumentTypes();
								args = new Object[inputArrayName.length];
								params = new Class[inputArrayType.length];
								for (int j = 0; j < inputArrayName.length ; j++) {
									byte[] value = inputs.get(inputArrayName[j]);

									//if type of the parameter is string, assign directly
									if(inputArrayType[j].equalsIgnoreCase("string")){
										args[j] = new String(value, "utf-8");
										params[j] = String.class;
									}else{
										//check data type and parse according to UInt32, Float, timestamp, etc
										Integer number = (int) ByteMan.bytesToInteger32(value);
										Types intType = null;
										String strType = inputArrayType[j].toLowerCase();
										if(strType.equals("integer")){
											intType = Types.INTEGER;	
										}else if(strType.equals("float")){
											intType = Types.FLOAT;
										}else if(strType.equals("boolean")){
											intType = Types.BOOLEAN;
										}else if(strType.equals("timestamp")){
											intType = Types.TIMESTAMP;
										}
										
										//if parameter type is not string, according to its type, cast it properly
										switch (intType){
										case INTEGER:
											args[j] = number;
											params[j] = int.class;
											break;
										case FLOAT:
											args[j] = Float.intBitsToFloat(number);
											params[j] = float.class;
											break;
										case BOOLEAN:
											if(number==0){
												args[j] = Boolean.FALSE;
											}else{
												args[j] = Boolean.TRUE;
											}
											params[j] = boolean.class;
											break;
										case TIMESTAMP:
											args[j] = new Date(number*1000L); //date is converted to a POJO Java Date
											params[j] = Date.class;
											break;
										default:
											break;										
										}
									}
								}
							}
							Method methodWithAction = theClassWithActions.getMethod(m.getName(), params);
							T instance = (T) SelvelixContext.getInstance().getUserObject();

							//invoke action Method
							methodWithAction.setAccessible(true);
							synchronized(instance){
								methodWithAction.invoke(instance, args);
							}
							
							//send response to server
							STUNMessage responseToServer =
									STUNMessageFactory.getFactory().getSuccessResponse(actionMessage, null);
							SendSTUN.send(responseToServer.getBytes());
							
							//change state back to keep alive receiving state
							changeState(StateKeepAlive.getInstance());
							break;
						}
					}
				}

			}
		} catch (Exception e) {
			System.err.println("Something went wrong during action invocation, see stacktrace for details");
			e.printStackTrace();
			changeState(StateKeepAlive.getInstance());
		}

	}

	/**
	 * Executes the invocation of the action and send back to the Lhing a
	 * success response indicating successful execution
	 * 
	 * @param methodName Name of the action method
	 * @param hostClass  Class in which the method is defined
	 * @param params     an array with the method's parameters classes
	 * @param args       an array with values for the parameters
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 */
	private void executeAction(String methodName, Class hostClass, Class[] params,
			Object[] args) throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		Method methodWithAction = hostClass.getMethod(methodName, params);
		// The user object must be non-null; locking on null throws NullPointerException.
		T instance = (T) SelvelixContext.getInstance().getUserObject();

		//Action method invocation
		methodWithAction.setAccessible(true);
		// Serializes the call with any other code locking on the same user object.
		synchronized(instance){
			methodWithAction.invoke(instance, args);
		}
		
		//send response
		STUNMessage responseToServer = STUNMessageFactory.getFactory()
				.getSuccessResponse(actionMessage, null);
		// Reached only if the action returns normally; if it throws, no response is sent and handle
		// switches back to keep alive.
		SendSTUN.send(responseToServer.getBytes());

		//change state back to keep alive receiving state
		changeState(StateKeepAlive.getInstance());

	}
	
	private boolean parameterHasPayloadAnnotation(Method method) {
		for(Annotation[] listAnnots: method.getParameterAnnotations()) {
			for(Annotation annotation: listAnnots) {
				if(annotation.annotationType().equals(Payload.class)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString(){
		return "StateAction";
	}


}
