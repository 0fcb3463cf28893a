/*
 * Parses small Turtle snippets into a Jena model and checks the labels of the ResourceDetails tree
 * that TreeGenerator.createTreeNode builds for ex:r. The tests cover child ordering, blank nodes,
 * typed literals, line wrapping, HTML escaping, container flattening, implied types and
 * reifications.
 */
package pririlin.service.util;

import static org.junit.Assert.assertEquals;

import pririlin.service.api.ResourceDetails;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * The trees that TreeGenerator builds from the statements rooted at a resource.
 */
public class TreeGeneratorTest
{
   /**
    * Prepended to every snippet so that the ex, rdf, rdfs, owl and xsd prefixes resolve.
    */
   private static final String PREFIXES = "@prefix ex: <http://t.example/#> .\n"
                                          + "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
                                          + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
                                          + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
                                          + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n";


   private static ResourceDetails tree( String turtle )
   {
      Model model = ModelFactory.createDefaultModel();
      model.read( new StringReader( PREFIXES + turtle ), null, "TURTLE" );
      // The root takes the label R as passed, and the last argument is null in every test.
      return TreeGenerator.createTreeNode( model.getResource( "http://t.example/#r" ), model, "R", null );
   }


   private static List<String> labels( ResourceDetails details )
   {
      List<String> labels = new ArrayList<String>();
      for( ResourceDetails child : details.getChildren() )
      {
         labels.add( child.getLabel() );
      }
      return labels;
   }


   @Test
   public void createTreeNodeShowsLiteralsTypesAndBlankNodesSorted()
   {
      // Children are sorted by label. Each literal shows as local name = value and the type by its
      // local name. The blank-node address shows as a bare label with its own children, and the
      // URI object of knows does not appear.
      ResourceDetails root = tree( "ex:r a ex:Person ; ex:name \"Zed\" ; ex:age 42 ; ex:knows ex:s ;"
                                   + " ex:address [ ex:town \"Portsmouth\" ] ." );
      assertEquals( "R", root.getLabel() );
      assertEquals( Arrays.asList( "address", "age = 42", "name = Zed", "type = Person" ), labels( root ) );
      assertEquals( Arrays.asList( "town = Portsmouth" ), labels( root.getChildren().get( 0 ) ) );
   }


   @Test
   public void literalsAreFormattedWrappedAndEscaped()
   {
      ResourceDetails root = tree(
         "ex:r ex:a \"2008-03-15T10:30:00Z\"^^xsd:dateTime ;"
         + " ex:b \"The harbour pilot boards each vessel at the outer mark and brings it in to the quay on the tide.\" ;"
         + " ex:c \"<b>&\\\"'</b>\" ;"
         + " ex:d \"urn:a&b\"^^xsd:anyURI ." );
      // The expected forms are: the dateTime as month/day/year, time and GMT; a long text broken
      // after the last space that keeps a line within 73 characters, so the first line ends after
      // in at 72; markup characters as HTML entities; and an anyURI as an escaped link.
      assertEquals( Arrays.asList(
                       "a = 03/15/2008 10:30GMT",
                       "b = The harbour pilot boards each vessel at the outer mark and brings it in \nto the quay on the tide.",
                       "c = &lt;b&gt;&amp;&quot;&#39;&lt;/b&gt;",
                       "d = <a href=\"javascript:poptastic('urn\\u003aa\\u0026b')\">urn:a&amp;b</a>" ),
                    labels( root ) );
      // token is 87 characters long. It does not fit after see, so the line breaks before it, and
      // because it exceeds 73 characters it is cut after 73, leaving 14. An embedded newline is
      // kept as it is.
      String token = "http://t.example/" + StringUtils.repeat( "x", 70 );
      assertEquals( Arrays.asList( "a = first line\nsecond line", "b = see \n" + token.substring( 0, 73 ) + "\n" + token.substring( 73 ) ),
                    labels( tree( "ex:r ex:a \"first line\\nsecond line\" ; ex:b \"see " + token + "\" ." ) ) );
   }


   @Test
   public void itemsAreFlattenedImpliedTypesLeftOutAndReificationsAnnotate()
   {
      // The types rdfs:Resource and owl:Thing are left out. The rdf:Seq under items yields its
      // members as direct children: a literal by its value, and a blank member through its own
      // properties. The reified note statement, which has a source, becomes a child of the note
      // node.
      ResourceDetails root = tree(
         "ex:r a rdfs:Resource , owl:Thing ; ex:note \"hello\" ;"
         + " ex:items [ a rdf:Seq ; rdf:_1 \"first\" ; rdf:_2 [ ex:name \"second\" ] ] .\n"
         + "[] a rdf:Statement ; rdf:subject ex:r ; rdf:predicate ex:note ; rdf:object \"hello\" ; ex:source \"S\" ." );
      assertEquals( Arrays.asList( "items", "note = hello" ), labels( root ) );
      assertEquals( Arrays.asList( "first", "name = second" ), labels( root.getChildren().get( 0 ) ) );
      assertEquals( Arrays.asList( "source = S" ), labels( root.getChildren().get( 1 ) ) );
   }
}
