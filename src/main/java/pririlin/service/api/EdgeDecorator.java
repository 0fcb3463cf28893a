package pririlin.service.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * This class represents a decorator for an edge leaving a <code>Resource</code> <code>node</code> to another
 * <code>Resource</code> <code>node</code>.
 */
public class EdgeDecorator
   implements Serializable
{
   // ########################################
   // private members
   // ########################################

   /**
    * an optional color for the edge
    */
   private String color;

   /**
    * the starting node in the edge
    */
   private String fromUri;

   /**
    * an optional label for the edge
    */
   private String label;

   /**
    * an optional role label
    */
   private Set<String> roles = new HashSet<String>();

   /**
    * an optional set of sub labels
    */
   private List<String> subLabels = new LinkedList<String>();

   /**
    * the ending node in the edge
    */
   private String toUri;


   /**
    * @return String - an optional color for the edge
    */
   public String getColor()
   {
      return color;
   }


   /**
    * @return String - the starting node in the edge
    */
   public String getFromUri()
   {
      return fromUri;
   }


   /**
    * @return String - an optional label for the edge
    */
   public String getLabel()
   {
      return label;
   }


   /**
    * @return Set - an optional role label
    */
   public Set<String> getRoles()
   {
      // This is the live set, not a copy, and callers add to it directly. Being a set, repeated
      // roles collapse to one entry.
      return roles;
   }


   /**
    * @return List - the optional set of sub labels
    */
   public List<String> getSubLabels()
   {
      // This is the live list. Unlike roles, it keeps insertion order and duplicate entries.
      return subLabels;
   }


   /**
    * @return String - the ending node in the edge
    */
   public String getToUri()
   {
      return toUri;
   }


   /**
    * sets an optional color for the edge
    *
    * @param color String - the color
    */
   public void setColor( String color )
   {
      this.color = color;
   }


   /**
    * sets the starting node in the edge
    *
    * @param fromUri String - the uri
    */
   public void setFromUri( String fromUri )
   {
      this.fromUri = fromUri;
   }


   /**
    * @param label String - the optional label for the edge
    */
   public void setLabel( String label )
   {
      this.label = label;
   }


   /**
    * @param roles Set - the optional role
    */
   public void setRoles( Set<String> roles )
   {
      // Stores the given reference. Passing null makes a later getRoles().add throw
      // NullPointerException.
      this.roles = roles;
   }


   /**
    * sets the optional sub labels
    *
    * @param subLabels
    */
   public void setSubLabels( List<String> subLabels )
   {
      // Stores the given reference. A null list breaks callers that append through getSubLabels().
      this.subLabels = subLabels;
   }


   /**
    * sets the ending node in the edge
    *
    * @param toUri String - the uri
    */
   public void setToUri( String toUri )
   {
      this.toUri = toUri;
   }


   /**
    * @see Object#toString()
    */
   @Override
   public String toString()
   {
      // Only toString is overridden, so equals and hashCode stay identity-based. Two edges with
      // identical fields are both kept in a ResourceDecorator's edge set.
      return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
   }
}
