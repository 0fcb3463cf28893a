/*
 * Turns a SOAP response into a map from uri to ResourceDecorator. It walks the body three element
 * levels deep and treats each third-level element as one decorator whose child elements name its
 * fields. Each child is matched by local name and copied onto the decorator. Flags become
 * booleans, the date is parsed through a shared GMT formatter, repeated associatedUris entries
 * accumulate, and nested edgeDecorators elements become EdgeDecorator objects. The conversion
 * lives in a single static method, so callers need no instance and no setup call.
 */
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
   private final static SimpleDateFormat XML_FORMATTER = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );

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
      // Reassigned for each decorator element. The map holds the object by reference, so
      // attributes read after it has been stored still show up in the result.
      ResourceDecorator rd;
      Map<String, ResourceDecorator> map = new HashMap<String, ResourceDecorator>();

      // Declared outside all loops, so it carries the last uri seen from one decorator to the
      // next. A decorator stays out of the map until a uri that is not yet a key has been read, so
      // its uri may come at any position among its attributes. A decorator with no uri element of
      // its own is therefore never stored, because the carried uri is already a key.
      String currentUri = "";

      // Body children are outer wrappers, and the two inner loops descend further, so each body
      // child's grandchildren become decorators. The raw Iterator cast is what the unchecked
      // warning covers.
      @SuppressWarnings("unchecked")
      Iterator<SOAPElement> elems = (Iterator) response.getSOAPBody().getChildElements();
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
               // A fresh decorator for each element, so fields never carry from one decorator to
               // the next, even though currentUri does.
               rd = new ResourceDecorator();

               SOAPElement decorator = decorators.next();

               @SuppressWarnings("unchecked")
               Iterator<SOAPElement> atts = (Iterator) decorator.getChildElements();
               while( atts.hasNext() )
               {
                  SOAPElement att = atts.next();

                  if( "uri".equals( att.getLocalName() ) )
                  {
                     currentUri = att.getValue();
                     rd.setUri( currentUri );
                  }
                  // Only the exact strings "true" and "false" change the flag. Any other value
                  // leaves it unchanged, which is false by default.
                  if( "originallySelected".equals( att.getLocalName() ) )
                  {
                     if( "true".equals( att.getValue() ) )
                     {
                        rd.setOriginallySelected( true );
                     }
                     if( "false".equals( att.getValue() ) )
                     {
                        rd.setOriginallySelected( false );
                     }
                  }
                  if( "selected".equals( att.getLocalName() ) )
                  {
                     // Unlike the other flags, this check uses contains, so a padded value such as
                     // " true " still counts. A value containing neither word is reported on
                     // standard error and leaves selected unchanged.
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
                  if( "treeRendered".equals( att.getLocalName() ) )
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
                  if( "label".equals( att.getLocalName() ) )
                  {
                     rd.setLabel( att.getValue() );
                  }
                  if( "description".equals( att.getLocalName() ) )
                  {
                     rd.setDescription( att.getValue() );
                  }
                  if( "icon".equals( att.getLocalName() ) )
                  {
                     rd.setIcon( att.getValue() );
                  }
                  if( "date".equals( att.getLocalName() ) )
                  {
                     try
                     {
                        // The pattern needs milliseconds and an XML zone, Z or an offset such as
                        // +01:00. A parse failure leaves the date null rather than failing the whole
                        // response. The shared formatter is not thread-safe, so parses take turns.
                        synchronized( XML_FORMATTER )
                        {
                           rd.setDate( XML_FORMATTER.parse( att.getValue() ) );
                        }
                     }
                     catch( Exception e )
                     {
                        // an unparseable date leaves the date unset
                     }
                  }
                  if( "color".equals( att.getLocalName() ) )
                  {
                     rd.setDatasourceColor( att.getValue() );
                  }
                  if( "latitude".equals( att.getLocalName() ) )
                  {
                     rd.setLatitude( att.getValue() );
                  }
                  if( "longitude".equals( att.getLocalName() ) )
                  {
                     rd.setLongitude( att.getValue() );
                  }
                  if( "type".equals( att.getLocalName() ) )
                  {
                     rd.setType( att.getValue() );
                  }
                  // Each associatedUris element adds one uri, so repeated elements accumulate, and
                  // the backing HashSet drops duplicates.
                  if( "associatedUris".equals( att.getLocalName() ) )
                  {
                     rd.getAssociatedUris().add( att.getValue() );
                  }
                  // One EdgeDecorator is built per edgeDecorators element and added even if none
                  // of its children match. EdgeDecorator has no equals override, so two edges with
                  // identical fields are both kept in the set.
                  if( "edgeDecorators".equals( att.getLocalName() ) )
                  {
                     @SuppressWarnings("unchecked")
                     Iterator<SOAPElement> edge = (Iterator) att.getChildElements();
                     EdgeDecorator ed = new EdgeDecorator();

                     while( edge.hasNext() )
                     {
                        SOAPElement edgeElem = edge.next();

                        if( "color".equals( edgeElem.getLocalName() ) )
                        {
                           ed.setColor( edgeElem.getValue() );
                        }
                        if( "fromUri".equals( edgeElem.getLocalName() ) )
                        {
                           ed.setFromUri( edgeElem.getValue() );
                        }
                        if( "label".equals( edgeElem.getLocalName() ) )
                        {
                           ed.setLabel( edgeElem.getValue() );
                        }
                        // Repeated roles children collect in a HashSet, so duplicates are dropped.
                        // Repeated subLabels children below keep their order and duplicates in a
                        // LinkedList.
                        if( "roles".equals( edgeElem.getLocalName() ) )
                        {
                           ed.getRoles().add( edgeElem.getValue() );
                        }
                        if( "subLabels".equals( edgeElem.getLocalName() ) )
                        {
                           ed.getSubLabels().add( edgeElem.getValue() );
                        }
                        if( "toUri".equals( edgeElem.getLocalName() ) )
                        {
                           ed.setToUri( edgeElem.getValue() );
                        }
                     }

                     rd.getEdgeDecorators().add( ed );
                  }

                  // Checked after every attribute, so the decorator is stored as soon as its uri
                  // is read. The containsKey test keeps the first decorator for a uri and discards
                  // any later one that repeats it. For example, decorators with uris a, a and b
                  // give two entries, with a mapped to the first decorator.
                  if( !StringUtils.isBlank( currentUri ) && !map.containsKey( currentUri ) )
                  {
                     map.put( currentUri, rd );
                  }
               }
            } // while(still more 'decorators'....
         } // while(still 'decs')
      } // while( still there are 'elems'...

      // Empty when no decorator in the body carried a non-blank uri.
      return map;
   }
}
