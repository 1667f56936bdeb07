/*
 * Undoable command that wires a listener from a source bean to a method of a target bean through
 * HookupManager, and records the link as a HookupWrapper in the selection's model. Undo removes
 * the listener and the record, and redo wires the link again with a new adapter and wrapper.
 * handleDo must run before handleUndo, because undo uses the adapter that handleDo stores.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.beans.EventSetDescriptor;
import java.lang.reflect.Method;

/** Hooks up a method to an event */

public class EventHookupCreateCommand  extends Command 
{
    private static boolean debug = false ;

    BeanSelection selection ;
    EventSetDescriptor esd ;
    Method listenerMethod ;
    Object source, target ;
    Method targetMethod ;

    /**
     * Listener object returned by HookupManager.hookup, kept so that undo can pass it to the
     * remove-listener method.
     */
    Object adapter ;

    HookupWrapper hookupwrapper;


    public EventHookupCreateCommand() 
    {
           
    }


    public EventHookupCreateCommand( BeanSelection s, EventSetDescriptor esd, Method listenerMethod, Object source, Object target, Method targetMethod ) 
    {
        super( "Create Event Hookup", 2 ) ;
    
        debug( "creating EventHookupCreateCommand" ) ;

	this.selection = s ;
	this.esd = esd ;
	this.listenerMethod = listenerMethod ;
	this.source = source ;
	this.target = target ;
	this.targetMethod = targetMethod ;
    }


    
    protected void handleDo()
    {
	BeanFactoryModel m = (BeanFactoryModel)selection.getModel() ;

	debug( "handleDo, calling HookupManager.hookup" ) ;

	adapter = HookupManager.hookup( esd, listenerMethod, source, target, targetMethod ) ;
        // The wrapper label joins the two method names, for example actionPerformed--->start.
        hookupwrapper  = new HookupWrapper( HookupWrapper.EVENT_HOOKUP, source, target, listenerMethod.getName() + "--->" +  targetMethod.getName() ) ;
        m.addHookup( hookupwrapper ) ;
    }// end handleDo

    protected void handleUndo()
    {
      BeanFactoryModel m = (BeanFactoryModel)selection.getModel() ;

      Object [] args = {adapter};
      debug( "handleUndo, calling " + esd.getRemoveListenerMethod() ) ;
      debug( "            removing " + adapter ) ;
    
      try{
        esd.getRemoveListenerMethod().invoke( source, args );
        // Runs only after the listener removal succeeds, so when removal fails the record stays in
        // the model.
        m.removeHookup( hookupwrapper );
      }catch( Exception e ){
	System.err.println( "EventHookupCreate undo caught " + e );
      }
    }// end handleUndo
  
    protected void handleRedo()
    {
        this.handleDo(); 
    }// end handleRedo
    
    private static void debug( String msg )
    {
       if ( debug == true )
          System.err.println( "EventHookupCreateCommand:: " + msg );
    }
}
