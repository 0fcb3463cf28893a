package pririlin.service.api;

/**
 * This exception wraps all exceptions and errors thrown by the {@link PririlinServiceBrokerIfc} implementations.
 */
public class PririlinServiceBrokerException extends Exception
{
   /**
    * Constructs the object
    *
    * @param message String - the message
    */
   public PririlinServiceBrokerException( String message )
   {
      super( message );
   }


   /**
    * Constructs the object
    *
    * @param message String - the message
    * @param cause Throwable - the cause
    */
   public PririlinServiceBrokerException( String message, Throwable cause )
   {
      // Passing the cause on keeps the underlying exception and its stack trace reachable through
      // getCause().
      super( message, cause );
   }
}
