package pririlin.service.api;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * This class represents a details of a <code>Resource</code>.
 */
public class ResourceDetails
   implements Serializable, Comparable<ResourceDetails>
{
   /**
    * the list of children details
    */
   private List<ResourceDetails> children = new LinkedList<ResourceDetails>();

   /**
    * the label
    */
   private String label;

   /**
    * the uri of this detail
    */
   private String uri;


   /**
    * creates an empty instance
    */
   public ResourceDetails()
   {
   }


   /**
    * creates an instance with the specified label
    */
   public ResourceDetails( String label )
   {
      this.label = label;
   }


   /**
    * compares the labels of each detail
    *
    * @see Comparable#compareTo(Object)
    */
   public int compareTo( ResourceDetails other )
   {
      // Orders by label only. CompareToBuilder sorts a null label before any non-null one.
      // Distinct details with the same label compare as 0, so a sorted set keeps just one of them.
      return new CompareToBuilder().append( label, other.label ).toComparison();
   }


   // access methods

   /**
    * @return List - the list of children
    */
   public List<ResourceDetails> getChildren()
   {
      // Returns the live list, so callers build the child tree by adding to it.
      return children;
   }


   /**
    * @return String - the label for this detail
    */
   public String getLabel()
   {
      return label;
   }


   /**
    * @return String - the uri of this <code>node</code>
    */
   public String getUri()
   {
      return uri;
   }


   /**
    * sets the list of children
    *
    * @param children List - the list of children
    */
   public void setChildren( List<ResourceDetails> children )
   {
      // Stores the given reference. A null list breaks callers that append through getChildren().
      this.children = children;
   }


   /**
    * sets the label of this detail
    *
    * @param label String - the label
    */
   public void setLabel( String label )
   {
      this.label = label;
   }


   /**
    * sets the uri for this detail
    *
    * @param uri String - the uri
    */
   public void setUri( String uri )
   {
      this.uri = uri;
   }


   /**
    * @see Object#toString()
    */
   public String toString()
   {
      return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
   }
}
