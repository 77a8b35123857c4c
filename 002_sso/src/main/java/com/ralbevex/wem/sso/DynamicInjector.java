package com.ralbevex.wem.sso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * Provides access to Spring-managed SSO beans. Depending on how the
 * DynamicInjector is constructed, it will either retrieve the bean in a client
 * or server environment, or retrieve a named-configuration of the bean where
 * multiple concurrent SSO configurations may be used in a single application.
 */
public class DynamicInjector {

	private final static String DEFAULT_CONTEXT_NAME = "SSOConfig.xml";
	private static Map<String, DynamicInjector> instances = new HashMap<String, DynamicInjector>();

	private static Log log = LogFactory.getLog(DynamicInjector.class);

	private BeanFactory beanFactory = null;

	/**
	 * Constructor that constructs the injector that will get the SSOConfig.xml as the default configuration.
	 * @throws SSOException
	 */
	private DynamicInjector() throws SSOException {
		/* determine if this is a server or client application */
		if (null != DynamicInjector.class.getClassLoader().getResource(
				DEFAULT_CONTEXT_NAME)) {
			/* CLIENT APPLICATION */
			beanFactory = new ClassPathXmlApplicationContext(
					new String[] { DEFAULT_CONTEXT_NAME });
		} else {
			/* SERVER APPLICATION */
			beanFactory = ContextLoader.getCurrentWebApplicationContext();
			if (null == beanFactory) {
				throw new SSOException("SSO configuration couldn't be found");
			}
		}
	}

	/**
	 * Constructs a named-configuration injector. This will either directly load the configuration from local xml, or use a URL to connect and retrieve
	 * the configuration directly from the server using a pagelet.
	 * @param configName
	 * @throws SSOException
	 */
	private DynamicInjector(String configName) throws SSOException {
		String errorMessage = "";

		if (configName != null && (configName.toLowerCase().startsWith("http://") || configName.toLowerCase().startsWith("https://"))) {
			if ((beanFactory = createBeanFactory(configName, "casInfo")) == null) {
			   	errorMessage = "Failed to initialize beans from remote " + configName;
				if (log.isDebugEnabled()) {
					log.debug(errorMessage);
				}
			   	throw new SSOException(errorMessage);				
			}
		} else {
			try {
				beanFactory = new ClassPathXmlApplicationContext(new String[]{configName});
			} catch (BeansException ex) {
			   	errorMessage = "Failed to load SSO configuration from file " + configName;
				if (log.isDebugEnabled()) {
					log.debug(errorMessage + ", " + ex);
				}
			   	throw new SSOException(errorMessage, ex);
			}
		}
	}

    private BeanFactory createBeanFactory(String configName, String pageName)  throws SSOException {
		if (!configName.endsWith("/")) {
			configName += "/";
		}
		String url = configName + "Satellite?pagename=ralbevex/wem/sso/" + pageName;
		if (log.isDebugEnabled()) {
			log.debug("Accessing " + pageName + " using " + url);
		}
		try {
			/* FETCH CAS INFO FROM REMOTE HOST */
			HttpURLConnection       conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String    detail = null;
			String    respBody = "";

			try {
				while ((detail = reader.readLine()) != null) {
					respBody += detail;
				}
			} finally {
				reader.close();
				conn.disconnect();
			}

			String authProviderClassName = "com.ralbevex.wem.sso.cas.CASProvider";
			String authConfigClassName = "com.ralbevex.wem.sso.cas.conf.CASConfig";
			String providerClassName = extractParameter(respBody, "providerClass"); 
			String configClassName = extractParameter(respBody, "configClass");
			if (providerClassName != null) {
				authProviderClassName = providerClassName;
			}
			if (configClassName != null) {
				authConfigClassName = configClassName;
			}

			ClassLoader loader = DynamicInjector.class.getClassLoader();
			Class<?> authProvider = Class.forName(authProviderClassName, false, loader);
			if (!SSOProvider.class.isAssignableFrom(authProvider)) {
				throw new SSOException(pageName + ": " + authProviderClassName + " is not an SSOProvider");
			}
			Class<?> authConfig = Class.forName(authConfigClassName, false, loader);
			if (!SSOConfig.class.isAssignableFrom(authConfig)) {
				throw new SSOException(pageName + ": " + authConfigClassName + " is not an SSOConfig");
			}

			String  ticketServerUrl = extractParameter(respBody, "ticketServerUrl");
			if (ticketServerUrl == null) {
				throw new SSOException(pageName + ": ticketServerUrl is missing");
			}
			String  restServiceUrl = extractParameter(respBody, "restServiceUrl");
			if (restServiceUrl == null) {
				restServiceUrl = configName + "REST";
			}
			if (!ticketServerUrl.toLowerCase().startsWith("http")) {
				throw new SSOException(pageName + ": ticketServerUrl is missing the protocol designation");
			}

			String[] tokens = ticketServerUrl.split("/");
			if (tokens.length < 4) {
				throw new SSOException(pageName + ": ticketServerUrl is missing the path");
			}
			String   baseUrl = tokens[0] + "//" + tokens[2] + "/" + tokens[3];

			/* register the provider bean and the config bean it refers to */
			DefaultListableBeanFactory bf = new DefaultListableBeanFactory();

			MutablePropertyValues providerMpv = new MutablePropertyValues();
			providerMpv.addPropertyValue("config", new RuntimeBeanReference("ssoconfig"));
			RootBeanDefinition provider = new RootBeanDefinition(authProvider, providerMpv);
			bf.registerBeanDefinition("ssoprovider", provider);

			MutablePropertyValues configMpv = new MutablePropertyValues();
			configMpv.addPropertyValue("serviceUrl", restServiceUrl);
			configMpv.addPropertyValue("ticketUrl", baseUrl);
			configMpv.addPropertyValue("casUrl", baseUrl);
			configMpv.addPropertyValue("restPath", "/v1");
			RootBeanDefinition config = new RootBeanDefinition(authConfig, configMpv);
			bf.registerBeanDefinition("ssoconfig", config);
			
			if (log.isDebugEnabled()) {
				log.debug(pageName + ": Loaded class: " + authProviderClassName);
				log.debug(pageName + ": Loaded class: " + authConfigClassName);
				log.debug(pageName + ": Base URL is " + baseUrl);
			}
			return bf;

		} catch (ClassNotFoundException cnf) {
			log.debug(pageName + ": Authentication component is missing: " + cnf);
			throw new SSOException(pageName + ": Authenticator component is missing: " + cnf);
		} catch (IOException ioe) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to access " + pageName + ", Exception=" + ioe);
			}
			throw new SSOException("DynamicInjector failed to access " + pageName + ": " + ioe);
		}
	}

	private String extractParameter(String respBody, String keyword) throws SSOException {
		int indexStart = respBody.indexOf(keyword + ">");
		int indexEnd = respBody.lastIndexOf("</" + keyword + ">");
		String rv = null;

		if (indexStart != -1 && indexEnd != -1) {
			rv = respBody.substring(indexStart + (keyword.length() + 1), indexEnd);
		}
		return rv;
	}
	
	/**
	 * Return an instance of the default DynamicInjector singleton using the local SSOConfig.xml or the web application context.
	 * @return
	 * @throws SSOException
	 */
	public synchronized static DynamicInjector instance() throws SSOException {
		DynamicInjector rv = instances.get("");
		if (null == rv) {
			rv = new DynamicInjector();
			instances.put("", rv);
		}
		return rv;
	}

	/**
	 * Return an instance of the DynamicInjector singleton using the specified configuration name.
	 * @param configName
	 * @return
	 * @throws SSOException
	 */
	public synchronized static DynamicInjector instance(String configName) throws SSOException {
		DynamicInjector rv = instances.get(configName);
		if (null == rv) {
			rv = new DynamicInjector(configName);
			instances.put(configName, rv);
		}
		return rv;
	}

	/**
	 * Returns the Spring bean registered with the supplied bean name.
	 * @param name The name of the bean to retrieve.
	 * @return The bean.
	 */
	public <T> T get(String name) {
		return (T) beanFactory.getBean(name);
	}
	
}
