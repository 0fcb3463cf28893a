package pririlin.service.api;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * This class represents a decorator for a <code>Resource</code> which is a <code>node</code> in the <code>model</code>.
 */
public class ResourceDecorator
   implements Serializable
{
   // ########################################
   // private members
   // ########################################

   /**
    * the associated uris
    */
   private Set<String> associatedUris = new HashSet<String>();

   /**
    * the datasource color
    */
   private String datasourceColor;

   /**
    * the date
    */
   private Date date;

   /**
    * the description
    */
   private String description;

   /**
    * the event details
    */
   private ResourceDetails details;

   /**
    * the set of edge decorators, one for each association to another <code>node</code>.
    */
   private Set<EdgeDecorator> edgeDecorators = new HashSet<EdgeDecorator>();

   /**
    * the visual icon ID that identifies the datasource
    */
   private String icon;

   /**
    * the label
    */
   private String label;

   /**
    * the latitude
    */
   private String latitude;

   /**
    * the longitude
    */
   private String longitude;

   /**
    * is this resource originally selected?
    */
   private boolean originallySelected;

   /**
    * is this resource selected?
    */
   private boolean selected;

   /**
    * is this resource rendered in the tree?
    */
   private boolean treeRendered;

   /**
    * the type
    */
   private String type;

   /**
    * the uri of the <code>node</code> whose detailed information we care for
    */
   private String uri;


   /**
    * @see Object#equals(Object)
    */
   public boolean equals( Object object )
   {
      // quick exit
      if( !( object instanceof ResourceDecorator ) )
      {
         return false;
      }

      // Equality rests on uri alone, so decorators that differ only in label, selection or edges
      // are equal. Two decorators with null uris are also equal, because EqualsBuilder treats two
      // nulls as equal.
      return new EqualsBuilder().append( uri, ( (ResourceDecorator)object ).getUri() ).isEquals();
   }


   /**
    * @return Set - the set of associated uris
    */
   public Set<String> getAssociatedUris()
   {
      // Returns the live set, which callers append to directly. Repeated uris collapse to one
      // entry.
      return associatedUris;
   }


   /**
    * @return String - the datasource color
    */
   public String getDatasourceColor()
   {
      return datasourceColor;
   }


   /**
    * @return Date - the date
    */
   public Date getDate()
   {
      return date;
   }


   /**
    * @return String - the description
    */
   public String getDescription()
   {
      return description;
   }


   /**
    * @return ResourceDetails - the event details
    */
   public ResourceDetails getDetails()
   {
      return details;
   }


   /**
    * the set of edge decorators, one for each association to another <code>node</code>.
    *
    * @return Set - the set of edge decorators
    */
   public Set<EdgeDecorator> getEdgeDecorators()
   {
      // Returns the live set. EdgeDecorator keeps identity equality, so every added instance is
      // kept, even when the field values are equal.
      return edgeDecorators;
   }


   /**
    * @return String - the visual icon ID that identifies the datasource
    */
   public String getIcon()
   {
      return icon;
   }


   /**
    * @return String - the label
    */
   public String getLabel()
   {
      return label;
   }


   /**
    * @return String - the latitude
    */
   public String getLatitude()
   {
      return latitude;
   }


   /**
    * @return String - the longitude
    */
   public String getLongitude()
   {
      return longitude;
   }


   /**
    * @return String - the type
    */
   public String getType()
   {
      return type;
   }


   /**
    * @return String - the uri of the <code>node</code> whose detailed information we care for
    */
   public String getUri()
   {
      return uri;
   }


   /**
    * @see Object#hashCode()
    */
   public int hashCode()
   {
      // Hashes uri only, matching equals. Changing uri after the decorator is stored as a hash key
      // or set member leaves it under the old bucket, where lookups miss it.
      return new HashCodeBuilder().append( uri ).toHashCode();
   }


   /**
    * @return boolean - is this resource originally selected?
    */
   public boolean isOriginallySelected()
   {
      return originallySelected;
   }


   /**
    * @return boolean - is this resource selected?
    */
   public boolean isSelected()
   {
      return selected;
   }


   /**
    * @return boolean - is this resource rendered in the tree?
    */
   public boolean isTreeRendered()
   {
      return treeRendered;
   }


   /**
    * @param associatedUris the associated uris to set
    */
   public void setAssociatedUris( Set<String> associatedUris )
   {
      // Stores the given reference. A null set makes later appends through the getter throw.
      this.associatedUris = associatedUris;
   }


   /**
    * @param datasourceColor String - the datasource color
    */
   public void setDatasourceColor( String datasourceColor )
   {
      this.datasourceColor = datasourceColor;
   }


   /**
    * @param date Date - the date
    */
   public void setDate( Date date )
   {
      this.date = date;
   }


   /**
    * @param description String - the description
    */
   public void setDescription( String description )
   {
      this.description = description;
   }


   /**
    * @param details ResourceDetails - the event details
    */
   public void setDetails( ResourceDetails details )
   {
      this.details = details;
   }


   /**
    * the set of edge decorators, one for each association to another <code>node</code>.
    *
    * @param edgeDecorators Set - the set of edge decorators
    */
   public void setEdgeDecorators( Set<EdgeDecorator> edgeDecorators )
   {
      // Stores the given reference. A null set makes later appends through the getter throw.
      this.edgeDecorators = edgeDecorators;
   }


   /**
    * @param icon String - the visual icon ID that identifies the datasource
    */
   public void setIcon( String icon )
   {
      this.icon = icon;
   }


   /**
    * @param label String - the label
    */
   public void setLabel( String label )
   {
      this.label = label;
   }


   /**
    * @param latitude String - the latitude
    */
   public void setLatitude( String latitude )
   {
      this.latitude = latitude;
   }


   /**
    * @param longitude String - the longitude
    */
   public void setLongitude( String longitude )
   {
      this.longitude = longitude;
   }


   /**
    * @param originallySelected boolean - is this resource originally selected?
    */
   public void setOriginallySelected( boolean originallySelected )
   {
      this.originallySelected = originallySelected;
   }


   /**
    * @param selected boolean - is this resource selected?
    */
   public void setSelected( boolean selected )
   {
      this.selected = selected;
   }


   /**
    * @param treeRendered boolean - is this resource rendered in the tree?
    */
   public void setTreeRendered( boolean treeRendered )
   {
      this.treeRendered = treeRendered;
   }


   /**
    * @param type String - the type
    */
   public void setType( String type )
   {
      this.type = type;
   }


   /**
    * @param uri String - the uri of this <code>node</code>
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
      // Reflection output includes every field, nested details and edge decorators included, so
      // output grows with the graph attached.
      return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
   }
}
