/*
 * Builds an XFire service model from the BusinessService annotations and registers two endpoints:
 * one on XFire's in-process local transport and one using SOAP 1.1 over HTTP. The getters look up
 * an endpoint by its QName and return a new dynamic proxy that implements BusinessService.
 * Optionally, the proxy's URL is replaced before it is returned.
 */
package nds.monitor.ext.dodoca;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.XFireRuntimeException;
import org.codehaus.xfire.aegis.AegisBindingProvider;
import org.codehaus.xfire.annotations.AnnotationServiceFactory;
import org.codehaus.xfire.annotations.jsr181.Jsr181WebAnnotations;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.jaxb2.JaxbTypeRegistry;
import org.codehaus.xfire.service.Endpoint;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.transport.TransportManager;

/*
 * Wrapper class for using the XFire dynamic client to call the JAX-WS service.
 */ 
public class BusinessServiceServiceClient
{
  /**
   * Shared by all instances; each getEndpoint call creates a new proxy from it.
   */
  private static XFireProxyFactory proxyFactory = new XFireProxyFactory();
  /**
   * Keyed by endpoint QName and filled only in the constructor.
   */
  private HashMap endpoints = new HashMap();
  private Service service;

  public BusinessServiceServiceClient()
  {
    // Must run first, because the endpoints are added to the service it builds. The binding names
    // passed here must match the ones it creates.
    create();
    Endpoint BusinessServiceLocalEndpointEP = service.addEndpoint(new QName("http://service.valrofen.com","BusinessServiceLocalEndpoint"), new QName("http://service.valrofen.com","BusinessServiceLocalBinding"), "xfire.local://BusinessServiceService");
    endpoints.put(new QName("http://service.valrofen.com","BusinessServiceLocalEndpoint"), BusinessServiceLocalEndpointEP);
    // Default remote HTTP address. getBusinessService(String) can override it per proxy.
    Endpoint BusinessServiceEP = service.addEndpoint(new QName("http://service.valrofen.com","BusinessService"), new QName("http://service.valrofen.com","BusinessServiceSoapBinding"), "http://webservice.dodoca.com:8080/NOSmsPlatform/services/BusinessService");
    endpoints.put(new QName("http://service.valrofen.com","BusinessService"), BusinessServiceEP);
    
  }

  private void create()
  {
    TransportManager tm = XFireFactory.newInstance().getXFire().getTransportManager();

    HashMap props = new HashMap();
    // Lets the annotation factory read the JSR-181 annotations from an interface.
    props.put("annotations.allow.interface",true);

    AnnotationServiceFactory asf = new AnnotationServiceFactory(new Jsr181WebAnnotations(), tm, new AegisBindingProvider(new JaxbTypeRegistry()));
    // Automatic binding creation is off, so only the two bindings created below exist.
    asf.setBindingCreationEnabled(false);

    service = asf.create(BusinessService.class, props);

    // Binding on XFire's in-process local transport, used by the local endpoint.
    asf.createSoap11Binding(service, new QName("http://service.valrofen.com", "BusinessServiceLocalBinding"), "urn:xfire:transport:local");
    asf.createSoap11Binding(service, new QName("http://service.valrofen.com", "BusinessServiceSoapBinding"), "http://schemas.xmlsoap.org/soap/http");
    
  }
  
  public Object getEndpoint(Endpoint endpoint)
  {
    try
    {
      // A malformed endpoint URL is rethrown as the unchecked XFireRuntimeException.
      return proxyFactory.create((endpoint).getBinding(), (endpoint).getUrl());
    }
    catch (MalformedURLException e)
    {
      throw new XFireRuntimeException("Invalid URL", e);
    }
  }

  public Object getEndpoint(QName name)
  {
    // Only the two QNames registered in the constructor resolve; any other name throws
    // IllegalStateException.
    Endpoint endpoint = ((Endpoint) endpoints.get((name)));
    if (endpoint == null)
      throw new IllegalStateException("No such endpoint!");
    return getEndpoint(endpoint);
  }

  public Collection getEndpoints()
  {
    // Returns the map's live values view, not a copy.
    return endpoints.values();
  }

  public BusinessService getBusinessServiceLocalEndpoint()
  {
     return (BusinessService) getEndpoint(new QName("http://service.valrofen.com","BusinessServiceLocalEndpoint"));
    }

  public BusinessService getBusinessServiceLocalEndpoint(String add)
  {
    BusinessService proxy = getBusinessServiceLocalEndpoint();
    // Changes the URL on this proxy's client only; the registered endpoint keeps its default
    // address.
    Client.getInstance(proxy).setUrl(add);
    return proxy;
  }
  
  
  public BusinessService getBusinessService()
  {
     return (BusinessService) getEndpoint(new QName("http://service.valrofen.com","BusinessService"));
    }

  public BusinessService getBusinessService(String add)
  {
    BusinessService proxy = getBusinessService();
    Client.getInstance(proxy).setUrl(add);
    return proxy;
  }
  
    
}
