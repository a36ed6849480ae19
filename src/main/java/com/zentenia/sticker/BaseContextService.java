/*
 * Abstract base that holds an Android Context and a console logger tagged with the concrete
 * subclass's simple name, and gives subclasses a dispose hook.
 */
package com.zentenia.sticker;

import android.content.Context;

import com.aviary.android.feather.headless.utils.IDisposable;
import com.aviary.android.feather.library.log.LoggerFactory;

public abstract class BaseContextService implements IDisposable {
	/**
	 * Base Context.
	 */
    private Context mContext;
    /**
	 * Context logger.
	 */
    protected LoggerFactory.Logger logger;
    
    protected BaseContextService( Context context ){
    	mContext = context;
    	logger = LoggerFactory.getLogger( getClass().getSimpleName(), LoggerFactory.LoggerType.ConsoleLoggerType );
    }
    
    public Context getBaseContext(){
    	return mContext;
    }

    @Override
    abstract public void dispose();

    public void internalDispose() {
    	logger.info( "internalDispose" );
		
    	// dispose runs first so subclasses can still reach the context and logger; afterward
    	// getBaseContext returns null.
    	dispose();
    	mContext = null;
    	logger = null;
    }

}
