package pririlin.service.soap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class sets a web service's soap connection parameters. 
 * 
 */
public class ServiceConfiguration
{
    private String serviceEndpoint;
    private String dataManagerPort;
    private String dataManagerService;
    private String serviceNamespace;
    
    private String publicKey;
    
    /**
     * Appended after the service name, so baseURL must end with its own separator. For example,
     * baseURL "B/" and name "MetadataManager" give "B/MetadataManager?wsdl".
     */
    private static final String WSDL_SUFFIX = "?wsdl";     
 
    
    /**
     * Logs under the broker's category, so these messages appear alongside the broker's output.
     */
    private static Log logger = LogFactory.getLog( PririlinServiceBrokerSOAP.class );

    /**
     * Constructor which builds up all the necessary URLs for setup up
     *  a connection to the web service.
     *  
     * @param serviceName the name of the service on the server
     * @param serviceNamespace the namespace of the service
     * @param baseURL the base URL to connect to the server
     * @param publicKey the public key for requests
     */
    public ServiceConfiguration(String serviceName, String serviceNamespace, String baseURL, String publicKey)
    {
        // Port and service names are derived from serviceName here only. The setters below change
        // single fields without recomputing the others.
        this.serviceEndpoint = baseURL+serviceName+WSDL_SUFFIX;
        this.dataManagerPort = serviceName+"Port";
        this.dataManagerService = serviceName+"Service";
        this.serviceNamespace = serviceNamespace;
        
        // The key value itself is written to the info log.
        logger.info("public key is: "+publicKey);
        this.publicKey = publicKey;
        
    }
    
    /**
     * Returns the DataManager port name on the server.
     */
    public String getDataManagerPort()
    {
        return dataManagerPort;
    }
    
    /**
     * Returns the DataManager service name on the server.
     */
    public String getDataManagerService()
    {
        return dataManagerService;
    }
    
    /**
     * Returns the the public key for this request.
     */
    public String getPublicKey() {
        return publicKey;
    }
    
    /**
     * Returns the DataManager service endpoint on the server
     */
    public String getServiceEndpoint()
    {
        return serviceEndpoint;
    }
    
    /**
     * Returns the DataManager service namespace.
     */
    public String getServiceNamespace()
    {
        return serviceNamespace;
    }
    /**
     * Sets the DataManager port name on the server.
     */
    public void setDataManagerPort(String dataManagerPort)
    {
        this.dataManagerPort = dataManagerPort;
    }
    
    /**
     * Sets the DataManager service name on the server.
     */
    public void setDataManagerService(String dataManagerService)
    {
        this.dataManagerService = dataManagerService;
    }
    
    /**
     * Sets the DataManager service endpoint on the server.
     */
    public void setServiceEndpoint(String serviceEndpoint)
    {
        this.serviceEndpoint = serviceEndpoint;
    }
    
    /**
     * Sets the DataManager service namespace.
     */
    public void setServiceNamespace(String serviceNamespace)
    {
        this.serviceNamespace = serviceNamespace;
    }
    
    /**
     * publicKey is left out of this text.
     */
    public String toString()
        {
            String ret = "";
            ret +=     "serviceEndpoint: "+serviceEndpoint+"\n";
            ret += "dataManagerPort: "+dataManagerPort+"\n";
            ret += "dataManagerService: "+dataManagerService+"\n";
            ret += "serviceNamespace: "+serviceNamespace;
            return ret;
        }
    
}
