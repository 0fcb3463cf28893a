/*
 * Runs the in-memory broker, chosen through the factory, and checks the sizes that query, dip and
 * expand return. It also checks the shape of the details trees and what deleting the selection
 * leaves behind. The factory class is shared state, so it is set back to the SOAP broker after
 * each test.
 */
package pririlin.service.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.api.ResourceDetails;
import pririlin.service.factory.PririlinServiceBrokerFactory;
import pririlin.service.soap.PririlinServiceBrokerSOAP;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The in-memory broker, chosen through the factory.
 */
public class PririlinServiceBrokerStubTest
{
   @After
   public void restoreSoapBroker()
   {
      PririlinServiceBrokerFactory.setClass( PririlinServiceBrokerSOAP.class );
   }


   @Test
   public void queryDipExpandDetailsAndDelete() throws Exception
   {
      PririlinServiceBrokerFactory.setClass( PririlinServiceBrokerStub.class );
      PririlinServiceBrokerIfc broker = PririlinServiceBrokerFactory.getInstance();
      // query answers three nodes for this keyword, and dip on all of them answers three more.
      // Expanding the whole selection then answers sixty new nodes.
      assertEquals( 3, broker.query( "anything" ).size() );
      broker.selectAllNodes();
      Set<String> dipped = broker.dipSelectedNodes();
      assertEquals( 3, dipped.size() );
      broker.selectAllNodes();
      Set<String> expanded = broker.expandSelectedNodes();
      assertEquals( 60, expanded.size() );

      // Two dipped URIs form the details request. Each tree's first child must have one child,
      // labelled Label4 = Label4.
      Iterator<String> two = dipped.iterator();
      Set<String> uris = new HashSet<String>();
      uris.add( two.next() );
      uris.add( two.next() );
      Map<String, ResourceDetails> details = broker.getResourceDetails( uris );
      assertEquals( uris, details.keySet() );
      for( ResourceDetails entry : details.values() )
      {
         ResourceDetails first = entry.getChildren().get( 0 );
         assertEquals( 1, first.getChildren().size() );
         assertEquals( "Label4 = Label4", first.getChildren().get( 0 ).getLabel() );
      }

      // Only the selection made before expanding is deleted, so exactly the expanded nodes remain
      // and nothing stays selected.
      broker.deleteSelectedNodes();
      assertEquals( expanded, broker.getURIs() );
      assertTrue( broker.getSelectedURIs().isEmpty() );
   }
}
