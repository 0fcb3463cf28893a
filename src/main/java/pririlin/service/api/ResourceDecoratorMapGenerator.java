package pririlin.service.api;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

/**
 * Converts SOAP responses into maps of resource decorators keyed by uri.
 */
public class ResourceDecoratorMapGenerator
{
   // ########################################
   // private members
   // ########################################

   /**
    * the XML formatter for XMLGregorianCalendar dates.
    */
   private final static SimpleDateFormat XML_FORMATTER = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );

   // ########################################
   // static initializer
   // ########################################
   static
   {
      // set the timezone as GMT + 0
      XML_FORMATTER.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
   }


   /**
    * convert a SOAPMessage into a Map of ResourceDecorators
    *
    * @param response SOAPMessage - the message
    *
    * @return Map - the resource decorators
    */
   public static Map<String, ResourceDecorator> convert( SOAPMessage response )
      throws SOAPException
   {
      ResourceDecorator rd = new ResourceDecorator();
      Map<String, ResourceDecorator> map = new HashMap<String, ResourceDecorator>();

      // Carries across decorators. A decorator with no uri element of its own still sees the
      // previous uri, which is already mapped, so that decorator is never stored.
      String currentUri = "";

      @SuppressWarnings("unchecked")
      Iterator<SOAPElement> elems = (Iterator) response.getSOAPBody().getChildElements();
      // Decorators sit three element levels below the SOAP body. Only children at the fourth level
      // are read as attributes.
      while( elems.hasNext() )
      {
         SOAPElement oneElem = elems.next();

         @SuppressWarnings("unchecked")
         Iterator<SOAPElement> decs = (Iterator) oneElem.getChildElements();
         while( decs.hasNext() )
         {
            SOAPElement dec = decs.next();

            @SuppressWarnings("unchecked")
            Iterator<SOAPElement> decorators = (Iterator) dec.getChildElements();
            while( decorators.hasNext() )
            {
               // A fresh decorator for each element, so attributes never leak from one resource
               // into the next.
               rd = new ResourceDecorator();

               SOAPElement decorator = decorators.next();

               @SuppressWarnings("unchecked")
               Iterator<SOAPElement> atts = (Iterator) decorator.getChildElements();
               while( atts.hasNext() )
               {
                  SOAPElement att = atts.next();

                  // Each attribute is tested against every name in turn, and at most one matches.
                  // An unrecognised name changes nothing.
                  if( att.getLocalName() == "uri" )
                  {
                     currentUri = att.getValue();
                     rd.setUri( currentUri );
                  }
                  if( att.getLocalName() == "originallySelected" )
                  {
                     // Only the exact strings "true" and "false" are honoured. Any other value
                     // leaves the default false.
                     if( "true".equals( att.getValue() ) )
                     {
                        rd.setOriginallySelected( true );
                     }
                     if( "false".equals( att.getValue() ) )
                     {
                        rd.setOriginallySelected( false );
                     }
                  }
                  if( att.getLocalName() == "selected" )
                  {
                     // Matches by substring, unlike the exact tests for originallySelected and
                     // treeRendered. Any value containing "true" counts as selected, and "true" is
                     // checked first.
                     if( att.getValue().contains( "true" ) )
                     {
                        rd.setSelected( true );
                     }
                     else if( att.getValue().contains( "false" ) )
                     {
                        rd.setSelected( false );
                     }
                     else
                     {
                        System.err.println( "resource decorator selection property was not set.  "
                                            + "the value received was: " + att.getValue() );
                     }
                  }
                  if( att.getLocalName() == "treeRendered" )
                  {
                     if( "true".equals( att.getValue() ) )
                     {
                        rd.setTreeRendered( true );
                     }
                     if( "false".equals( att.getValue() ) )
                     {
                        rd.setTreeRendered( false );
                     }
                  }
                  if( att.getLocalName() == "label" )
                  {
                     rd.setLabel( att.getValue() );
                  }
                  if( att.getLocalName() == "description" )
                  {
                     rd.setDescription( att.getValue() );
                  }
                  if( att.getLocalName() == "icon" )
                  {
                     rd.setIcon( att.getValue() );
                  }
                  if( att.getLocalName() == "date" )
                  {
                     try
                     {
                        // The pattern needs milliseconds and a numeric zone offset such as +0000.
                        // A parse failure leaves the date null rather than failing the whole
                        // response.
                        rd.setDate( XML_FORMATTER.parse( att.getValue() ) );
                     }
                     catch( Exception e )
                     {
                        // an unparseable date leaves the date unset
                     }
                  }
                  if( att.getLocalName() == "color" )
                  {
                     rd.setDatasourceColor( att.getValue() );
                  }
                  if( att.getLocalName() == "latitude" )
                  {
                     rd.setLatitude( att.getValue() );
                  }
                  if( att.getLocalName() == "longitude" )
                  {
                     rd.setLongitude( att.getValue() );
                  }
                  if( att.getLocalName() == "type" )
                  {
                     rd.setType( att.getValue() );
                  }
                  if( att.getLocalName() == "associatedUris" )
                  {
                     // Each associatedUris element carries one uri, and repeated elements
                     // accumulate into the set.
                     rd.getAssociatedUris().add( att.getValue() );
                  }
                  if( att.getLocalName() == "edgeDecorators" )
                  {
                     @SuppressWarnings("unchecked")
                     Iterator<SOAPElement> edge = (Iterator) att.getChildElements();
                     // One edge decorator per edgeDecorators element. Its child elements fill it,
                     // and unknown children are ignored.
                     EdgeDecorator ed = new EdgeDecorator();

                     while( edge.hasNext() )
                     {
                        SOAPElement edgeElem = edge.next();

                        if( edgeElem.getLocalName() == "color" )
                        {
                           ed.setColor( edgeElem.getValue() );
                        }
                        if( edgeElem.getLocalName() == "fromUri" )
                        {
                           ed.setFromUri( edgeElem.getValue() );
                        }
                        if( edgeElem.getLocalName() == "label" )
                        {
                           ed.setLabel( edgeElem.getValue() );
                        }
                        if( edgeElem.getLocalName() == "roles" )
                        {
                           ed.getRoles().add( edgeElem.getValue() );
                        }
                        if( edgeElem.getLocalName() == "subLabels" )
                        {
                           ed.getSubLabels().add( edgeElem.getValue() );
                        }
                        if( edgeElem.getLocalName() == "toUri" )
                        {
                           ed.setToUri( edgeElem.getValue() );
                        }
                     }

                     rd.getEdgeDecorators().add( ed );
                  }

                  // The first decorator seen for a uri wins, and later ones with the same uri are
                  // parsed but dropped. The stored object is the same rd instance, so attributes
                  // that follow the uri still reach the mapped entry.
                  if( !StringUtils.isBlank( currentUri ) && !map.containsKey( currentUri ) )
                  {
                     map.put( currentUri, rd );
                  }
               }
            } // while(still more 'decorators'....
         } // while(still 'decs')
      } // while( still there are 'elems'...

      // Empty when the body has no decorators or none carry a non-blank uri.
      return map;
   }
}
