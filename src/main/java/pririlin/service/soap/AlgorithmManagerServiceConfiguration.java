package pririlin.service.soap;

/**
 * This class sets the AlgorithmManager service soap connection parameters. 
 * 
 * @see {@link ServiceConfiguration}
 */
public class AlgorithmManagerServiceConfiguration extends ServiceConfiguration
{
    
    /**
     * Constructor which builds up all the necessary URLs for setup up
     *  a connection to the AlgorithmManager web service.
     *  
     * @param baseURL the base URL to connect to the server
     * @param publicKey the public key; when given, the proxy service is used
     */
    public AlgorithmManagerServiceConfiguration(String baseURL, String publicKey)
    {
        // A null publicKey selects the direct service. Any other value, even an empty string,
        // selects the proxy, which has a different namespace and derived names such as
        // AlgorithmManagerProxyPort.
        super((publicKey==null?"AlgorithmManager":"AlgorithmManagerProxy"),(publicKey==null?"http://algorithm.client.ejb.pririlin/":"http://proxy.algorithm.client.ejb.pririlin/"),baseURL,publicKey);
    }
}
