package com.selvelix.library;

import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Server class. To create and start the server, first call method {@link #init()} then call {@link #startServer()}.
 *
 */
class Server {

	/**
	 * Static, so every Server instance uses the pool from the latest init call; startEventLoop on
	 * a fresh Server relies on this.
	 */
	protected static ExecutorService threadPool;
	
	/**
	 * Initializes all resources required for the server to run
	 */
	protected void init(){
		// Pool size is fixed at four threads.
		threadPool = Executors.newFixedThreadPool(4);
	}
	
	/**
	 * Starts the server by running the {@link ListenerThread} in the thread pool.
	 * Exits the application if the listener cannot be created.
	 */
	protected void startServer(){
		
		ListenerThread lt;
		try {
			lt = ListenerThread.getInstance();
			if(lt!=null)threadPool.execute(lt);
			else{
				System.err.println("Error starting server, see stacktrace for details");
				System.exit(-1);
			}
		} catch (SocketException e) {
			System.out.println("Error starting server, see stacktrace for details");
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Initializes a new {@link EventListener}
	 */
	protected void startEventLoop(String username, String UUID){
		EventListener lst = EventListener.getInstance(username, UUID);
		// A null listener is ignored silently, unlike in startServer.
		if(lst!=null)threadPool.execute(lst);
	}
	
	/**
	 * Tells the ExecutorService that it should terminate all the threads,
	 * then waits up to one second for them to finish before forcing the shutdown.
	 */
	protected void stop(){

		threadPool.shutdown();
		try {
			// Up to one second for a graceful stop, then one more after interrupting, so two
			// seconds at most.
			if (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
				threadPool.shutdownNow();
				if (!threadPool.awaitTermination(1, TimeUnit.SECONDS))
					System.out.println("Thread pool could not be terminated.");
				else
					System.out.println("Thread pool shutdown complete");
			}else
				System.out.println("Thread pool shutdown complete");
		} catch (InterruptedException e) {
			threadPool.shutdownNow();
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}

	}
}
