package com.teltaria.android.pfscsdk.impl.measure;

/**
 * The Class Wrench - wraps the engine wrench and its measured handlers.
 *
 */
public final class Wrench {
	
	/** The engine. */
	public final com.teltaria.android.andred.jni.Wrench engine;
	
	/** The record change logger. */
	private final IRecordChangeLogger recordChangeLogger;
	
	/** The record io handler. */
	private final IRecordIOHandler recordIOHandler;
	
	/** The session controller. */
	private final ISessionController sessionController;
	
	/** The transport handler. */
	private final ITransportHandler transportHandler;
	
	/** The record state provider. */
	private final IRecordStateProvider recordStateProvider;
	
	/**
	 * Instantiates a new wrench.
	 *
	 * @param engine the engine
	 */
	public Wrench(com.teltaria.android.andred.jni.Wrench engine) {
		// Public so WrenchManager can hand the engine object itself to the engine-side manager.
		this.engine = engine;
		// Each engine handler is wrapped once here. The fields are final, so the getters always
		// return these same wrappers, not the engine's own handlers.
		this.recordChangeLogger = new IRecordChangeLogger(engine.getRecordChangeLogger());
		this.recordIOHandler = new IRecordIOHandler(engine.getRecordIOHandler());
		this.sessionController = new ISessionController(engine.getSessionController());
		this.transportHandler = new ITransportHandler(engine.getTransportHandler());
		this.recordStateProvider = new IRecordStateProvider(engine.getRecordStateProvider());
	}
	
	/**
	 * Gets the record change logger.
	 *
	 * @return the record change logger
	 */
	public IRecordChangeLogger getRecordChangeLogger() {
		return recordChangeLogger;
	}
	
	/**
	 * Gets the record io handler.
	 *
	 * @return the record io handler
	 */
	public IRecordIOHandler getRecordIOHandler() {
		return recordIOHandler;
	}
	
	/**
	 * Gets the session controller.
	 *
	 * @return the session controller
	 */
	public ISessionController getSessionController() {
		return sessionController;
	}
	
	/**
	 * Gets the transport handler.
	 *
	 * @return the transport handler
	 */
	public ITransportHandler getTransportHandler() {
		return transportHandler;
	}

	/**
	 * Gets the record state provider.
	 *
	 * @return the record state provider
	 */
	public IRecordStateProvider getRecordStateProvider() {
		return recordStateProvider;
	}
}
