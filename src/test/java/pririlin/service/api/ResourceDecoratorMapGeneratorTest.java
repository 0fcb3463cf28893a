/*
 * Feeds hand-written SOAP responses to ResourceDecoratorMapGenerator.convert and checks the map of
 * decorators it returns, keyed by URI. A helper wraps decorator elements so they sit three element
 * levels below the body. The tests cover duplicate URIs, selection and date parsing, edge
 * decorators, and element names that carry a namespace prefix. One test also runs many conversions
 * on several threads at once.
 */
package pririlin.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

/**
 * Reading resource decorators from a SOAP response, three element levels below the body.
 */
public class ResourceDecoratorMapGeneratorTest
{
   /**
    * Builds the envelope as text, nesting executeResponse, then return, then the given decorators.
    * It parses the UTF-8 bytes through a SAAJ MessageFactory with no MIME headers, so each test
    * supplies only the decorator elements.
    */
   private static Map<String, ResourceDecorator> convert( String decorators ) throws Exception
   {
      String xml = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                   + "<ns:executeResponse xmlns:ns=\"urn:test\"><return>" + decorators + "</return></ns:executeResponse>"
                   + "</S:Body></S:Envelope>";
      return ResourceDecoratorMapGenerator.convert(
         MessageFactory.newInstance().createMessage( null, new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) ) );
   }


   @Test
   public void theFirstDecoratorOfAUriWins() throws Exception
   {
      // Two decorators share urn:a, but the map keeps a single entry holding the earlier label, so
      // a later duplicate does not overwrite it.
      Map<String, ResourceDecorator> map = convert( "<decorators><uri>urn:a</uri><label>First</label></decorators>"
                                                    + "<decorators><uri>urn:a</uri><label>Second</label></decorators>" );
      assertEquals( 1, map.size() );
      assertEquals( "First", map.get( "urn:a" ).getLabel() );
   }


   @Test
   public void selectionMatchesBySubstringAndABadDateStaysNull() throws Exception
   {
      // selected is expected true whenever its text contains true, so "is true" selects and
      // "maybe" does not. A date not in ISO form leaves getDate null instead of failing the
      // conversion. The third date, written with a plus-one-hour offset, must equal the first
      // instant, which is written in UTC one hour earlier.
      Map<String, ResourceDecorator> map = convert(
         "<decorators><uri>urn:a</uri><selected>is true</selected><date>2008-03-15T10:30:00.000Z</date></decorators>"
         + "<decorators><uri>urn:b</uri><selected>false</selected><date>15 March 2008</date></decorators>"
         + "<decorators><uri>urn:c</uri><selected>maybe</selected><date>2008-03-15T11:30:00.000+01:00</date></decorators>" );
      assertTrue( map.get( "urn:a" ).isSelected() );
      assertEquals( Date.from( Instant.parse( "2008-03-15T10:30:00Z" ) ), map.get( "urn:a" ).getDate() );
      assertFalse( map.get( "urn:b" ).isSelected() );
      assertNull( map.get( "urn:b" ).getDate() );
      assertFalse( map.get( "urn:c" ).isSelected() );
      assertEquals( map.get( "urn:a" ).getDate(), map.get( "urn:c" ).getDate() );
   }


   @Test
   public void edgeDecoratorsAreFilled() throws Exception
   {
      // One decorator carries every edge field. Roles are compared as a set and subLabels as a
      // list in document order.
      Map<String, ResourceDecorator> map = convert(
         "<decorators><uri>urn:a</uri><associatedUris>urn:b</associatedUris><edgeDecorators><fromUri>urn:a</fromUri>"
         + "<toUri>urn:b</toUri><label>knows</label><color>#000000</color><roles>r1</roles><roles>r2</roles>"
         + "<subLabels>s1</subLabels><subLabels>s2</subLabels></edgeDecorators></decorators>" );
      ResourceDecorator decorator = map.get( "urn:a" );
      assertEquals( new HashSet<String>( Arrays.asList( "urn:b" ) ), decorator.getAssociatedUris() );
      EdgeDecorator edge = decorator.getEdgeDecorators().iterator().next();
      assertEquals( "urn:a urn:b knows #000000", edge.getFromUri() + " " + edge.getToUri() + " " + edge.getLabel() + " "
                                                 + edge.getColor() );
      assertEquals( new HashSet<String>( Arrays.asList( "r1", "r2" ) ), edge.getRoles() );
      assertEquals( Arrays.asList( "s1", "s2" ), edge.getSubLabels() );
      // Java serialization throws if the decorator, or anything it holds such as its edge
      // decorators, is not serializable.
      new ObjectOutputStream( new ByteArrayOutputStream() ).writeObject( decorator );
   }


   @Test
   public void namesAreMatchedByValueInAResponseBuiltInMemory() throws Exception
   {
      // Builds the response in memory instead of parsing text, and gives uri and label a namespace
      // prefix that their parents lack. The label must still be found, so the expected match does
      // not depend on that prefix.
      SOAPMessage response = MessageFactory.newInstance().createMessage();
      SOAPElement decorator = response.getSOAPBody().addChildElement( "executeResponse", "ns", "urn:test" )
         .addChildElement( "return" ).addChildElement( "decorators" );
      decorator.addChildElement( "uri", "ns", "urn:test" ).addTextNode( "urn:a" );
      decorator.addChildElement( "label", "ns", "urn:test" ).addTextNode( "A" );
      assertEquals( "A", ResourceDecoratorMapGenerator.convert( response ).get( "urn:a" ).getLabel() );
   }


   @Test
   public void concurrentConversionsParseEveryDate() throws Exception
   {
      // Eight threads each convert a date a hundred times, every thread with its own hour from ten
      // to seventeen. Any interference between concurrent conversions would show up as a wrong
      // date in some thread.
      final List<Throwable> failures = Collections.synchronizedList( new ArrayList<Throwable>() );
      List<Thread> threads = new ArrayList<Thread>();
      for( int t = 0; t < 8; t++ )
      {
         final String hour = String.format( "%02d", 10 + t );
         threads.add( new Thread()
         {
            public void run()
            {
               try
               {
                  for( int i = 0; i < 100; i++ )
                  {
                     Date date = convert( "<decorators><uri>urn:a</uri><date>2008-03-15T" + hour + ":30:00.000Z</date></decorators>" )
                        .get( "urn:a" ).getDate();
                     assertEquals( Date.from( Instant.parse( "2008-03-15T" + hour + ":30:00Z" ) ), date );
                  }
               }
               catch( Throwable e )
               {
                  // Failures are collected instead of thrown, because an error raised in a thread
                  // other than the test's own would not fail the test.
                  failures.add( e );
               }
            }
         } );
      }
      for( Thread thread : threads )
      {
         thread.start();
      }
      for( Thread thread : threads )
      {
         thread.join();
      }
      // Comparing with the text [] makes the failure message list every collected failure.
      assertEquals( "[]", failures.toString() );
   }
}
