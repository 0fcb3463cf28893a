package pririlin.service.soap;

import pririlin.service.api.PririlinServiceBrokerException;
import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.api.ResourceDecorator;
import pririlin.service.api.ResourceDecoratorMapGenerator;
import pririlin.service.api.ResourceDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.Text;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SOAP implementation of the pririlin service broker interface.
 * <p>
 * Note: This implementation is using the Dispatch API.
 * <p>
 * Note: This implementation is actually a "light weight" broker, in that each method is not really "doing anything" but rather delegating the work to another, remote program over HTTP. In this case, that other
 * program is a Web service, and the delegation is actually being done just by sending a SOAP message.
 */
public class PririlinServiceBrokerSOAP implements PririlinServiceBrokerIfc {
	private static Log logger = LogFactory.getLog(PririlinServiceBrokerSOAP.class);
	/**
	 * Matches "TempDS" followed by exactly 32 lowercase hexadecimal digits. Uppercase hex digits
	 * do not match.
	 */
	private static final String TEMP_DS_NAME_PATTERN = "TempDS[0-9a-f]{32}";
	private ServiceConfiguration algorithmConfiguration;
	private String baseUrl;
	private ServiceConfiguration metadataConfiguration;
	/**
	 * Starts empty so that validate rejects calls made before configuration.
	 */
	private String tempDS = "";
	/**
	 * Null until setConfigurationParameters succeeds. Afterwards it holds the last status time
	 * read from the service.
	 */
	private Date timeStamp;

	/**
	 * Sends the request to the configured service and returns its response.
	 */
	private SOAPMessage callWebService(ServiceConfiguration sc, SOAPMessage request) throws Exception {
		logger.error("---call web service");
		long startTime = System.currentTimeMillis();
		// A new Service and Dispatch are built for every call. No connection state is kept between
		// requests.
		Dispatch<SOAPMessage> dispatch = setupSOAPMessage(sc);

		if (logger.isDebugEnabled()) {
			logger.debug(PririlinServiceBrokerSOAPUtils.dumpSOAPMessage(request));
		}

		SOAPMessage response = dispatch.invoke(request);

		logger.error("---finished web service call");
		if (logger.isDebugEnabled()) {
			logger.debug(PririlinServiceBrokerSOAPUtils.dumpSOAPMessage(response));
		}

		printTime("callWebService", startTime);
		return response;
	}

	/**
	 * Creates a temporary data source.
	 * 
	 * @return The name of the created data source, or an empty String if none was returned.
	 */
	private String createTempDS() throws Exception {
		logger.error("pririlin sdk createTempDS");
		long startTime = System.currentTimeMillis();
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage request = messageFactory.createMessage();
		SOAPBody body = request.getSOAPBody();
		SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
		payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		payload.addChildElement("algorithm").addTextNode("Create Temporary Data Source");
		SOAPElement algReq = payload.addChildElement("algorithmRequest");
		// The xsi:type attribute tells the service which request subtype algorithmRequest carries.
		// It relies on the xsi prefix declared on payload above.
		algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "destinationDataSourceRequest");
		algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
		if (algorithmConfiguration.getPublicKey() != null) {
			payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
		}

		SOAPMessage response = callWebService(algorithmConfiguration, request);
		Iterator<?> elems = response.getSOAPBody().getChildElements();
		while (elems.hasNext()) {
			SOAPElement oneElem = (SOAPElement) elems.next();
			Iterator<?> decs = oneElem.getChildElements();
			while (decs.hasNext()) {
				SOAPElement dec = (SOAPElement) decs.next();
				Iterator<?> msg = dec.getChildElements();
				while (msg.hasNext()) {
					SOAPElement b = (SOAPElement) msg.next();
					Iterator<?> ds = b.getChildElements();
					if (ds.hasNext()) {
						// The first child three levels below the body is taken as the name and
						// must be a text node. An element in that position fails the cast.
						// printTime below runs only when nothing is found.
						return ((Text) ds.next()).getValue();
					}
				}
			}
		}
		printTime("createTempDS", startTime);

		return "";
	}

	/**
	 * Decorates the given URIs within the temporary data source.
	 * 
	 * @param graphURIs
	 *            - the URIs to decorate
	 * @return the name of the decoration data source
	 * @throws PririlinServiceBrokerException
	 */
	private String decorateGraphURIs(Set<String> graphURIs) throws PririlinServiceBrokerException {
		return decorateGraphURIs(tempDS, graphURIs);
	}

	/**
	 * Decorates the given URIs within a data source.
	 * 
	 * @param destinationDS
	 *            The destination data source
	 * @param uris
	 *            - the URIs to decorate
	 * @return the name of the decoration data source
	 * @throws PririlinServiceBrokerException
	 */
	private String decorateGraphURIs(String destinationDS, Set<String> uris) throws PririlinServiceBrokerException {
		logger.error("---decorateGraphURIs");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		String decoratedDSName = "";
		// A null or empty URI set returns "" without a remote call.
		if (uris != null && !uris.isEmpty()) {
			Set<String> results = null;
			try {
				MessageFactory messageFactory = MessageFactory.newInstance();
				SOAPMessage request = messageFactory.createMessage();
				SOAPBody body = request.getSOAPBody();
				SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "executeDecorate", "bb"));

				SOAPElement algUriSetReq = payload.addChildElement("uriSetRequest");
				algUriSetReq.addChildElement("sourceDataSource").addTextNode("");
				algUriSetReq.addChildElement("destinationDataSource").addTextNode(destinationDS);
				for (String uri : uris) {
					algUriSetReq.addChildElement("uris").addTextNode(uri);
				}
				algUriSetReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
				if (metadataConfiguration.getPublicKey() != null) {
					payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
				}

				SOAPMessage response = callWebService(algorithmConfiguration, request);

				results = recursiveResponseParser(response);
			} catch (Exception e) {
				logger.error("Problem with decoration. A SOAP Web Service related error occured.", e);
				throw new PririlinServiceBrokerException("Problem with decoration. A SOAP Web Service related error occured.");
			}

			// This throw sits outside the try, so it keeps its own message instead of the generic
			// SOAP error.
			if (results == null || results.isEmpty()) {
				throw new PririlinServiceBrokerException("Decoration has no returned DS name");
			} else {
				if (results.iterator().hasNext()) {
					// results is a HashSet, so when the response carries several values, which one
					// is returned is unspecified.
					decoratedDSName = results.iterator().next();
				}
			}
			printTime("decorateGraphURIs", startTime);
			return decoratedDSName;
		} else {
			return decoratedDSName;
		}
	}

	/**
	 * Deletes currently selected nodes from the graph.
	 */
	@Override
	public void deleteSelectedNodes() throws PririlinServiceBrokerException {
		logger.error("---deleteSelectedNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			payload.addChildElement("algorithm").addTextNode("Jena Delete Selected");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "dataSourceRequest");
			algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
			algReq.addChildElement("destinationDataSource").addTextNode("");
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);
			PririlinServiceBrokerSOAPUtils.dumpSOAPMessage(response);
		} catch (Exception e) {
			logger.error("Problem deleting selected URIs.");

			throw new PririlinServiceBrokerException("Problem deleting selected URIs. A SOAP Web Service related error occured.");
		}
		printTime("deleteSelectedNodes", startTime);
	}

	/**
	 * De-selects all of the selected nodes from the graph.
	 */
	@Override
	public void deselectAllNodes() throws PririlinServiceBrokerException {
		logger.error("---deselectAllNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		// selectNodes and deselectNodes stop only on null. An empty set still sends a
		// uriSetRequest with no uris elements.
		deselectNodes(new HashSet<String>());
		printTime("deselectAllNodes", startTime);
	}

	/**
	 * Changes the selection state of the graph and will deselect each node represented by the provided URIs.
	 * 
	 * @param uris
	 *            The URIs representing the nodes to deselect.
	 * @throws PririlinServiceBrokerException
	 *             In the event of an unrecoverable error
	 */
	@Override
	public void deselectNodes(Set<String> uris) throws PririlinServiceBrokerException {
		logger.error("---deselectNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		// A null set returns silently, after validation, without contacting the service.
		if (uris == null) {
			return;
		}

		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			payload.addChildElement("algorithm").addTextNode("Jena Deselect");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "uriSetRequest");
			algReq.addChildElement("sourceDataSource").addTextNode("");
			algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
			for (String uri : uris) {
				algReq.addChildElement("uris").addTextNode(uri);
			}
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			callWebService(algorithmConfiguration, request);
		} catch (Exception e) {
			logger.error("Could not Deselect Nodes.", e);
			throw new PririlinServiceBrokerException("Could not Deselect Nodes. ");
		}
		printTime("deslectNodes", startTime);
	}

	/**
	 * Dips into the graph using the currently selected list of URIs.
	 * 
	 * @return The URIs that are exposed and found in the supported data sources for the selected URI list.
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Set<String> dipSelectedNodes() throws PririlinServiceBrokerException {
		logger.error("---dipSelectedNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();
		Set<String> dippedURIs = new HashSet<String>();

		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			// The data source list is fetched before the selection is checked, so an empty
			// selection still costs that remote call.
			Set<String> sources = getLocalDatasources();
			Set<String> selectedURIs = getSelectedURIs();
			if (selectedURIs == null || selectedURIs.isEmpty()) {
				return new HashSet<String>();
			}
			for (String source : sources) {
				SOAPMessage request = messageFactory.createMessage();
				SOAPBody body = request.getSOAPBody();
				SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "executeDip", "bb"));
				SOAPElement algReq = payload.addChildElement("uriSetRequest");
				algReq.addChildElement("sourceDataSource").addTextNode(source);
				algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
				for (String uri : selectedURIs) {
					algReq.addChildElement("uris").addTextNode(uri);
				}
				algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
				if (metadataConfiguration.getPublicKey() != null) {
					payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
				}
				SOAPMessage response = callWebService(algorithmConfiguration, request);

				// Results from every source are merged, and duplicates collapse in the set.
				dippedURIs.addAll(recursiveResponseParser(response));

			}

			printTime("dipSelectedNodes", startTime);
			return dippedURIs;
		} catch (Exception e) {
			logger.error("Error dipping selected nodes.", e);

			throw new PririlinServiceBrokerException("Error dipping selected nodes.");
		}
	}

	/**
	 * Deletes all of the nodes from the temporary graph.
	 * 
	 * @throws PririlinServiceBrokerException
	 */
	private void eraseTempDS() throws PririlinServiceBrokerException {
		long startTime = System.currentTimeMillis();
		// Validation runs inside the try here, so an unconfigured broker is reported with the
		// purge message instead of the validation message.
		try {
			logger.error("---eraseTempDS");
			// validate assertion. all required parameters have been set.
			validate();

			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addChildElement("algorithm").addTextNode("Jena and Lucene Purge");
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "dataSourceRequest");
			algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
			algReq.addChildElement("destinationDataSource").addTextNode("");
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			callWebService(algorithmConfiguration, request);
		} catch (Exception e) {
			logger.error("Problem deleting selected URIs.", e);
			throw new PririlinServiceBrokerException("Problem deleting selected URIs. A SOAP Web Service related error occured.");
		}
		printTime("eraseTempDS", startTime);
	}

	/**
	 * Expands the graph for all of nodes representing the URIs in the current selected URI list.
	 * 
	 * @return The URIs that were added to the graph after an expansion.
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Set<String> expandSelectedNodes() throws PririlinServiceBrokerException {
		logger.error("---expandSelectedNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		Set<String> selectedURIs = getSelectedURIs();
		Set<String> expandedURIs = new HashSet<String>();

		// With no selection, the expand call is skipped and an empty set is returned.
		if (selectedURIs != null && !selectedURIs.isEmpty()) {

			try {
				MessageFactory messageFactory = MessageFactory.newInstance();

				SOAPMessage request = messageFactory.createMessage();
				SOAPBody body = request.getSOAPBody();
				SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "executeExpand", "bb"));

				SOAPElement algReq = payload.addChildElement("uriSetRequest");
				algReq.addChildElement("sourceDataSource").addTextNode("");
				algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
				for (String uri : selectedURIs) {
					algReq.addChildElement("uris").addTextNode(uri);
				}
				algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
				if (metadataConfiguration.getPublicKey() != null) {
					payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
				}

				SOAPMessage response = callWebService(algorithmConfiguration, request);

				expandedURIs = recursiveResponseParser(response);
				printTime("expandSelectedNodes", startTime);
				return expandedURIs;
			} catch (Exception e) {
				logger.error("Error expanding selected nodes. A SOAP Web Service related error occured.", e);
				throw new PririlinServiceBrokerException("Error expanding selected nodes. A SOAP Web Service related error occured.");
			}

		}
		return expandedURIs;
	}

	/**
	 * Retrieves all of the local data sources.
	 * 
	 * @return List of data source names.
	 * @throws Exception
	 */
	private Set<String> getLocalDatasources() throws Exception {
		logger.error("---getLocalDatasources");
		long startTime = System.currentTimeMillis();
		Set<String> dataSources;
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage request = messageFactory.createMessage();
		SOAPBody body = request.getSOAPBody();
		SOAPBodyElement payload = body.addBodyElement(new QName(metadataConfiguration.getServiceNamespace(), "getLocalDataSourceNames", "bb"));
		if (metadataConfiguration.getPublicKey() != null) {
			payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
		}

		SOAPMessage response = callWebService(metadataConfiguration, request);
		dataSources = recursiveResponseParser(response);
		printTime("getLocalDatasources", startTime);
		return dataSources;
	}

	/**
	 * Get all of the resource decorators for the given URIs.
	 * 
	 * @param uris
	 *            - the URIs to retrieve decorators for
	 * @return the resource decorators keyed by URI
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Map<String, ResourceDecorator> getResourceDecorators(Set<String> uris) throws PririlinServiceBrokerException {
		logger.error("---getResDecs");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		// Decorations are written into the temporary data source before the decorators are read
		// back from it. For a null or empty set, this call returns at once and the method returns
		// an empty map.
		decorateGraphURIs(uris);

		Map<String, ResourceDecorator> map = new HashMap<String, ResourceDecorator>();
		if (uris != null && !uris.isEmpty()) {
			try {
				MessageFactory messageFactory = MessageFactory.newInstance();
				SOAPMessage request = messageFactory.createMessage();
				SOAPBody body = request.getSOAPBody();
				SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
				payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				payload.addChildElement("algorithm").addTextNode("Retrieve Resource Decorators");
				SOAPElement algReq = payload.addChildElement("algorithmRequest");
				algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "uriSetRequest");
				algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
				algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
				for (String uri : uris) {
					algReq.addChildElement("uris").addTextNode(uri);
				}
				algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
				if (metadataConfiguration.getPublicKey() != null) {
					payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
				}

				SOAPMessage response = callWebService(algorithmConfiguration, request);
				map = ResourceDecoratorMapGenerator.convert(response);
			} catch (Exception e) {
				logger.error("Problem retrieving Resource Decorators.", e);
				throw new PririlinServiceBrokerException("Problem retrieving Resource Decorators.");
			}
			printTime("getResourceDecorators", startTime);
			return map;
		} else {
			return map;
		}

	}

	/**
	 * Get all of the resource details for the given URIs.
	 * 
	 * @param uris
	 *            - the URIs to retrieve details for
	 * @return the resource details keyed by URI
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Map<String, ResourceDetails> getResourceDetails(Set<String> uris) throws PririlinServiceBrokerException {
		logger.error("---getResDetails");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();
		ResourceDetails rd = new ResourceDetails();
		Map<String, ResourceDetails> map = new HashMap<String, ResourceDetails>();
		if (uris != null && !uris.isEmpty()) {
			try {
				MessageFactory messageFactory = MessageFactory.newInstance();
				SOAPMessage request = messageFactory.createMessage();
				SOAPBody body = request.getSOAPBody();
				// The URIs are materialized into the temporary data source before their details
				// are requested from it. A failure here, including an empty materialization
				// response, is rethrown with the decorator message below.
				materializeGraphData(uris);
				SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
				payload.addChildElement("algorithm").addTextNode("Retrieve Resource Details");
				payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				SOAPElement algReq = payload.addChildElement("algorithmRequest");
				algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "uriSetRequest");
				algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
				algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
				for (String uri : uris) {
					algReq.addChildElement("uris").addTextNode(uri);
				}
				algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
				if (metadataConfiguration.getPublicKey() != null) {
					payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
				}

				SOAPMessage response = callWebService(algorithmConfiguration, request);
				Iterator<?> elems = response.getSOAPBody().getChildElements();
				while (elems.hasNext()) {
					SOAPElement oneElem = (SOAPElement) elems.next();
					Iterator<?> decs = oneElem.getChildElements();
					while (decs.hasNext()) {
						SOAPElement dec = (SOAPElement) decs.next();
						Iterator<?> details = dec.getChildElements();
						while (details.hasNext()) {
							SOAPElement detail = (SOAPElement) details.next();
							rd = recurseDetails(detail);
							// Entries are keyed by the parsed uri. Two details with the same uri
							// leave only the last one, and a detail without a uri is stored under
							// a null key.
							map.put(rd.getUri(), rd);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Problem retrieving Resource Decorators.", e);
				throw new PririlinServiceBrokerException("Problem retrieving Resource Decorators.");
			}
			printTime("getResourceDetails", startTime);
			return map;
		} else {
			return map;
		}

	}

	@Override
	public Set<String> getSelectedURIs() throws PririlinServiceBrokerException {
		logger.error("---getSelectedUris");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		Set<String> results = null;
		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addChildElement("algorithm").addTextNode("Jena List Selected URIs");
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "dataSourceRequest");
			algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
			algReq.addChildElement("destinationDataSource").addTextNode("");
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);

			results = recursiveResponseParser(response);

		} catch (Exception e) {
			logger.error("Problem with getting URIs. A SOAP Web Service related error occured.", e);
			throw new PririlinServiceBrokerException("Problem with getting URIs. A SOAP Web Service related error occured.");
		}
		printTime("getSelectedUris", startTime);
		// recursiveResponseParser always returns a set, so the result is never null, though it may
		// be empty.
		return results;
	}

	/**
	 * Retrieves the URIs from the temporary data source.
	 * 
	 * @return The URI values of all nodes in the temporary data source.
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Set<String> getURIs() throws PririlinServiceBrokerException {
		logger.error("---getURIS");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		Set<String> results = null;
		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addChildElement("algorithm").addTextNode("Jena List URIs");
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "dataSourceRequest");
			algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
			algReq.addChildElement("destinationDataSource").addTextNode("");
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);
			results = recursiveResponseParser(response);
		} catch (Exception e) {
			logger.error("Problem with getting URIs.", e);
			throw new PririlinServiceBrokerException("Problem with getting URIs.");
		}
		printTime("getUris", startTime);
		// Never null, for the same reason as getSelectedURIs.
		return results;
	}

	/**
	 * Determine if anything has changed in the graph.
	 * 
	 * @return true if a change has occurred on the graph, false otherwise.
	 */
	@Override
	public boolean hasAnythingChanged() {
		logger.error("---has anything changed");
		// A failed status read is reported as a change. A successful one replaces timeStamp, so
		// the next call compares against this reading and each change is reported once.
		// Date.equals compares millisecond values.
		Date beforeDate = timeStamp;

		try {
			updateTempDSTimestamp();
		} catch (PririlinServiceBrokerException e) {
			return true;
		}

		Date afterDate = timeStamp;

		if (beforeDate.equals(afterDate)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Materializes the data for the given URIs into the temporary data source.
	 * 
	 * @param uris
	 * @return the returned data source name, or an empty String if none was found
	 * @throws Exception
	 */
	private String materializeGraphData(Set<String> uris) throws Exception {
		return materializeGraphData(uris, tempDS);

	}

	/**
	 * Materializes the data for the given URIs into the specified destination data source.
	 * 
	 * @param uris
	 * @param destinationDS
	 * @return the returned data source name, or an empty String if none was found
	 * @throws Exception
	 */
	private String materializeGraphData(Set<String> uris, String destinationDS) throws Exception {
		logger.error("---materializeGraphData");
		long startTime = System.currentTimeMillis();
		Set<String> results = null;
		// A null or empty URI set returns "" without a remote call.
		if (uris != null && !uris.isEmpty()) {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "executeMaterialize", "bb"));

			SOAPElement algUriSetReq = payload.addChildElement("uriSetRequest");
			algUriSetReq.addChildElement("sourceDataSource").addTextNode("");
			algUriSetReq.addChildElement("destinationDataSource").addTextNode(destinationDS);
			for (String uri : uris) {
				algUriSetReq.addChildElement("uris").addTextNode(uri);
			}
			algUriSetReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);

			results = recursiveResponseParser(response);

			// A response with no values is an error. A response whose values contain no matching
			// name yields "" instead.
			if (results == null || results.isEmpty()) {
				throw new PririlinServiceBrokerException("Materilization has no returned DS name");
			} else {
				for (String value : results) {
					// String.matches tests the whole value, so only a value that is exactly a
					// temporary data source name is returned. Every other value in the response is
					// ignored.
					if (value.matches(TEMP_DS_NAME_PATTERN)) {
						return value;
					}
				}
			}

			printTime("materializeGraphData", startTime);
			return "";
		} else {
			return "";
		}
	}

	/**
	 * Returns any applicable URIs given a keyword.
	 * 
	 * @param keyword
	 *            The String keyword on which to search.
	 * @return The applicable URIs for the given keyword.
	 * @throws PririlinServiceBrokerException
	 */
	@Override
	public Set<String> query(String keyword) throws PririlinServiceBrokerException {
		logger.error("---query");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		// A null or empty keyword returns an empty set without a remote call. A whitespace-only
		// keyword is still sent.
		if (keyword == null || keyword.equals("")) {
			return new HashSet<String>();
		}

		Set<String> results = null;
		try {

			Set<String> dataSources = getLocalDatasources();

			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "executeKeyword", "bb"));

			// All data sources go into one executeKeyword payload, one queryRequest per source, so
			// a single call searches every local source.
			for (String source : dataSources) {
				SOAPElement queryReq = payload.addChildElement("queryRequest");
				queryReq.addChildElement("query").addTextNode(keyword);
				queryReq.addChildElement("sourceDataSource").addTextNode(source);
				queryReq.addChildElement("destinationDataSource").addTextNode(tempDS);
			}

			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			// The request is built first, but the temporary data source is purged just before it
			// is sent. The keyword hits therefore land in an emptied graph rather than being
			// merged with earlier results.
			eraseTempDS();

			SOAPMessage response = callWebService(algorithmConfiguration, request);
			results = recursiveResponseParser(response);
		} catch (Exception e) {
			logger.error("Problem with executeKeyword.", e);
			throw new PririlinServiceBrokerException("Problem with executeKeyword.");
		}
		printTime("query", startTime);
		return results;
	}

	/**
	 * Recursively gets the details associated with a SOAP message.
	 * 
	 * @param details
	 *            SOAPElement with which to search for details
	 * @return Incoming details transformed into a ResourceDetails object.
	 */
	private ResourceDetails recurseDetails(SOAPElement details) {
		logger.error("---recurseDetails");
		long startTime = System.currentTimeMillis();
		ResourceDetails rd = new ResourceDetails();
		Iterator<?> atts = details.getChildElements();
		while (atts.hasNext()) {
			SOAPElement att = (SOAPElement) atts.next();
			// A repeated label or uri child overwrites the earlier one. Each "children" element
			// becomes a nested ResourceDetails built by the same rules.
			if ("label".equals(att.getLocalName())) {
				rd.setLabel(att.getValue());
			}
			if ("uri".equals(att.getLocalName())) {
				rd.setUri(att.getValue());
			}
			if ("children".equals(att.getLocalName())) {
				rd.getChildren().add(recurseDetails(att));
			}
		}
		printTime("rescurseDetails", startTime);
		return rd;
	}

	/**
	 * Walks the element tree and adds the value of every element to the collection.
	 * 
	 * @param bodyElement
	 *            Element to parse.
	 * @param results
	 *            Collection receiving the values.
	 */
	private void recursiveMessageParser(SOAPElement bodyElement, Set<String> results) {

		// get all children of the soap message
		Iterator<?> childElements = bodyElement.getChildElements();

		while (childElements.hasNext()) {
			Object obj = childElements.next();
			if (obj instanceof SOAPElement) {
				SOAPElement se = (SOAPElement) obj;
				// getValue yields the element's direct text content, or null when there is none.
				// Wrapper elements therefore add nothing themselves, but their children are still
				// visited. Repeated values collapse into one entry of the set.
				String value = se.getValue();
				if (value != null) {
					results.add(value);
				}
				recursiveMessageParser(se, results);
			}
		}
	}

	/**
	 * Collects the element values of the response body; parsing errors are logged and yield the values gathered so far.
	 * 
	 * @param response
	 * @return the collected values, empty if the response is null
	 * @throws Exception
	 */
	private Set<String> recursiveResponseParser(SOAPMessage response) throws Exception {
		logger.error("---recursiveResponseParser");
		long startTime = System.currentTimeMillis();
		Set<String> returnSet = new HashSet<String>();
		if (response != null) {
			// Parsing errors are logged without the exception and yield whatever values were
			// gathered so far. Callers therefore cannot tell a malformed response from an empty
			// one.
			try {
				// get the SOAPBody
				SOAPBody body = response.getSOAPBody();

				// get the SOAPBodyElement that wraps the SOAP message content
				SOAPBodyElement bodyElement = (SOAPBodyElement) body.getChildElements().next();
				// Only the first body element is walked. An empty body makes next() throw, and the
				// catch below turns that into an empty result.
				recursiveMessageParser(bodyElement, returnSet);
			} catch (Exception e) {
				logger.error("recursiveResponseParser errored.");
			}
		}
		printTime("recursiveResponseParser", startTime);
		return returnSet;
	}

	/**
	 * Selects all the nodes in the graph.
	 */
	@Override
	public void selectAllNodes() throws PririlinServiceBrokerException {
		logger.error("---selectAllNodes");
		long startTime = System.currentTimeMillis();
		validate();

		// Two round trips: one to list every URI in the temporary data source and one to select
		// them all.
		Set<String> uris = getURIs();
		selectNodes(uris);
		printTime("selectAllNodes", startTime);
	}

	/**
	 * Changes the selection state of the graph and will select all of the nodes represented by the provided set of URIs.
	 * 
	 * @param uris
	 * @throws PririlinServiceBrokerException
	 *             In the event of an unrecoverable error
	 */
	@Override
	public void selectNodes(Set<String> uris) throws PririlinServiceBrokerException {
		logger.error("---selectNodes");
		long startTime = System.currentTimeMillis();
		// validate assertion. all required parameters have been set.
		validate();

		// A null set returns silently, after validation, without contacting the service.
		if (uris == null) {
			return;
		}

		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			payload.addChildElement("algorithm").addTextNode("Jena Select");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "uriSetRequest");
			algReq.addChildElement("sourceDataSource").addTextNode("");
			algReq.addChildElement("destinationDataSource").addTextNode(tempDS);
			for (String uri : uris) {
				algReq.addChildElement("uris").addTextNode(uri);
			}
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);
			recursiveResponseParser(response);

		} catch (Exception e) {
			logger.error("Could not Select Nodes.", e);
			throw new PririlinServiceBrokerException("Could not Select Nodes.");
		}
		printTime("selectNodes", startTime);
	}

	@Override
	public String setConfigurationParameters(String tempDS, String baseUrl, String publicKey) throws PririlinServiceBrokerException {
		logger.error("---setConfigurationParameters");
		long startTime = System.currentTimeMillis();
		try {
			// Both configurations must exist before createTempDS runs, since it builds and sends
			// its request through them. tempDS must be set before updateTempDSTimestamp, which
			// names it as the source.
			this.algorithmConfiguration = new AlgorithmManagerServiceConfiguration(baseUrl, publicKey);
			this.metadataConfiguration = new MetadataManagerServiceConfiguration(baseUrl, publicKey);
			// A null, empty or whitespace-only name makes the remote service create a new
			// temporary data source.
			if (tempDS != null && !StringUtils.isBlank(tempDS)) {
				this.tempDS = tempDS;
			} else {
				this.tempDS = createTempDS();
			}
			this.baseUrl = baseUrl;
			updateTempDSTimestamp();

			printTime("setConfigurationParameters", startTime);
			return this.tempDS;
		} catch (Exception e) {
			logger.error("Problem occured setting the configuration parameters", e);
			throw new PririlinServiceBrokerException("Problem occured setting the configuration parameters");
		}

	}

	public void updateTempDSTimestamp() throws PririlinServiceBrokerException {
		logger.error("---update temp ds time stamp");
		long startTime = System.currentTimeMillis();
		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage request = messageFactory.createMessage();
			SOAPBody body = request.getSOAPBody();
			Text dateText = null;

			SOAPBodyElement payload = body.addBodyElement(new QName(algorithmConfiguration.getServiceNamespace(), "execute", "bb"));
			payload.addChildElement("algorithm").addTextNode("Jena Retrieve Data Source Status");
			payload.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			SOAPElement algReq = payload.addChildElement("algorithmRequest");
			algReq.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi"), "dataSourceRequest");
			algReq.addChildElement("sourceDataSource").addTextNode(tempDS);
			algReq.addChildElement("destinationDataSource").addTextNode("");
			algReq.addChildElement("assertionsLevel").addTextNode("No Assertions");
			if (metadataConfiguration.getPublicKey() != null) {
				payload.addChildElement("publicKey").addTextNode(metadataConfiguration.getPublicKey());
			}

			SOAPMessage response = callWebService(algorithmConfiguration, request);
			Iterator<?> elems = response.getSOAPBody().getChildElements();
			while (elems.hasNext()) {
				SOAPElement oneElem = (SOAPElement) elems.next();

				Iterator<?> decs = oneElem.getChildElements();
				while (decs.hasNext()) {
					SOAPElement dec = (SOAPElement) decs.next();
					Iterator<?> msg = dec.getChildElements();
					while (msg.hasNext()) {
						SOAPElement b = (SOAPElement) msg.next();
						Iterator<?> ds = b.getChildElements();
						while (ds.hasNext()) {
							// The last text node found anywhere three levels below the body wins.
							// If none is found, dateText stays null, the dereference below throws,
							// and the catch reports it as a timestamp failure.
							dateText = (Text) ds.next();
						}
					}
				}

			}

			// A new formatter is built on every call, so no formatter instance is shared between
			// threads.
			SimpleDateFormat xmlFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			xmlFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			String dateString = dateText.getValue();

			// turn a "+hh:00" zone suffix into "+hh00" so the pattern can parse it
			if (dateString.endsWith(":00")) {
				dateString = dateString.substring(0, dateString.length() - 3);
				dateString = dateString + "00";
			}
			this.timeStamp = xmlFormatter.parse(dateString);
		} catch (Exception e) {
			logger.error("Could not retrieve timestamp information.", e);

			throw new PririlinServiceBrokerException("Could not retrieve timestamp information.");
		}
		printTime("updateTempDSTimestamp", startTime);
	}

	/**
	 * JAX-WS Dispatch API.
	 * 
	 * @param sc
	 *            The server configuration we are trying to connect to.
	 * @return The Dispatch web services object.
	 */
	private Dispatch<SOAPMessage> setupSOAPMessage(ServiceConfiguration sc) {
		QName svcQname = new QName(sc.getServiceNamespace(), sc.getDataManagerService());
		QName portQName = new QName(sc.getServiceNamespace(), sc.getDataManagerPort());
		Service svc = Service.create(svcQname);
		// Ports are added by hand with the SOAP 1.1 over HTTP binding identifier, so no WSDL is
		// fetched.
		svc.addPort(portQName, "http://schemas.xmlsoap.org/wsdl/soap/http", sc.getServiceEndpoint());

		// In MESSAGE mode the envelope is sent exactly as built and the full response envelope is
		// returned.
		return svc.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);
	}

	/**
	 * Checks if the class can still function in a reasonable manner.
	 * 
	 * @throws PririlinServiceBrokerException
	 */
	private void validate() throws PririlinServiceBrokerException {
		logger.error("---validate");
		long startTime = System.currentTimeMillis();
		// Every public operation requires setConfigurationParameters to have succeeded. Both
		// fields are blank until then.
		if (StringUtils.isBlank(this.tempDS)) {
			throw new PririlinServiceBrokerException("The temporary data source name has not been initialized.");
		}
		if (StringUtils.isBlank(this.baseUrl)) {
			throw new PririlinServiceBrokerException("The base URL has not been initialized.");
		}
		printTime("validate", startTime);
	}

	private static void printTime(String methodName, long startTime) {
		// Integer division truncates to whole seconds: 1999 ms prints "1 sec", and anything under
		// 1000 ms prints "0 sec".
		System.err.println("!!!!!!!!!!!!!!!!" + methodName + " took " + (System.currentTimeMillis() - startTime) / 1000 + " sec.");
	}

}
