/*
 * Holds one lazily built broker whose class can be swapped and defaults to the SOAP broker.
 * getInstance creates it by reflection on first use and then returns the same object. setClass
 * replaces the class and drops the cached object, so the next getInstance builds the new type.
 * resetInstance rebuilds at once.
 */
package pririlin.service.factory;

import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.soap.PririlinServiceBrokerSOAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PririlinServiceBrokerFactory
{
    private static Log logger = LogFactory.getLog( PririlinServiceBrokerFactory.class );
    private static PririlinServiceBrokerIfc instance    = null;
    private static Class<? extends PririlinServiceBrokerIfc> instanceClass = PririlinServiceBrokerSOAP.class;
    
    public synchronized static PririlinServiceBrokerIfc getInstance()
    {
        if ( instance == null )
        {
            try 
            {
                // newInstance needs an accessible no-argument constructor. On any failure the
                // error is logged and rethrown with only its message, and instance stays null, so
                // a later call tries again.
                instance = instanceClass.newInstance() ;
            } 
            catch (Exception e) 
            {
                logger.error("Error creating instance: " + e.getMessage());
                throw new RuntimeException("Error creating instance: " + e.getMessage());
            } 
        }
        return instance;
    }
    
    public synchronized static void resetInstance()
    {
        instance = null; 
        // Rebuilds eagerly, so a failing constructor shows up here rather than on the next
        // getInstance.
        getInstance();
    }
    
    public static void setClass(Class<? extends PririlinServiceBrokerIfc> cls)
    {
        instanceClass = cls;
        instance = null; 
    }
}
