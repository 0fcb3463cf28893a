/*
 * Checks that AlgorithmManagerServiceConfiguration and MetadataManagerServiceConfiguration pick
 * the direct service when the public key is null. For any other key, the empty string included,
 * they pick the Proxy service, each with its own namespace.
 */
package pririlin.service.soap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The connection parameters of the direct and the Proxy services.
 */
public class ServiceConfigurationTest
{
   /**
    * All four values derive from one service name: the endpoint is base plus name plus ?wsdl, the
    * port is name plus Port, and the service is name plus Service.
    */
   private static void assertService( ServiceConfiguration configuration, String name, String namespace )
   {
      assertEquals( "http://host:8080/" + name + "?wsdl", configuration.getServiceEndpoint() );
      assertEquals( name + "Port", configuration.getDataManagerPort() );
      assertEquals( name + "Service", configuration.getDataManagerService() );
      assertEquals( namespace, configuration.getServiceNamespace() );
   }


   @Test
   public void aPublicKeyChoosesTheProxyServices()
   {
      String base = "http://host:8080/";
      assertService( new AlgorithmManagerServiceConfiguration( base, null ), "AlgorithmManager",
                     "http://algorithm.client.ejb.pririlin/" );
      assertService( new AlgorithmManagerServiceConfiguration( base, "" ), "AlgorithmManagerProxy",
                     "http://proxy.algorithm.client.ejb.pririlin/" );
      assertService( new MetadataManagerServiceConfiguration( base, null ), "MetadataManager",
                     "http://api.metadata.pririlin/" );
      assertService( new MetadataManagerServiceConfiguration( base, "key" ), "MetadataManagerProxy",
                     "http://proxy.metadata.client.ejb.pririlin/" );
   }
}
