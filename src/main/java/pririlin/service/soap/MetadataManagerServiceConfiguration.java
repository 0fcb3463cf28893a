package pririlin.service.soap;

/**
 * This class sets the MetadataManager service soap connection parameters. 
 * 
 * @see {@link ServiceConfiguration}
 */
public class MetadataManagerServiceConfiguration extends ServiceConfiguration
{

    /**
     * Constructor which builds up all the necessary URLs for setup up
     *  a connection to the MetadataManager web service.
     *  
     * @param baseURL the base URL to connect to the server
     * @param publicKey the public key; when given, the proxy service is used
     */
    public MetadataManagerServiceConfiguration(String baseURL, String publicKey)
    {
        // A null publicKey selects the direct MetadataManager service. Any other value selects the
        // proxy, giving derived names such as MetadataManagerProxyService and a different
        // namespace.
        super( 
                (publicKey==null?"MetadataManager":"MetadataManagerProxy"),
                (publicKey==null?"http://api.metadata.pririlin/":"http://proxy.metadata.client.ejb.pririlin/"),
                baseURL, 
                publicKey);
    }
}
