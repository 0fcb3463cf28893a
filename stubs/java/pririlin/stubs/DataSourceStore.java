// Stand-in data for the remote AlgorithmManager and MetadataManager web services, which can't be had here.
package pririlin.stubs;

import pririlin.service.soap.PririlinServiceBrokerSOAPUtils;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the data kept by the remote AlgorithmManager and MetadataManager web services, which
 * can't be had here: the local data sources read from Turtle files, and the temporary data sources
 * that the broker works on, as in-memory Jena models.
 */
public class DataSourceStore {
	private final Map<String, Model> localSources = new TreeMap<String, Model>();
	private final Map<String, Model> tempSources = new HashMap<String, Model>();
	private final Map<String, Long> lastChanges = new HashMap<String, Long>();

	/**
	 * Reads each Turtle file of the folder as a local data source named by its file name less the
	 * extension.
	 * 
	 * @param dataFolder
	 *            the folder of Turtle files
	 */
	public DataSourceStore(File dataFolder) throws Exception {
		File[] files = dataFolder.listFiles();
		if (files == null) {
			throw new IllegalArgumentException("No data folder at " + dataFolder);
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".ttl")) {
				Model model = ModelFactory.createDefaultModel();
				InputStream in = new FileInputStream(file);
				try {
					model.read(in, file.toURI().toString(), "TURTLE");
				} finally {
					in.close();
				}
				localSources.put(name.substring(0, name.lastIndexOf('.')), model);
			}
		}
	}

	/**
	 * @return the names of the local data sources
	 */
	public Set<String> getLocalDataSourceNames() {
		return localSources.keySet();
	}

	/**
	 * @return a new temporary data source's name
	 */
	public String createTemporaryDataSource() {
		String name = "TempDS" + UUID.randomUUID().toString().replace("-", "");
		temp(name);
		return name;
	}

	/**
	 * @return the temporary data source of that name, made on first use
	 */
	public Model temp(String name) {
		Model model = tempSources.get(name);
		if (model == null) {
			model = ModelFactory.createDefaultModel();
			tempSources.put(name, model);
			lastChanges.put(name, System.currentTimeMillis());
		}
		return model;
	}

	/**
	 * @return the time of the temporary data source's last change, in milliseconds
	 */
	public long lastChange(String name) {
		temp(name);
		return lastChanges.get(name);
	}

	/**
	 * Moves the last change of the temporary data source forward, by a millisecond at least, when
	 * its size is no longer the one given; every change here only adds or only removes statements.
	 */
	private void changed(String name, long sizeBefore) {
		if (temp(name).size() != sizeBefore) {
			lastChanges.put(name, Math.max(System.currentTimeMillis(), lastChanges.get(name) + 1));
		}
	}

	/**
	 * Empties the temporary data source.
	 */
	public void purge(String name) {
		long size = temp(name).size();
		temp(name).removeAll();
		changed(name, size);
	}

	/**
	 * @return the nodes of the temporary data source: the URI subjects of its statements
	 */
	public Set<String> nodes(String name) {
		Set<String> nodes = new HashSet<String>();
		for (Resource subject : temp(name).listSubjects().toList()) {
			if (subject.isURIResource()) {
				nodes.add(subject.getURI());
			}
		}
		return nodes;
	}

	/**
	 * @return the selected nodes of the temporary data source
	 */
	public Set<String> selectedNodes(String name) {
		Set<String> selected = new HashSet<String>();
		for (Resource subject : temp(name).listSubjectsWithProperty(PririlinServiceBrokerSOAPUtils.SELECTED).toList()) {
			selected.add(subject.getURI());
		}
		return selected;
	}

	/**
	 * Marks the uris as selected.
	 */
	public void select(String name, List<String> uris) {
		Model model = temp(name);
		long size = model.size();
		for (String uri : uris) {
			model.add(model.createResource(uri), PririlinServiceBrokerSOAPUtils.SELECTED, "true");
		}
		changed(name, size);
	}

	/**
	 * Unmarks the uris, or every node when no uri is given.
	 */
	public void deselect(String name, List<String> uris) {
		Model model = temp(name);
		long size = model.size();
		if (uris.isEmpty()) {
			model.removeAll(null, PririlinServiceBrokerSOAPUtils.SELECTED, null);
		}
		for (String uri : uris) {
			model.removeAll(model.createResource(uri), PririlinServiceBrokerSOAPUtils.SELECTED, null);
		}
		changed(name, size);
	}

	/**
	 * Removes every statement whose subject or object is a selected node.
	 */
	public void deleteSelected(String name) {
		Model model = temp(name);
		long size = model.size();
		for (String uri : selectedNodes(name)) {
			Resource node = model.createResource(uri);
			model.removeAll(node, null, null);
			model.removeAll(null, null, node);
		}
		changed(name, size);
	}

	/**
	 * Copies into the temporary data source the statements of each URI subject of the local data
	 * source that has a literal containing the query, ignoring case.
	 * 
	 * @return the uris of those subjects
	 */
	public Set<String> keyword(String query, String sourceName, String name) {
		Model source = local(sourceName);
		long size = temp(name).size();
		Set<String> found = new HashSet<String>();
		String lowerQuery = query.toLowerCase();
		for (Statement statement : source.listStatements().toList()) {
			RDFNode object = statement.getObject();
			if (statement.getSubject().isURIResource() && object.isLiteral()
					&& ((Literal) object).getLexicalForm().toLowerCase().contains(lowerQuery)) {
				found.add(statement.getSubject().getURI());
			}
		}
		for (String uri : found) {
			temp(name).add(source.listStatements(source.createResource(uri), null, (RDFNode) null));
		}
		changed(name, size);
		return found;
	}

	/**
	 * Copies in the neighbours of each uri in the local data sources: the URI objects of its
	 * statements and the URI subjects of statements that point at it.
	 * 
	 * @return the neighbours that were not yet nodes and are now
	 */
	public Set<String> expand(String name, List<String> uris) {
		Set<String> before = nodes(name);
		long size = temp(name).size();
		for (Model source : localSources.values()) {
			for (String uri : uris) {
				Resource resource = source.createResource(uri);
				Set<Resource> neighbours = new HashSet<Resource>();
				for (Statement statement : source.listStatements(resource, null, (RDFNode) null).toList()) {
					if (statement.getObject().isURIResource()) {
						neighbours.add(statement.getResource());
					}
				}
				for (Statement statement : source.listStatements(null, null, resource).toList()) {
					if (statement.getSubject().isURIResource()) {
						neighbours.add(statement.getSubject());
					}
				}
				for (Resource neighbour : neighbours) {
					temp(name).add(source.listStatements(neighbour, null, (RDFNode) null));
				}
			}
		}
		changed(name, size);
		Set<String> added = nodes(name);
		added.removeAll(before);
		return added;
	}

	/**
	 * Copies in the resources of the local data source, other than the uris, whose rdfs:label equals
	 * the label of one of the uris, ignoring case.
	 * 
	 * @return those resources' uris
	 */
	public Set<String> dip(String sourceName, String name, List<String> uris) {
		Model source = local(sourceName);
		long size = temp(name).size();
		Set<String> labels = new HashSet<String>();
		for (Model model : localSources.values()) {
			for (String uri : uris) {
				for (Statement statement : model.listStatements(model.createResource(uri), RDFS.label, (RDFNode) null).toList()) {
					labels.add(statement.getString().toLowerCase());
				}
			}
		}
		Set<String> found = new HashSet<String>();
		for (Statement statement : source.listStatements(null, RDFS.label, (RDFNode) null).toList()) {
			Resource subject = statement.getSubject();
			if (subject.isURIResource() && !uris.contains(subject.getURI()) && labels.contains(statement.getString().toLowerCase())) {
				found.add(subject.getURI());
				temp(name).add(source.listStatements(subject, null, (RDFNode) null));
			}
		}
		changed(name, size);
		return found;
	}

	/**
	 * Writes the decoration statements of each uri found in the local data sources into the
	 * temporary data source, with the fallback values for a missing label, description, icon or
	 * colour.
	 */
	public void decorate(String name, List<String> uris) {
		Model model = temp(name);
		long size = model.size();
		Property[] fallbackPredicates = { PririlinServiceBrokerSOAPUtils.DECORATION_LABEL, PririlinServiceBrokerSOAPUtils.DECORATION_DESCRIPTION,
				PririlinServiceBrokerSOAPUtils.DECORATION_ICON, PririlinServiceBrokerSOAPUtils.DECORATION_COLOR };
		String[] fallbacks = { PririlinServiceBrokerSOAPUtils.UNKNOWN_LABEL, PririlinServiceBrokerSOAPUtils.UNKNOWN_DESCRIPTION, PririlinServiceBrokerSOAPUtils.UNKNOWN_GIF,
				PririlinServiceBrokerSOAPUtils.UNKNOWN_COLOR };
		for (String uri : uris) {
			boolean found = false;
			for (Model source : localSources.values()) {
				for (Statement statement : source.listStatements(source.createResource(uri), null, (RDFNode) null).toList()) {
					found = true;
					String predicate = statement.getPredicate().getURI();
					if (PririlinServiceBrokerSOAPUtils.DECORATION_PREDICATES.contains(predicate)
							&& !predicate.equals(PririlinServiceBrokerSOAPUtils.SELECTED.getURI())) {
						model.add(statement);
					}
				}
			}
			Resource resource = model.createResource(uri);
			for (int i = 0; found && i < fallbackPredicates.length; i++) {
				if (!model.contains(resource, fallbackPredicates[i])) {
					model.add(resource, fallbackPredicates[i], fallbacks[i]);
				}
			}
		}
		changed(name, size);
	}

	/**
	 * Copies every statement about each uri in the local data sources into the temporary data
	 * source, with the blank nodes they reach and the reifications of those statements.
	 */
	public void materialize(String name, List<String> uris) {
		long size = temp(name).size();
		for (Model source : localSources.values()) {
			Set<Resource> copied = new HashSet<Resource>();
			for (String uri : uris) {
				copy(source, source.createResource(uri), temp(name), copied);
			}
		}
		changed(name, size);
	}

	/**
	 * Copies the statements of the resource, then those of the blank nodes and reifications that
	 * they reach, each resource once.
	 */
	private void copy(Model source, Resource resource, Model destination, Set<Resource> copied) {
		if (!copied.add(resource)) {
			return;
		}
		for (Statement statement : source.listStatements(resource, null, (RDFNode) null).toList()) {
			destination.add(statement);
			if (statement.getObject().isAnon()) {
				copy(source, statement.getResource(), destination, copied);
			}
			RSIterator reifications = statement.listReifiedStatements();
			while (reifications.hasNext()) {
				copy(source, reifications.nextRS(), destination, copied);
			}
		}
	}

	/**
	 * @return the local data source of that name
	 */
	private Model local(String name) {
		Model model = localSources.get(name);
		if (model == null) {
			throw new IllegalArgumentException("No local data source named " + name);
		}
		return model;
	}
}
