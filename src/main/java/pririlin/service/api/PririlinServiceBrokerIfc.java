package pririlin.service.api;

import java.util.Map;
import java.util.Set;

/**
 * This interface represents the general contract that any class which can act as a <code>Pririlin Service
 * Broker</code> must support.
 */
public interface PririlinServiceBrokerIfc
{
   /**
    * @return boolean - has anything changed, e.g., set of nodes, selection state?
    */
   boolean hasAnythingChanged()
      throws PririlinServiceBrokerException;


   /**
    * delete all selected resources
    */
   void deleteSelectedNodes()
      throws PririlinServiceBrokerException;


   /**
    * deselect all nodes
    */
   void deselectAllNodes()
      throws PririlinServiceBrokerException;


   /**
    * deselect specified nodes
    *
    * @param uris Set - the uris to deselect
    */
   void deselectNodes( Set<String> uris )
      throws PririlinServiceBrokerException;


   /**
    * dip selected nodes
    *
    * @return Set - the uris of the new nodes
    */
   Set<String> dipSelectedNodes()
      throws PririlinServiceBrokerException;


   /**
    * expand selected nodes
    *
    * @return Set - the uris of the new nodes
    */
   Set<String> expandSelectedNodes()
      throws PririlinServiceBrokerException;


   /**
    * @param uris Set - the uris
    *
    * @return Map - the resource decorators
    */
   Map<String, ResourceDecorator> getResourceDecorators( Set<String> uris )
      throws PririlinServiceBrokerException;


   /**
    * @param uris Set - the uris
    *
    * @return Map - the resource details
    */
   Map<String, ResourceDetails> getResourceDetails( Set<String> uris )
      throws PririlinServiceBrokerException;


   /**
    * @return Set - the set of selected nodes.
    */
   Set<String> getSelectedURIs()
      throws PririlinServiceBrokerException;


   /**
    * @return Set - the set of nodes.
    */
   Set<String> getURIs()
      throws PririlinServiceBrokerException;


   /**
    * queries for the given term
    *
    * @param query String the query
    *
    * @return Set - the uris
    */
   Set<String> query( String query )
      throws PririlinServiceBrokerException;


   /**
    * select all nodes
    */
   void selectAllNodes()
      throws PririlinServiceBrokerException;


   /**
    * select specified nodes
    *
    * @param uris Set - the uris to select
    */
   void selectNodes( Set<String> uris )
      throws PririlinServiceBrokerException;


   /**
    * set configuration parameters
    *
    * @param tempDS String - the temporary data source name, or null to create one
    * @param baseUrl String - the base URL of the services
    * @param publicKey String - the public key, or null for none
    *
    * @return result String
    */
   String setConfigurationParameters( String tempDS, String baseUrl,
                                      String publicKey )
      throws PririlinServiceBrokerException;
}
