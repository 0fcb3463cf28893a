package pririlin.example;

import pririlin.service.api.EdgeDecorator;
import pririlin.service.api.PririlinServiceBrokerException;
import pririlin.service.api.PririlinServiceBrokerIfc;
import pririlin.service.api.ResourceDecorator;
import pririlin.service.api.ResourceDetails;
import pririlin.service.factory.PririlinServiceBrokerFactory;
import pririlin.service.test.PririlinServiceBrokerStub;

import java.util.Collections;
import java.util.Set;

/**
 * Walks every job of the broker once and prints each result on a labelled line.
 * <p>
 * Start: BrokerWalkExample BASE_URL KEYWORD [PUBLIC_KEY], where BASE_URL is the services' base URL
 * with its trailing slash, or the word memory for the in-memory broker.
 */
public class BrokerWalkExample {

	/**
	 * Runs the walk; a broker exception prints its message and ends the program with status 1.
	 */
	public static void main(String[] args) {
		String baseUrl = args[0];
		if ("memory".equals(baseUrl)) {
			PririlinServiceBrokerFactory.setClass(PririlinServiceBrokerStub.class);
		}
		PririlinServiceBrokerIfc broker = PririlinServiceBrokerFactory.getInstance();
		try {
			System.out.println("setConfigurationParameters: " + broker.setConfigurationParameters(null, baseUrl, args.length > 2 ? args[2] : null));
			System.out.println("hasAnythingChanged: " + broker.hasAnythingChanged());
			System.out.println("query: " + broker.query(args[1]));
			System.out.println("getURIs: " + broker.getURIs());
			broker.selectAllNodes();
			System.out.println("selectAllNodes, getSelectedURIs: " + broker.getSelectedURIs());
			System.out.println("expandSelectedNodes: " + broker.expandSelectedNodes());
			broker.selectAllNodes();
			System.out.println("selectAllNodes, dipSelectedNodes: " + broker.dipSelectedNodes());
			broker.selectAllNodes();
			System.out.println("selectAllNodes, expandSelectedNodes: " + broker.expandSelectedNodes());
			for (ResourceDecorator decorator : broker.getResourceDecorators(broker.getURIs()).values()) {
				System.out.println("getResourceDecorators: " + decorator.getUri() + " label=" + decorator.getLabel() + " color=" + decorator.getDatasourceColor()
						+ " selected=" + decorator.isSelected() + " associated=" + decorator.getAssociatedUris());
				for (EdgeDecorator edge : decorator.getEdgeDecorators()) {
					System.out.println("  edge: " + edge.getFromUri() + " -> " + edge.getToUri() + " " + edge.getLabel());
				}
			}
			for (ResourceDetails details : broker.getResourceDetails(broker.getSelectedURIs()).values()) {
				System.out.println("getResourceDetails:");
				print(details, "  ");
			}
			Set<String> one = Collections.singleton(broker.getSelectedURIs().iterator().next());
			broker.deselectNodes(one);
			System.out.println("deselectNodes " + one + ", getSelectedURIs: " + broker.getSelectedURIs());
			broker.deselectAllNodes();
			System.out.println("deselectAllNodes, getSelectedURIs: " + broker.getSelectedURIs());
			broker.selectNodes(one);
			broker.deleteSelectedNodes();
			System.out.println("selectNodes " + one + ", deleteSelectedNodes, getURIs: " + broker.getURIs());
			System.out.println("hasAnythingChanged: " + broker.hasAnythingChanged());
			System.out.println("hasAnythingChanged: " + broker.hasAnythingChanged());
		} catch (PririlinServiceBrokerException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Prints the label of the details, then their children one level deeper.
	 */
	private static void print(ResourceDetails details, String indent) {
		System.out.println(indent + details.getLabel());
		for (ResourceDetails child : details.getChildren()) {
			print(child, indent + "  ");
		}
	}
}
