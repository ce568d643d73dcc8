/*
 * Builds an XFire SOAP client for the esmsservicePortType contract. create0 derives a Service
 * model from the interface's JSR-181 annotations and adds two SOAP 1.1 bindings, one on HTTP and
 * one on XFire's local transport. The constructor then registers one Endpoint per binding in
 * endpointMap, keyed by port QName. Callers ask for a typed proxy by port name. Each request
 * builds a new proxy through the shared static factory, and the url overloads change only that
 * proxy's address.
 */
package com.sylazo.webservice;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.XFireRuntimeException;
import org.codehaus.xfire.aegis.AegisBindingProvider;
import org.codehaus.xfire.annotations.AnnotationServiceFactory;
import org.codehaus.xfire.annotations.jsr181.Jsr181WebAnnotations;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.jaxb2.JaxbTypeRegistry;
import org.codehaus.xfire.service.Endpoint;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.transport.TransportManager;

public class esmsserviceClient
{
    /**
     * Shared by every client instance; getEndpoint asks it for a new proxy on each call instead of
     * caching one.
     */
    private static XFireProxyFactory proxyFactory = new XFireProxyFactory();
    /**
     * Port QName to Endpoint; filled only in the constructor, so it holds exactly the two ports
     * added there.
     */
    private HashMap endpointMap = new HashMap();
    /**
     * Assigned by create0 and null before that, which is why create0 has to run before any
     * addEndpoint call.
     */
    private Service service;

    public esmsserviceClient() {
        // Must come first: it assigns service, which the addEndpoint calls below dereference.
        create0();
        // The binding QName here is the one create0 registers on the HTTP transport, paired with a
        // fixed default address.
        Endpoint esmsserviceHttpPortEP = service.addEndpoint(new QName("http://service.webservice.sylazo.com", "esmsserviceHttpPort"), new QName("http://service.webservice.sylazo.com", "esmsserviceHttpBinding"), "http://sms-gateway.example/services/esmsservice");
        // A fresh but equal QName is used as the key; QName equality by namespace and local part
        // lets lookups with any equal instance find it.
        endpointMap.put(new QName("http://service.webservice.sylazo.com", "esmsserviceHttpPort"), esmsserviceHttpPortEP);
        // Same pattern for the local-transport binding, addressed through the xfire.local scheme.
        Endpoint esmsservicePortTypeLocalEndpointEP = service.addEndpoint(new QName("http://service.webservice.sylazo.com", "esmsservicePortTypeLocalEndpoint"), new QName("http://service.webservice.sylazo.com", "esmsservicePortTypeLocalBinding"), "xfire.local://esmsservice");
        endpointMap.put(new QName("http://service.webservice.sylazo.com", "esmsservicePortTypeLocalEndpoint"), esmsservicePortTypeLocalEndpointEP);
    }

    /**
     * Builds a new proxy from the endpoint's binding and address, wrapping the checked
     * MalformedURLException in the unchecked XFireRuntimeException.
     */
    public Object getEndpoint(Endpoint endpoint) {
        try {
            return proxyFactory.create((endpoint.getBinding()), (endpoint.getUrl()));
        }
        catch (MalformedURLException e) {
            throw new XFireRuntimeException("Invalid URL", e);
        }
    }

    /**
     * An unknown name gives null from the map, which becomes an IllegalStateException here rather
     * than a NullPointerException later.
     */
    public Object getEndpoint(QName name) {
        Endpoint endpoint = ((Endpoint) endpointMap.get((name)));
        if (endpoint == null) {
            throw new IllegalStateException("No such endpoint!");
        }
        return getEndpoint(endpoint);
    }

    /**
     * Returns the live values view backed by endpointMap, not a copy; removing through it drops
     * that port from later lookups.
     */
    public Collection getEndpoints() {
        return endpointMap.values();
    }

    // Service Factory methods

    public esmsservicePortType getesmsserviceHttpPort() {
        // The cast relies on the proxy implementing the service class passed to asf.create in
        // create0.
        return ((esmsservicePortType)(this).getEndpoint(new QName("http://service.webservice.sylazo.com", "esmsserviceHttpPort")));
    }

    /**
     * Gets a fresh proxy and redirects only it; the stored Endpoint and other proxies keep the
     * default address.
     */
    public esmsservicePortType getesmsserviceHttpPort(String url) {
        esmsservicePortType var = getesmsserviceHttpPort();
        org.codehaus.xfire.client.Client.getInstance(var).setUrl(url);
        return var;
    }

    public esmsservicePortType getesmsservicePortTypeLocalEndpoint() {
        return ((esmsservicePortType)(this).getEndpoint(new QName("http://service.webservice.sylazo.com", "esmsservicePortTypeLocalEndpoint")));
    }

    /**
     * Same override as the HTTP variant, applied to a new local-endpoint proxy.
     */
    public esmsservicePortType getesmsservicePortTypeLocalEndpoint(String url) {
        esmsservicePortType var = getesmsservicePortTypeLocalEndpoint();
        org.codehaus.xfire.client.Client.getInstance(var).setUrl(url);
        return var;
    }

    private void create0() {
        TransportManager tm = XFireFactory.newInstance().getXFire().getTransportManager();
        HashMap props = new HashMap();
        // Lets the annotation factory accept an interface, not an implementation class, as the
        // service type passed below.
        props.put("annotations.allow.interface",true);
        // Reads JSR-181 annotations and maps types through Aegis backed by a JAXB 2 type registry.
        AnnotationServiceFactory asf = new AnnotationServiceFactory(new Jsr181WebAnnotations(), tm, new AegisBindingProvider(new JaxbTypeRegistry()));
        // With automatic binding creation off, the service carries only the two SOAP 1.1 bindings
        // added explicitly below.
        asf.setBindingCreationEnabled(false);
        service = asf.create((esmsservicePortType.class), props);
        asf.createSoap11Binding(service, new QName("http://service.webservice.sylazo.com", "esmsservicePortTypeLocalBinding"), "urn:xfire:transport:local");
        asf.createSoap11Binding(service, new QName("http://service.webservice.sylazo.com", "esmsserviceHttpBinding"), "http://schemas.xmlsoap.org/soap/http");
    }

}
