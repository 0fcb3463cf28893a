/*
 * Defines the RDF properties, fallback decoration values and predicate-URI sets used by the SOAP
 * broker package, plus a helper that dumps SOAP messages. Properties from standard vocabularies
 * alias Jena's RDF, RDFS, RSS and DC constants. Custom ones are created in a static block from one
 * default model. Static initializers run in textual order, so the predicate sets filled further
 * down can read properties that were assigned above them.
 */
package pririlin.service.soap;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.RSS;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

public class PririlinServiceBrokerSOAPUtils 
{
    /**
     * These nine blank finals, and the four decoration ones declared below without initializers,
     * must each be assigned exactly once in the static block, or the class does not compile.
     */
    public static final Property CONFIDENCE;
    public static final Property CREATION_DATE;
    public static final Property CREATOR;
    public static final Property OBJECT_LABEL;
    public static final Property ROLE;
    public static final Property AGENCY_AFFILIATION;
    public static final Property SELECTED;
    public static final Property SOURCE;
    public static final Property LINK;
        
    /**
     * Reification terms (statement type, subject, predicate, object) taken directly from Jena's
     * RDF vocabulary.
     */
    public static final Property TYPE                   = RDF.type;
    public static final Property SUBJECT                = RDF.subject;
    public static final Property PREDICATE              = RDF.predicate;
    public static final Property OBJECT                 = RDF.object;
    
    /* ResourceDecorator Predicates */
    
    public static final Property DECORATION_RELATION;
    public static final Property DECORATION_LABEL               = RDFS.label; 
    public static final Property DECORATION_DESCRIPTION         = RDFS.comment; 
    public static final Property DECORATION_ICON                = RSS.image;
    public static final Property DECORATION_RSS_TITLE           = RSS.title;
    public static final Property DECORATION_RSS_DESCRIPTION     = RSS.description;
    
    public static final Property DECORATION_COLOR;
    public static final Property DECORATION_DATE                = DC.date;
    public static final Property DECORATION_LONGITUDE;
    public static final Property DECORATION_LATITUDE;

    // all custom properties are created from one shared model
    static
    {
        // The model is local and is not kept. Each Property only needs to carry its URI, and the
        // URI is what the sets below store.
        Model model = ModelFactory.createDefaultModel();
        CONFIDENCE             = model.createProperty("urn:pririlin:confidencePercentage");
        CREATION_DATE          = model.createProperty("urn:pririlin:creationDate");
        CREATOR                = model.createProperty("urn:pririlin:creator");
        OBJECT_LABEL           = model.createProperty("urn:pririlin:objectLabel");
        ROLE                   = model.createProperty("urn:pririlin:role");
        AGENCY_AFFILIATION     = model.createProperty("urn:pririlin:agencyAffiliation");
        SELECTED               = model.createProperty("urn:pririlin:selected");
        SOURCE                 = model.createProperty("urn:pririlin:source");
        LINK                   = model.createProperty("http://netowl.com/owl/LinkAndEvent-customer/2.3.7#"); 
        DECORATION_RELATION    = model.createProperty( "http://purl.org/dc/elements/1.1/relation");
        DECORATION_COLOR       = model.createProperty( "urn:pririlin:dsColor" );
        // Longitude and latitude from the W3C WGS84 geo vocabulary.
        DECORATION_LONGITUDE   = model.createProperty( "http://www.w3.org/2003/01/geo/wgs84_pos#long");
        DECORATION_LATITUDE    = model.createProperty( "http://www.w3.org/2003/01/geo/wgs84_pos#lat");
    }

    /**
     * Fallback decoration values: a label, an empty description, an icon path and white as a hex
     * RGB string.
     */
    public static final String UNKNOWN_LABEL                    = "Unknown";
    public static final String UNKNOWN_DESCRIPTION              = "";
    public static final String UNKNOWN_GIF                      = "/images/nodeicons/generic32.gif";
    public static final String UNKNOWN_COLOR                     = "#FFFFFF";
    
    /**
     * Holds URI strings rather than Property objects, so membership is tested by exact string
     * match. The block adds eleven distinct URIs, and SELECTED is among them alongside the display
     * properties.
     */
    public static final Set<String> DECORATION_PREDICATES = new HashSet<String>();
    static
    {
        DECORATION_PREDICATES.add(DECORATION_LABEL.getURI());
        DECORATION_PREDICATES.add(DECORATION_DESCRIPTION.getURI());
        DECORATION_PREDICATES.add(DECORATION_ICON.getURI());
        DECORATION_PREDICATES.add(DECORATION_RSS_TITLE.getURI());
        DECORATION_PREDICATES.add(DECORATION_RSS_DESCRIPTION.getURI());
        DECORATION_PREDICATES.add(DECORATION_COLOR.getURI());
        DECORATION_PREDICATES.add(DECORATION_DATE.getURI());
        DECORATION_PREDICATES.add(DECORATION_LONGITUDE.getURI());
        DECORATION_PREDICATES.add(DECORATION_LATITUDE.getURI());
        DECORATION_PREDICATES.add(DECORATION_RELATION.getURI());
        DECORATION_PREDICATES.add(SELECTED.getURI());
    }
    
    /**
     * A one-element set holding only the SELECTED URI.
     */
    public static final Set<String> SELECTION_PREDICATES = new HashSet<String>();
    static
    {
        SELECTION_PREDICATES.add(SELECTED.getURI());
    }
    
    /** xsi:type attribute name **/
    public static final QName XSI_TYPE = new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi");
    

    // ----------------------------------------------------------------
    // ------------------------- GENERIC UTILS -------------------------
    
    
    /**
     * simple SOAP message dump
     * @param msg the message to dump
     * @return the message as a string, or null if it is null or cannot be written
     */
    public static String dumpSOAPMessage(SOAPMessage msg)
    {
        // A null message returns null without any write being attempted.
        if ( msg == null ) return null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serializes the whole message into memory. toString then decodes the bytes with the
            // platform default charset.
            msg.writeTo(baos);
            return(baos.toString());
        }
        catch (Exception e)
        {
            // Every exception is swallowed, so a caller sees the same null for a failed write as
            // for a null message.
            return null;
        }
    }
    
    
}
