package pririlin.service.util;

import pririlin.service.api.ResourceDetails;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Recursive utility class that creates a tree data model from the statements
 * rooted at resource.
 */
public class TreeGenerator {

  private static final int COLUMNS = 72;
  private static final String DATE_TIME_FORMAT = "MM/dd/yyyy HH:mmz";
  private final static String DEFAULT_TZ = "GMT";
  /**
   * A line is up to 72 characters plus one non-space and the hyphen or space after it, so wrapped
   * lines can reach 74 characters and break after a hyphen or space. A word too long for that is
   * cut after 73 characters, and line breaks in the text are kept.
   */
  private static final Pattern WRAP_REGEX = Pattern.compile("(?s).{0,"+
    COLUMNS+"}(?:\\S(?:-| |$)|$)|.{1,"+(COLUMNS+1)+"}");
  private static Log logger = LogFactory.getLog(TreeGenerator.class);

  public static ResourceDetails createTreeNode(Resource resource, Model model,
      String label, Set<Resource> previousResources) {
    ResourceDetails treeNode = new ResourceDetails(label);
    if (previousResources == null)
      previousResources = new HashSet<Resource>();

    // The set is shared by every recursive call and nothing is removed from it, so a resource
    // reachable by two paths appears only under the first one visited.
    previousResources.add(resource);

    // iterate through each statement rooted at resource
    StmtIterator si = model.listStatements(resource, null, (RDFNode) null);
    while (si.hasNext()) {
      Statement stmt = si.nextStatement();
      RDFNode object = stmt.getObject();
      ResourceDetails subTreeNode = null;

      Property pred = stmt.getPredicate();
      // These are the parts of a reification, which are shown under the statement they describe.
      if (pred.equals(RDF.subject) || pred.equals(RDF.predicate) || pred.equals(RDF.object)) {
        continue;
      }

      if (object.isResource()) {
        Resource objectResource = stmt.getResource();
        label = stmt.getPredicate().getLocalName();
        if (object.isURIResource()) {
          // Named resource objects are only shown for rdf:type statements,
          // and only when the type is not one implied by any instance.
          if (!stmt.getPredicate().equals(RDF.type)
              || objectResource.equals(RDF.Statement) // implied type
              || objectResource.equals(RDFS.Resource) // implied type
              || objectResource.equals(OWL.Thing) // implied type
              || objectResource.equals(RDF.Bag) // implied type
              || objectResource.equals(RDFS.Container) // implied type
              || objectResource.equals(RDF.Seq) // implied type
          ) {
            continue;
          }
          label = stmt.getPredicate().getLocalName() + " = " +
              objectResource.getLocalName();
        }
        if (!previousResources.contains(object)) {
          subTreeNode = createTreeNode(objectResource, model, label,
              previousResources);

          // Remove the rdf:_index nodes
          if (label.startsWith("_")) {
            treeNode.getChildren().addAll(subTreeNode.getChildren());
            // a reification of the item annotates the items in its place
            subTreeNode = treeNode;
          } else {
            treeNode.getChildren().add(subTreeNode);
          }
        }
      } else if (object.isLiteral()) {
        Literal objectLiteral = stmt.getLiteral();
        String localName = stmt.getPredicate().getLocalName();
        String objectString = prepareLiteral(objectLiteral);

        label = null;
        if (localName.startsWith("_")) {

          // If this is an indexed resource, just render the object
          label = objectString;
        } else {

          // otherwise, render localName = object
          label = localName + " = " + objectString;
        }

        subTreeNode = new ResourceDetails(label);
        treeNode.getChildren().add(subTreeNode);

      }

      if (stmt.isReified()) {
        RSIterator rsi = stmt.listReifiedStatements();
        while (rsi.hasNext()) {
          ReifiedStatement rs = rsi.nextRS();
          ResourceDetails subSubTreeNode = createTreeNode(rs, model, "", previousResources);
          // When the object was already visited, no subtree exists and the reification's
          // annotations are dropped.
          if (subTreeNode != null) {
            subTreeNode.getChildren().addAll(subSubTreeNode.getChildren());
          }
        }
      }
    }

    Collections.sort(treeNode.getChildren());

    return treeNode;
  }
  private static String prepareLiteral(Literal literal) {
    String literalString = null;
    Object o = null;
    try {
      o = literal.getValue(); // should be an int, float, date, etc.
    } catch (Exception e) {
      logger.warn("Malformed data format: "+literal+" "+e.getMessage());
      // Falls back to the lexical form when the typed value cannot be parsed.
      o = literal.getString();
    }
    if (o instanceof XSDDateTime) {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
      sdf.setTimeZone(TimeZone.getTimeZone(DEFAULT_TZ));
      XSDDateTime dt = (XSDDateTime) o;
      literalString = sdf.format(dt.asCalendar().getTime());
    } else {
      literalString = escapeHtml(wordWrap(literal.getString()));
    }

    if (literal.getDatatype() != null) {
      if (literal.getDatatype().equals(XSDDatatype.XSDanyURI)) {
        // escape the URI for the JavaScript string and the surrounding HTML
        String uri = literal.getString();
        String jsUri = escapeJavaScript(uri);
        // JavaScript escaping comes first and HTML escaping wraps it, because the href attribute
        // is HTML-decoded before the script runs.
        literalString = "<a href=\"javascript:poptastic('" + escapeHtml(jsUri) + "')\">" +
        escapeHtml(uri) + "</a>";
      }
    }

    return literalString;
  }
  private static String escapeHtml(String str) {
    // The ampersand has to be replaced first, or the ampersands of the entities added after it
    // would be escaped again.
    return str.replace("&", "&amp;").replace("\"", "&quot;")
      .replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
  }
  private static String escapeJavaScript(String str) {
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }
  private static String wordWrap(String str) {
    StringBuffer brokenUp = new StringBuffer();
    Matcher m = WRAP_REGEX.matcher(str);
    while (m.find()) {
      // Strings of at most 72 characters come back as they were, with no newlines added.
      if (str.length() > COLUMNS) {
        brokenUp.append(m.group() + "\n");
      } else {
        brokenUp.append(m.group());
      }
    }
    // Each match of a long string gets a newline, including the empty match the loop always ends
    // with at the end of the input, so the last two characters are both newlines and are dropped.
    return ((str.length() > COLUMNS) ? brokenUp.toString().substring(0,
      brokenUp.length() - 2) : brokenUp.toString());
  }
}
