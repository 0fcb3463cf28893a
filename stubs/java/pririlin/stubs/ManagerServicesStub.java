// Stand-in for the remote AlgorithmManager and MetadataManager web services, which can't be had here.
package pririlin.stubs;

import pririlin.service.api.ResourceDetails;
import pririlin.service.soap.PririlinServiceBrokerSOAPUtils;
import pririlin.service.util.TreeGenerator;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Stand-in for the remote AlgorithmManager and MetadataManager web services and their Proxy twins,
 * which can't be had here. It answers the SOAP 1.1 messages that the SOAP broker sends to
 * BASE_URL + service name, from the data kept by a {@link DataSourceStore}; it keeps no key store.
 * <p>
 * Start: ManagerServicesStub PORT DATA_FOLDER
 */
public class ManagerServicesStub implements HttpHandler {
	private static Logger logger = Logger.getLogger(ManagerServicesStub.class.getName());
	private static final List<String> SERVICES = Arrays.asList("AlgorithmManager", "MetadataManager", "AlgorithmManagerProxy", "MetadataManagerProxy");
	private final HttpServer server;
	private final DataSourceStore store;

	/**
	 * Loads the data and starts serving on the loopback address.
	 * 
	 * @param port
	 *            the port, or 0 for a free one
	 * @param dataFolder
	 *            the folder of Turtle files, one a local data source
	 */
	public ManagerServicesStub(int port, File dataFolder) throws Exception {
		store = new DataSourceStore(dataFolder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * Starts the stand-in with the port and data folder given, prints its base URL and serves until
	 * stopped.
	 */
	public static void main(String[] args) throws Exception {
		ManagerServicesStub stub = new ManagerServicesStub(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println(stub.getBaseUrl());
		Thread.currentThread().join();
	}

	/**
	 * @return the base URL that the broker is configured with
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Stops serving.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers one SOAP request: the operation of its first body element, or a SOAP fault.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		SOAPMessage response;
		try {
			if (!SERVICES.contains(service)) {
				throw new IllegalArgumentException("No service named " + service);
			}
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
			SOAPElement payload = children(request.getSOAPBody(), null).get(0);
			response = MessageFactory.newInstance().createMessage();
			SOAPElement result = response.getSOAPBody().addBodyElement(new QName(payload.getNamespaceURI(), payload.getLocalName() + "Response", "ns")).addChildElement("return");
			answer(service, payload, result);
		} catch (Exception e) {
			status = 500;
			response = fault(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			response.writeTo(out);
		} catch (SOAPException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	/**
	 * Does the operation that the payload names and writes its answer into result.
	 */
	private void answer(String service, SOAPElement payload, SOAPElement result) throws Exception {
		Map<String, List<String>> fields = new HashMap<String, List<String>>();
		collect(payload, fields);
		String operation = payload.getLocalName().equals("execute") ? first(fields, "algorithm") : payload.getLocalName();
		logger.fine(service + ": " + operation);
		String source = first(fields, "sourceDataSource");
		String destination = first(fields, "destinationDataSource");
		List<String> uris = fields.containsKey("uris") ? fields.get("uris") : new ArrayList<String>();
		switch (operation) {
		case "getLocalDataSourceNames":
			values(result, "names", store.getLocalDataSourceNames());
			break;
		case "Create Temporary Data Source":
			result.addChildElement("dataSource").addTextNode(store.createTemporaryDataSource());
			break;
		case "Jena Retrieve Data Source Status":
			result.addChildElement("lastChange").addTextNode(xmlDate(new Date(store.lastChange(source))));
			break;
		case "Jena and Lucene Purge":
			store.purge(source);
			break;
		case "Jena List URIs":
			values(result, "uris", store.nodes(source));
			break;
		case "Jena List Selected URIs":
			values(result, "uris", store.selectedNodes(source));
			break;
		case "Jena Select":
			store.select(destination, uris);
			break;
		case "Jena Deselect":
			store.deselect(destination, uris);
			break;
		case "Jena Delete Selected":
			store.deleteSelected(source);
			break;
		case "executeKeyword":
			Set<String> found = new HashSet<String>();
			for (SOAPElement queryRequest : children(payload, "queryRequest")) {
				Map<String, List<String>> query = new HashMap<String, List<String>>();
				collect(queryRequest, query);
				found.addAll(store.keyword(first(query, "query"), first(query, "sourceDataSource"), first(query, "destinationDataSource")));
			}
			values(result, "uris", found);
			break;
		case "executeExpand":
			values(result, "uris", store.expand(destination, uris));
			break;
		case "executeDip":
			values(result, "uris", store.dip(source, destination, uris));
			break;
		case "executeDecorate":
			store.decorate(destination, uris);
			result.addChildElement("dataSource").addTextNode(destination);
			break;
		case "executeMaterialize":
			store.materialize(destination, uris);
			result.addChildElement("dataSource").addTextNode(destination);
			break;
		case "Retrieve Resource Decorators":
			Set<String> nodes = store.nodes(source);
			for (String uri : uris) {
				writeDecorator(result.addChildElement("decorators"), store.temp(source), nodes, uri);
			}
			break;
		case "Retrieve Resource Details":
			for (String uri : uris) {
				Resource resource = store.temp(source).createResource(uri);
				Statement label = resource.getProperty(PririlinServiceBrokerSOAPUtils.DECORATION_LABEL);
				ResourceDetails details = TreeGenerator.createTreeNode(resource, store.temp(source), label == null ? uri : label.getString(), null);
				details.setUri(uri);
				writeDetails(result.addChildElement("details"), details);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}

	/**
	 * Writes the decorator of the uri: its uri, selection, decoration values, the nodes that it links
	 * to or that link to it, and an edge for each statement from it to another node.
	 */
	private void writeDecorator(SOAPElement decorator, Model model, Set<String> nodes, String uri) throws SOAPException {
		Resource resource = model.createResource(uri);
		decorator.addChildElement("uri").addTextNode(uri);
		decorator.addChildElement("selected").addTextNode(String.valueOf(resource.hasProperty(PririlinServiceBrokerSOAPUtils.SELECTED)));
		String[] names = { "label", "description", "icon", "color", "date", "latitude", "longitude", "type" };
		Property[] predicates = { PririlinServiceBrokerSOAPUtils.DECORATION_LABEL, PririlinServiceBrokerSOAPUtils.DECORATION_DESCRIPTION,
				PririlinServiceBrokerSOAPUtils.DECORATION_ICON, PririlinServiceBrokerSOAPUtils.DECORATION_COLOR, PririlinServiceBrokerSOAPUtils.DECORATION_DATE,
				PririlinServiceBrokerSOAPUtils.DECORATION_LATITUDE, PririlinServiceBrokerSOAPUtils.DECORATION_LONGITUDE, RDF.type };
		for (int i = 0; i < names.length; i++) {
			Statement statement = resource.getProperty(predicates[i]);
			if (statement != null) {
				RDFNode object = statement.getObject();
				String value = object.isURIResource() ? statement.getResource().getURI() : object.isLiteral() ? statement.getLiteral().getLexicalForm() : null;
				if (object.isLiteral() && statement.getLiteral().getValue() instanceof XSDDateTime) {
					value = xmlDate(((XSDDateTime) statement.getLiteral().getValue()).asCalendar().getTime());
				}
				if (value != null) {
					decorator.addChildElement(names[i]).addTextNode(value);
				}
			}
		}
		Set<String> associated = new HashSet<String>();
		for (Statement statement : model.listStatements(null, null, resource).toList()) {
			if (nodes.contains(statement.getSubject().getURI()) && !statement.getSubject().equals(resource)) {
				associated.add(statement.getSubject().getURI());
			}
		}
		List<Statement> edges = new ArrayList<Statement>();
		for (Statement statement : model.listStatements(resource, null, (RDFNode) null).toList()) {
			if (statement.getObject().isURIResource() && nodes.contains(statement.getResource().getURI()) && !statement.getObject().equals(resource)) {
				associated.add(statement.getResource().getURI());
				edges.add(statement);
			}
		}
		values(decorator, "associatedUris", associated);
		for (Statement edge : edges) {
			SOAPElement edgeDecorator = decorator.addChildElement("edgeDecorators");
			edgeDecorator.addChildElement("fromUri").addTextNode(uri);
			edgeDecorator.addChildElement("toUri").addTextNode(edge.getResource().getURI());
			edgeDecorator.addChildElement("label").addTextNode(edge.getPredicate().getLocalName());
		}
	}

	/**
	 * @return the date as an XML dateTime in GMT, with the +00:00 offset
	 */
	private static String xmlDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Writes the details: their uri if any, their label and each child's details.
	 */
	private static void writeDetails(SOAPElement element, ResourceDetails details) throws SOAPException {
		if (details.getUri() != null) {
			element.addChildElement("uri").addTextNode(details.getUri());
		}
		element.addChildElement("label").addTextNode(details.getLabel());
		for (ResourceDetails child : details.getChildren()) {
			writeDetails(element.addChildElement("children"), child);
		}
	}

	/**
	 * Writes each value as the text of an element of that name.
	 */
	private static void values(SOAPElement parent, String name, Collection<String> values) throws SOAPException {
		for (String value : values) {
			parent.addChildElement(name).addTextNode(value);
		}
	}

	/**
	 * @return the child elements of the element with that local name, or all of them for null
	 */
	private static List<SOAPElement> children(SOAPElement element, String name) {
		List<SOAPElement> children = new ArrayList<SOAPElement>();
		Iterator<?> nodes = element.getChildElements();
		while (nodes.hasNext()) {
			Object node = nodes.next();
			if (node instanceof SOAPElement && (name == null || name.equals(((SOAPElement) node).getLocalName()))) {
				children.add((SOAPElement) node);
			}
		}
		return children;
	}

	/**
	 * Gathers the text of every element below the element, by local name.
	 */
	private static void collect(SOAPElement element, Map<String, List<String>> fields) {
		for (SOAPElement child : children(element, null)) {
			if (child.getValue() != null) {
				if (!fields.containsKey(child.getLocalName())) {
					fields.put(child.getLocalName(), new ArrayList<String>());
				}
				fields.get(child.getLocalName()).add(child.getValue());
			}
			collect(child, fields);
		}
	}

	/**
	 * @return the first text gathered under the name, or "" when there is none
	 */
	private static String first(Map<String, List<String>> fields, String name) {
		return fields.containsKey(name) ? fields.get(name).get(0) : "";
	}

	/**
	 * @return a SOAP 1.1 server fault that carries the exception
	 */
	private static SOAPMessage fault(Exception e) throws IOException {
		try {
			SOAPMessage fault = MessageFactory.newInstance().createMessage();
			fault.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), e.toString());
			return fault;
		} catch (SOAPException failure) {
			throw new IOException(failure);
		}
	}
}
