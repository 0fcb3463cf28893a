package pririlin.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.xml.soap.MessageFactory;

import org.junit.Test;

/**
 * Reading resource decorators from a SOAP response, three element levels below the body.
 */
public class ResourceDecoratorMapGeneratorTest
{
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
      Map<String, ResourceDecorator> map = convert( "<decorators><uri>urn:a</uri><label>First</label></decorators>"
                                                    + "<decorators><uri>urn:a</uri><label>Second</label></decorators>" );
      assertEquals( 1, map.size() );
      assertEquals( "First", map.get( "urn:a" ).getLabel() );
   }


   @Test
   public void selectionMatchesBySubstringAndABadDateStaysNull() throws Exception
   {
      Map<String, ResourceDecorator> map = convert(
         "<decorators><uri>urn:a</uri><selected>is true</selected><date>2008-03-15T10:30:00.000+0000</date></decorators>"
         + "<decorators><uri>urn:b</uri><selected>false</selected><date>15 March 2008</date></decorators>"
         + "<decorators><uri>urn:c</uri><selected>maybe</selected></decorators>" );
      assertTrue( map.get( "urn:a" ).isSelected() );
      assertEquals( Date.from( Instant.parse( "2008-03-15T10:30:00Z" ) ), map.get( "urn:a" ).getDate() );
      assertFalse( map.get( "urn:b" ).isSelected() );
      assertNull( map.get( "urn:b" ).getDate() );
      assertFalse( map.get( "urn:c" ).isSelected() );
   }


   @Test
   public void edgeDecoratorsAreFilled() throws Exception
   {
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
   }
}
