/*
 * Exercises the SOAP broker end to end against one ManagerServicesStub, started for the whole
 * class over the Turtle files in stubs/data. Before each test the factory is pointed at
 * PririlinServiceBrokerSOAP and its instance is configured with no temporary data source name, so
 * the broker makes a new one and starts with no nodes. The tests then call query, selection,
 * expand, dip, delete, decorator and details methods and compare the URI sets with resources of
 * the two sample namespaces. Some tests reset the factory to get a second broker, which can share
 * a temporary data source by name.
 */
package pririlin.service.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import pririlin.service.api.EdgeDecorator;
import pririlin.service.api.PririlinServiceBrokerException;
import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.api.ResourceDecorator;
import pririlin.service.api.ResourceDetails;
import pririlin.service.factory.PririlinServiceBrokerFactory;
import pririlin.stubs.ManagerServicesStub;

import java.io.File;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the SOAP broker, taken from the factory and run against the stand-in services with
 * the sample data of stubs/data.
 */
public class PririlinServiceBrokerSOAPTest
{
   /**
    * Namespaces of the two sample data sources; every node URI is one of these followed by a local
    * name.
    */
   private static final String REPORTS = "http://example.org/reports#";
   private static final String REGISTRY = "http://example.org/registry#";

   /**
    * Shared by all tests and stopped once after the last one; each broker reaches it through
    * getBaseUrl.
    */
   private static ManagerServicesStub services;
   private PririlinServiceBrokerIfc broker;


   @BeforeClass
   public static void startServices() throws Exception
   {
      // Built with port 0 and the stubs/data folder, which is resolved against the working
      // directory.
      services = new ManagerServicesStub( 0, new File( "stubs/data" ) );
   }


   @AfterClass
   public static void stopServices()
   {
      services.stop();
   }


   @Before
   public void configureBroker() throws Exception
   {
      // The factory keeps its chosen class between tests, so the class is set explicitly before
      // taking the instance.
      PririlinServiceBrokerFactory.setClass( PririlinServiceBrokerSOAP.class );
      broker = PririlinServiceBrokerFactory.getInstance();
      // A null temporary data source name asks the broker to create one; the returned name is not
      // needed here.
      broker.setConfigurationParameters( null, services.getBaseUrl(), null );
   }


   private static Set<String> set( String... values )
   {
      return new HashSet<String>( Arrays.asList( values ) );
   }


   /**
    * Resets the factory so that getInstance yields a broker other than the field, then configures
    * it with the given name. The assertion checks the contract: with null the call returns a newly
    * made name, otherwise it returns the name it was given.
    */
   private static PririlinServiceBrokerIfc newBroker( String tempDS ) throws Exception
   {
      PririlinServiceBrokerFactory.resetInstance();
      PririlinServiceBrokerIfc other = PririlinServiceBrokerFactory.getInstance();
      String configured = other.setConfigurationParameters( tempDS, services.getBaseUrl(), null );
      assertTrue( tempDS == null ? configured != null : tempDS.equals( configured ) );
      return other;
   }


   /**
    * Matches a direct child by exact label. The AssertionError includes the parent's text, so a
    * wrong tree is visible in the failure.
    */
   private static ResourceDetails child( ResourceDetails details, String label )
   {
      for( ResourceDetails child : details.getChildren() )
      {
         if( label.equals( child.getLabel() ) )
         {
            return child;
         }
      }
      throw new AssertionError( "no child " + label + " in " + details );
   }


   @Test
   public void configuringCreatesATemporaryDataSourceOrKeepsTheGivenOne() throws Exception
   {
      // Configuring again with null creates a second temporary data source, and its name is kept.
      // After querying alice through it, a broker built with that name sees alice's node, while a
      // broker built with null sees none. Two brokers given TempDSshared see the same nodes.
      String created = broker.setConfigurationParameters( null, services.getBaseUrl(), null );
      broker.query( "alice" );
      assertEquals( set( REPORTS + "alice" ), newBroker( created ).getURIs() );
      assertTrue( newBroker( null ).getURIs().isEmpty() );

      newBroker( "TempDSshared" ).query( "alice" );
      assertEquals( set( REPORTS + "alice" ), newBroker( "TempDSshared" ).getURIs() );
   }


   @Test
   public void publicKeySendsEveryCallThroughTheProxyServices() throws Exception
   {
      // Records the message of every log record that the service logger passes on while the public
      // key is set.
      final List<String> calls = Collections.synchronizedList( new ArrayList<String>() );
      Handler handler = new Handler()
      {
         public void publish( LogRecord record )
         {
            calls.add( record.getMessage() );
         }


         public void flush()
         {
         }


         public void close()
         {
         }
      };
      // The logger is named after ManagerServicesStub, and lowering its level to FINE lets the
      // per-call records reach the handler.
      Logger log = Logger.getLogger( ManagerServicesStub.class.getName() );
      log.setLevel( Level.FINE );
      log.addHandler( handler );
      try
      {
         broker.setConfigurationParameters( null, services.getBaseUrl(), "public key" );
         assertEquals( set( REPORTS + "alice" ), broker.query( "alice" ) );
      }
      finally
      {
         // Removing the handler and clearing the level in finally keeps later tests from logging
         // into this list or at FINE.
         log.removeHandler( handler );
         log.setLevel( null );
      }
      // A metadata call and the keyword call must both have gone to Proxy services, and the loop
      // checks that no call reached any other service.
      assertTrue( calls.contains( "MetadataManagerProxy: getLocalDataSourceNames" ) );
      assertTrue( calls.contains( "AlgorithmManagerProxy: executeKeyword" ) );
      for( String call : calls )
      {
         assertTrue( call, call.startsWith( "AlgorithmManagerProxy: " ) || call.startsWith( "MetadataManagerProxy: " ) );
      }
   }


   @Test
   public void queryFindsTheLiteralsOfEveryDataSourceIgnoringCase() throws Exception
   {
      // HARBOUR in capitals still matches. The result joins hits from both data sources: three
      // reports resources and one registry resource.
      assertEquals( set( REPORTS + "alice", REPORTS + "harbour", REPORTS + "meeting", REGISTRY + "kestrel" ),
                    broker.query( "HARBOUR" ) );
   }


   @Test
   public void uriListHoldsOnlyTheLastQuerysNodes() throws Exception
   {
      // The second query replaces the first one's nodes instead of adding to them, so only
      // licence42 remains.
      broker.query( "harbour" );
      broker.query( "licence" );
      assertEquals( set( REGISTRY + "licence42" ), broker.getURIs() );
   }


   @Test
   public void selectNodesAndSelectAll() throws Exception
   {
      broker.query( "harbour" );
      broker.selectNodes( set( REPORTS + "alice" ) );
      assertEquals( set( REPORTS + "alice" ), broker.getSelectedURIs() );

      broker.selectAllNodes();
      assertEquals( broker.getURIs(), broker.getSelectedURIs() );
   }


   @Test
   public void deselectNodesAndDeselectAll() throws Exception
   {
      broker.query( "harbour" );
      broker.selectAllNodes();
      // Starting from all four query nodes, deselecting alice leaves three selected;
      // deselectAllNodes then clears the rest.
      broker.deselectNodes( set( REPORTS + "alice" ) );
      assertEquals( set( REPORTS + "harbour", REPORTS + "meeting", REGISTRY + "kestrel" ), broker.getSelectedURIs() );

      broker.deselectAllNodes();
      assertTrue( broker.getSelectedURIs().isEmpty() );
   }


   @Test
   public void expandAddsTheNeighboursOfTheSelection() throws Exception
   {
      broker.query( "alice" );
      broker.selectAllNodes();
      // Expanding alice returns only the neighbours that were new to the node list, while getURIs
      // afterwards holds alice and those neighbours.
      assertEquals( set( REPORTS + "harbour", REPORTS + "bob", REPORTS + "meeting" ), broker.expandSelectedNodes() );
      assertEquals( set( REPORTS + "alice", REPORTS + "harbour", REPORTS + "bob", REPORTS + "meeting" ), broker.getURIs() );
   }


   @Test
   public void dipFindsTheSameLabelsInEveryDataSource() throws Exception
   {
      // There is no query first, and the selection holds one node from each data source. dip
      // answers bob and kestrel from both sources, which the sample data labels like the selected
      // nodes.
      broker.selectNodes( set( REPORTS + "harbour", REGISTRY + "carter" ) );
      assertEquals( set( REPORTS + "bob", REGISTRY + "kestrel" ), broker.dipSelectedNodes() );
   }


   @Test
   public void deleteSelectedRemovesTheSelectedNodes() throws Exception
   {
      broker.query( "harbour" );
      broker.selectNodes( set( REPORTS + "alice" ) );
      // Deleting alice leaves the other three nodes, and the selection is emptied.
      broker.deleteSelectedNodes();
      assertEquals( set( REPORTS + "harbour", REPORTS + "meeting", REGISTRY + "kestrel" ), broker.getURIs() );
      assertTrue( broker.getSelectedURIs().isEmpty() );
   }


   @Test
   public void resourceDecoratorsComeFromTheData() throws Exception
   {
      broker.query( "harbour" );
      broker.selectNodes( set( REPORTS + "alice" ) );
      // Asking for every node gives exactly one decorator per URI, keyed by that URI.
      Map<String, ResourceDecorator> decorators = broker.getResourceDecorators( broker.getURIs() );
      assertEquals( broker.getURIs(), decorators.keySet() );

      ResourceDecorator alice = decorators.get( REPORTS + "alice" );
      assertEquals( "Alice Barker", alice.getLabel() );
      assertEquals( "#3366CC", alice.getDatasourceColor() );
      assertEquals( REPORTS + "Person", alice.getType() );
      assertTrue( alice.isSelected() );
      // alice is associated with both harbour and meeting but has a single edge decorator, the one
      // to harbour.
      assertEquals( set( REPORTS + "harbour", REPORTS + "meeting" ), alice.getAssociatedUris() );
      assertEquals( 1, alice.getEdgeDecorators().size() );
      EdgeDecorator edge = alice.getEdgeDecorators().iterator().next();
      assertEquals( REPORTS + "alice -> " + REPORTS + "harbour worksAt",
                    edge.getFromUri() + " -> " + edge.getToUri() + " " + edge.getLabel() );

      ResourceDecorator meeting = decorators.get( REPORTS + "meeting" );
      // meeting's date arrives parsed to an instant. meeting is unselected because only alice was
      // selected.
      assertEquals( Date.from( Instant.parse( "2008-03-15T10:30:00Z" ) ), meeting.getDate() );
      assertFalse( meeting.isSelected() );

      ResourceDecorator harbour = decorators.get( REPORTS + "harbour" );
      assertEquals( "50.80 -1.10", harbour.getLatitude() + " " + harbour.getLongitude() );
      // harbour has no colour of its own in the data, so its decorator carries the fallback
      // UNKNOWN_COLOR.
      assertEquals( PririlinServiceBrokerSOAPUtils.UNKNOWN_COLOR, harbour.getDatasourceColor() );
   }


   @Test
   public void resourceDetailsAreTheTreesOfTheMaterializedData() throws Exception
   {
      broker.query( "harbour" );
      // Details come back as one tree per requested URI. A comment child carries its source as its
      // own first child, and the address blank node becomes a child with street and town in that
      // order.
      Map<String, ResourceDetails> details = broker.getResourceDetails( set( REPORTS + "alice", REPORTS + "harbour" ) );

      ResourceDetails alice = details.get( REPORTS + "alice" );
      assertEquals( "Alice Barker", alice.getLabel() );
      assertEquals( "source = Interview notes", child( alice, "comment = Harbour pilot" ).getChildren().get( 0 ).getLabel() );

      ResourceDetails address = child( details.get( REPORTS + "harbour" ), "address" );
      assertEquals( "street = 1 Quay Road", address.getChildren().get( 0 ).getLabel() );
      assertEquals( "town = Portsmouth", address.getChildren().get( 1 ).getLabel() );
   }


   @Test
   public void hasAnythingChangedReportsEachChangeOnce() throws Exception
   {
      // A freshly configured broker reports no change. Selecting makes the next call true and the
      // one after it false, so each change is reported only once.
      assertFalse( broker.hasAnythingChanged() );
      broker.selectNodes( set( REPORTS + "alice" ) );
      assertTrue( broker.hasAnythingChanged() );
      assertFalse( broker.hasAnythingChanged() );
   }


   @Test
   public void callBeforeConfigurationFailsValidation() throws Exception
   {
      // After a reset the new instance was never configured, so its first call fails with the
      // validation message.
      PririlinServiceBrokerFactory.resetInstance();
      try
      {
         PririlinServiceBrokerFactory.getInstance().getURIs();
         fail();
      }
      catch( PririlinServiceBrokerException e )
      {
         assertEquals( "The temporary data source name has not been initialized.", e.getMessage() );
      }
   }


   @Test
   public void emptyKeywordAnswersAnEmptySet() throws Exception
   {
      // An empty keyword gives an empty result and no exception.
      assertTrue( broker.query( "" ).isEmpty() );
   }


   @Test
   public void serviceFaultOrNoServiceGivesABrokerException() throws Exception
   {
      // Binding port 0 and then closing the socket gives a local port with nothing listening on
      // it. The first URL reaches the running services at an unknown path, the second reaches no
      // service, and both must surface as the same broker exception message.
      ServerSocket socket = new ServerSocket( 0 );
      String closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
      socket.close();
      for( String baseUrl : new String[] { services.getBaseUrl() + "unknown/", closedUrl } )
      {
         try
         {
            broker.setConfigurationParameters( null, baseUrl, null );
            fail( baseUrl );
         }
         catch( PririlinServiceBrokerException e )
         {
            assertEquals( "Problem occured setting the configuration parameters", e.getMessage() );
         }
      }
   }
}
