package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class loads all the Common values and the values specific to the
 * running BW version from mapping.xml into a map.
 */

public class BWObfuscationHelper {

	/*
	 * Variable declaration for collecting all the values in mapping.xml
	 */
	private HashMap<String, String> obfuscationMap = new HashMap<String, String>();
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BWObfuscationHelper sInstance;

	public static boolean isUnitFlag() {
		return unitFlag;
	}

	public static void setUnitFlag(boolean unitFlag) {
		BWObfuscationHelper.unitFlag = unitFlag;
	}

	/**
	 * Selects which mapping resource is read. It must be set before the first getInstance, because
	 * the map is loaded once in the constructor.
	 */
	static boolean unitFlag = false;

	/**
	 * Set to true only when the PEVersion class is missing and the container version class is used
	 * instead.
	 */
	private static boolean isContainer = false;
	
	private IAgent fAgent;

	public static boolean isContainer() {
		return isContainer;
	}

	public static void setContainer(boolean isContainer) {
		BWObfuscationHelper.isContainer = isContainer;
	}

	private Module sModule = new Module("TibcoBW");

	private BWObfuscationHelper() {

		try {
			// If no agent is available, fAgent stays null; the map still loads and its log lines are dropped.
			fAgent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}

		// The map is filled only once, here.
		initializeMap();

	}

	/**
	 * The static method takes care of only one object created by the JVM
	 * 
	 * @return instance of the object created
	 */
	public static BWObfuscationHelper getInstance() {
		if (sInstance == null) {
			sInstance = new BWObfuscationHelper();
		}
		return sInstance;
	}

	/**
	 * The method gives the whole values of common and specific values based on
	 * the Version id of BW and returns it
	 * 
	 * @return value of the obfuscationmap based on BW Version
	 */
	public Map<String, String> getMap() {

		// This is the same map instance on every call, so changes made through it are seen by all
		// callers.
		return obfuscationMap;
	}

	private void initializeMap() {

		InputStream is = null;

		try {
			if (!unitFlag)
				is = this.getClass().getResourceAsStream("/mapping.xml");
			else
				is = this.getClass().getResourceAsStream("/UnitTestMapping.xml");
			// A missing resource leaves the map empty.
			if (is != null)
				readMappingFileAsStream(is);
			else
				TibcoBWUtils.getLogger().debug(sModule, "Mapping file input Stream is null.");
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("An Error occured ").append(e.toString()).toString());
		} finally {
			// The stream is closed whether parsing succeeded or failed.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				TibcoBWUtils.getLogger().verbose(sModule, new StringBuilder("An Error occured while closing IO stream ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * This method will return the TBW Version
	 * 
	 * @return TBW Version
	 */
	public String getTBWVersion() {
		String bwVersion = null;
		try {
			Class bwVersionClass = getBwVersionClass();
			Field versionField = bwVersionClass.getField("version");
			// The field is static, so the object argument passed to get is ignored.
			bwVersion = (String) versionField.get(bwVersionClass);

			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("Tibco BusinessWorks Version is: ").append(bwVersion).toString());
			}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule, "Exception while getting BW version");
		}
		return bwVersion;
	}

	/**
	 * Get the appropriate BW Class "name" Class based on version or container
	 * 
	 * @return returns the appropriate BW "name" class
	 */
	private Class getBwVersionClass() throws ClassNotFoundException {
		Class bwVersionClass = null;
		try {
			// Loads the class through the system class loader without running static initializers.
			// If neither class exists, ClassNotFoundException reaches getTBWVersion, which returns
			// null.
			bwVersionClass = Class.forName("com.tibco.pe.PEVersion", false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			bwVersionClass = Class.forName("com.tibco.bw.container.BWContainerVersion", false, ClassLoader.getSystemClassLoader());
			setContainer(true);
		}
		return bwVersionClass;
	}

	/**
	 * This method will provide tibRV Version information
	 * 
	 * @return returns tibRV Version Id
	 */
	public String getTibRVVersion() {

		Class rvVersionClass = null;
		String rvVersion = null;

		try {
			rvVersionClass = Class.forName("com.tibco.tibrv.Tibrv", false, ClassLoader.getSystemClassLoader());
			Field fVersion = rvVersionClass.getDeclaredField("VERSION_STRING");
			fVersion.setAccessible(true);
			rvVersion = (String) fVersion.get(rvVersionClass);
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("Tibco Rendezvous Version is: ").append(rvVersion).toString());
			}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule, "Exception while getting RV version");
		}

		return rvVersion;
	}

	/**
	 * This method will parse the mapping.xml and returns it as a document
	 * 
	 * @param Inputstream
	 *            of mapping.xml
	 * @return org.w3c.dom.Document
	 */
	private Document parseMappingFileAsStream(InputStream is) {

		try {
			DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(is);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error(sModule, new StringBuilder("Exception while reading mapping file. ").append(e.toString()).toString());
			return null;
		}
	}

	/**
	 * This method will call the parse function and populate the common and
	 * specific lists
	 * 
	 * @param InputStream
	 *            of mapping.xml
	 */
	private void readMappingFileAsStream(InputStream is) {

		Document doc = parseMappingFileAsStream(is);

		if (doc != null) {
			// Common names load first, so a version-specific element with the same tag name
			// overwrites the common value.
			loadCommonNames(doc);
			loadSpecifiedNames(doc);
		}

	}

	/**
	 * This method will get the Common Items from the mapping.xml
	 * 
	 * @param Document
	 */
	private void loadCommonNames(Document doc) {
		// Iterate through each Item:
		NodeList list = doc.getElementsByTagName("CommonNames");
		Node item;
		// Only the first CommonNames element is used. With none, item(0) is null, and the
		// exception ends loading in initializeMap before the specific names are read.
		Node childNode = list.item(0);
		list = childNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			item = list.item(i);
			if (item instanceof Element) {

				if (TibcoBWUtils.getLogger().isDebugEnabled()) {
					TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("Common item key is: ").append(item.getNodeName()).toString());
					TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("Common item value is: ").append(((Element) item).getAttribute("name")).toString());
				}
				// The key is the tag name and the value is the name attribute, e.g. <Foo
				// name="bar"/> puts "Foo" -> "bar". A missing attribute gives an empty string.
				obfuscationMap.put(item.getNodeName(), ((Element) item).getAttribute("name"));
			}
		}

	}

	/**
	 * This method will get the Specific Items from the mapping.xml
	 * 
	 * @param Document
	 */
	private void loadSpecifiedNames(Document doc) {

		NodeList versionList = doc.getElementsByTagName("TBW");
		Node item;
		// Every TBW element is checked, and getTBWVersion is called again for each one.
		for (int i = 0; i < versionList.getLength(); i++) {
			item = versionList.item(i);
			loadNamesOfVersion(item);
		}
	}

	private void loadNamesOfVersion(Node item) {

		String temp;
		Node newitem;

		if (item instanceof Element) {
			temp = ((Element) item).getAttribute("version");
			// The comparison ignores case. A null BW version throws here, which ends map loading.
			if (getTBWVersion().equalsIgnoreCase(temp)) {
				NodeList newlist = item.getChildNodes();
				for (int j = 0; j < newlist.getLength(); j++) {
					newitem = newlist.item(j);
					if (newitem instanceof Element) {
						if (TibcoBWUtils.getLogger().isDebugEnabled()) {
							TibcoBWUtils.getLogger().debug(sModule, new StringBuilder("Special item key is: ").append(newitem.getNodeName()).toString());
							TibcoBWUtils.getLogger()
									.debug(sModule, new StringBuilder("Special item value is: ").append(((Element) newitem).getAttribute("name")).toString());
						}
						obfuscationMap.put(newitem.getNodeName(), ((Element) newitem).getAttribute("name"));
					}
				}
				return;
			}
		}
		return;
	}
}
