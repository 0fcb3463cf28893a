/*
 * In-memory broker that fakes a graph of random URNs for testing. Three fields hold the state:
 * uris is the current node set, selected is the selection, and assoc maps each URI to the URIs it
 * links to. query resets uris and seeds a three-node cycle. The select methods fill selected,
 * expand and dip add nodes based on the selection, and the decorator and detail methods build
 * canned objects from this state.
 */
package pririlin.service.test;

import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.api.EdgeDecorator;
import pririlin.service.api.ResourceDecorator;
import pririlin.service.api.ResourceDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PririlinServiceBrokerStub implements PririlinServiceBrokerIfc
{
    /**
     * May hold strings that are not in uris, because selectNodes adds whatever it is given.
     */
    private Set<String> selected = new HashSet<String>();
    private Set<String> uris = new HashSet<String>();
    /**
     * Adjacency map from a URI to its outgoing targets. No method removes entries, so links
     * survive deletes and new queries.
     */
    private Map<String,Set<String>> assoc = new HashMap<String,Set<String>>();
    
    public void deleteSelectedNodes()
    {
        // Removes nodes from uris only. Their assoc entries, and links from other nodes pointing
        // to them, remain.
        for (String selectedUri: this.selected)
        {
            this.uris.remove(selectedUri);
        }
        // The set is replaced, not cleared, so a set returned earlier by getSelectedURIs keeps its
        // old contents.
        this.selected = new HashSet<String>();
    }

    public void deselectAllNodes()
    {
        // Same replacement as in deleteSelectedNodes: earlier references to the selection are not
        // emptied.
        this.selected = new HashSet<String>();
    }

    public void deselectNodes(Set<String> uris)
    {
        for (String uri: uris)
        {
            this.selected.remove(uri);
        }
    }

    /**
     * Creates one new URI per selected node, using a distinct urn:test1 prefix. The new URIs get
     * an empty entry in assoc and are not linked to the selection.
     */
    public Set<String> dipSelectedNodes()
    {
        Set<String> results = new HashSet<String>();
        // One new URI per selected node, so two selected nodes give two new URIs.
        for(int i = 0; i < this.selected.size(); i++)
        {
            String newUri = "urn:test1:E"+UUID.randomUUID().toString();
            results.add(newUri);
            this.assoc.put(newUri, new HashSet<String>());
        }
        this.uris.addAll(results);
        return results;
    }

    public Set<String> expandSelectedNodes()
    {
        Set<String> results = new HashSet<String>();
        for (String uri: this.selected)
        {
            for(int i = 0; i < 10; i++)
            {
                // Ten new URIs per selected node: three selected nodes give thirty, and each is
                // linked from its parent.
                String newUri = "urn:test:E"+UUID.randomUUID().toString();
                results.add(newUri);
                this.assoc.put(newUri, new HashSet<String>());
                // Needs every selected URI to have an assoc entry. For a string that was selected
                // but never created here, get returns null and add throws NullPointerException.
                this.assoc.get(uri).add(newUri);
            }
        }
        this.uris.addAll(results);
        return results;
    }

    public Map<String, ResourceDecorator> getResourceDecorators(Set<String> uris)
    {
        Map<String, ResourceDecorator> map = new HashMap<String, ResourceDecorator>();
        // The roles set and subLabels list are the same objects on every edge decorator built in
        // this call.
        Set<String> roles = new HashSet<String>();
        roles.add("ROLE1");
        List<String> subLabels = new ArrayList<String>();
        subLabels.add("SubLabel1");
        subLabels.add("SubLabel2");
        subLabels.add("SubLabel3");
        Set<EdgeDecorator> eds;
        for (String uri: uris)
        {
            eds = new HashSet<EdgeDecorator>();
            ResourceDecorator rd = new ResourceDecorator();
            rd.setUri(uri);
            rd.setDatasourceColor("#FFF000");
            rd.setDate(new Date());
            rd.setDescription("Description");
            // A URI with no assoc entry gets no associated URIs and, below, no edges.
            if (this.assoc.get(uri) != null)
            {
                rd.getAssociatedUris().addAll(this.assoc.get(uri));
            }
            rd.setLabel("Label");
            if (this.selected.contains(uri))
            {
                rd.setSelected(true);
            }
            else
            {
                rd.setSelected(false);
            }
            // One edge per outgoing link, from this uri to the target. In query's cycle each
            // seeded node gets exactly one edge.
            if(this.assoc.containsKey(uri))
            {
                for(String to: this.assoc.get(uri))
                {
                    EdgeDecorator ed = new EdgeDecorator();
                    ed.setLabel("Edge Label");
                    ed.setRoles(roles);
                    ed.setSubLabels(subLabels);
                    ed.setFromUri(uri);
                    ed.setToUri(to);
                    eds.add(ed);
                }
            }
            rd.setEdgeDecorators(eds);
            map.put(uri, rd);
        }
        return map;
    }

    public Map<String, ResourceDetails> getResourceDetails(Set<String> uris)
    {
        Map<String, ResourceDetails> map = new HashMap<String, ResourceDetails>();
        for (String uri: uris)
        {
            // Each entry gets four children of its own.
            ResourceDetails child1 = new ResourceDetails();
            ResourceDetails child2 = new ResourceDetails();
            ResourceDetails child3 = new ResourceDetails();
            ResourceDetails child4 = new ResourceDetails();
            ResourceDetails rd = new ResourceDetails();
            rd.setLabel(null);
            child1.setLabel("Label1 = Label1");
            child4.setLabel("Label4 = Label4");
            rd.getChildren().add(child1);
            // child4 sits under child1, so the unlabeled root has three children and a depth of
            // two.
            child1.getChildren().add(child4);
            child2.setLabel("Label2 = Label2");
            rd.getChildren().add(child2);
            child3.setLabel("Label3 = Label3");
            rd.getChildren().add(child3);
            
            map.put(uri, rd);
        }
        return map;
    }

    public Set<String> getSelectedURIs()
    {
        // Returns the live set, so later select and deselect calls show through it until the set
        // is replaced.
        return this.selected;
    }

    public Set<String> getURIs()
    {
        return this.uris;
    }

    public Set<String> query(String keyword)
    {
        Set<String> results = new HashSet<String>();
        // Only uris is reset. selected and assoc keep earlier entries, so old selections and links
        // survive a new query.
        this.uris = new HashSet<String>();
        String uri1 = "urn:test:E"+UUID.randomUUID().toString();
        String uri2 = "urn:test:E"+UUID.randomUUID().toString();
        String uri3 = "urn:test:E"+UUID.randomUUID().toString();
        results.add(uri1);
        results.add(uri2);
        results.add(uri3);
        this.uris.addAll(results);
        this.assoc.put(uri1, new HashSet<String>());
        this.assoc.put(uri2, new HashSet<String>());
        this.assoc.put(uri3, new HashSet<String>());
        // Links the three new nodes in a cycle: uri1 to uri2, uri2 to uri3, uri3 to uri1.
        this.assoc.get(uri1).add(uri2);
        this.assoc.get(uri2).add(uri3);
        this.assoc.get(uri3).add(uri1);
        return results;
    }

    public void selectAllNodes()
    {
        // Adds every current node to the selection; already-selected ones stay as they are.
        for(String uri: this.uris)
        {
            this.selected.add(uri);
        }
        
    }

    public void selectNodes(Set<String> uris)
    {
        for (String uri: uris)
        {
            this.selected.add(uri);
        }
        
    }
    
    public String setConfigurationParameters(String tempDS, String baseUrl,
            String publicKey)
    {
        // Echoes tempDS back and ignores baseUrl and publicKey.
        return tempDS;
    }

    public boolean hasAnythingChanged()
    {
        // Always reports a change.
        return true;
    }


}
