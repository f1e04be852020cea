/*
 * Builds a single shared map from XML element names to their "name" attribute values, read from a
 * mapping resource on the classpath, and reports the installed BusinessWorks and Rendezvous
 * versions by reflection. On the first getInstance call the constructor looks up the agent.
 * initializeMap then picks the resource by unitFlag, parses it, and copies every element child of
 * the first CommonNames element. It then copies the children of each TBW element whose version
 * attribute matches getTBWVersion, so version-specific entries overwrite common ones with the same
 * tag. unitFlag must be set before the first getInstance call to have any effect.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BWObfuscationHelper {
	/**
	 * Keyed by element tag name; a later put replaces an earlier one, so a matching TBW entry
	 * overrides a CommonNames entry with the same tag.
	 */
	private HashMap<String, String> obfuscationMap;
	private static BWObfuscationHelper sInstance; // singleton
	private IAgent fAgent;
	private Module sModule = new Module("TibcoBW");

	/**
	 * Read only once, inside the constructor; changing it after the single instance exists does
	 * not reload the map.
	 */
	public static boolean unitFlag = false;
	/**
	 * Set to true by getTBWVersion when only the container version class loads; nothing here sets
	 * it back to false.
	 */
	public static boolean isContainer = false;

	private BWObfuscationHelper() {
		obfuscationMap = new HashMap<String, String>();
		try {
			// If no agent is available, fAgent stays null and the map still loads.
			fAgent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			/**
			 * This is only needed in case of unit testing
			 */
		}
		initializeMap();
	}

	public static BWObfuscationHelper getInstance() {
		// Created on the first call; later calls return the same object and never reload the map.
		if (sInstance == null) {
			sInstance = new BWObfuscationHelper();
		}
		return sInstance;
	}

	public HashMap<String, String> getMap() {
		// Returns the live map rather than a copy, so a change made by one caller is seen by every
		// later caller.
		return obfuscationMap;
	}

	private void initializeMap(){
		InputStream is = null;

		try {
			if (!unitFlag)
				is = getClass().getResourceAsStream("/mapping.xml");
			else
				is = getClass().getResourceAsStream("/UnitTestMapping.xml");

			// A missing resource is only logged at debug level and leaves the map empty.
			if(is != null)
				readMappingFileAsStream(is);
			else
				TibcoBWUtils.getLogger().debug(sModule, "Mapping file input Stream is null.");

		} catch (Exception e) {
			// Any failure while reading is logged at debug level and ends loading, including a
			// null document or one with no CommonNames element; entries put before the failure
			// stay in the map.
			TibcoBWUtils.getLogger().debug(sModule, new StringBuilder(
					"An Error occured ").append(e.toString()).toString());
		}
	}

	public String getTBWVersion() {
		Class bwVersionClass = null;
		String bwVersion = null;

		try {
			try
			{
				// Tries the engine version class first, through the system class loader and
				// without initializing it. The container class is the fallback; if neither loads,
				// the exception reaches the outer catch and null is returned.
				bwVersionClass = Class.forName("com.tibco.pe.PEVersion", false,
						ClassLoader.getSystemClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				// If this call is happening then we are dealing with
				// a Tibco BW container, so ensure isContainer is true
				bwVersionClass = Class.forName("com.tibco.bw.container.BWContainerVersion", false,
						ClassLoader.getSystemClassLoader());
				isContainer = true;
			}
			Field versionField = bwVersionClass.getField("version");
			// Field.get ignores the Class argument for a static field; a non-static field would
			// throw here and the method would return null.
			bwVersion = (String) versionField.get(bwVersionClass);
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger()
						.debug(sModule, new StringBuilder(
								"Tibco BusinessWorks Version is: ")
								.append(bwVersion).toString());
			}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule,
					"Exception while getting BW version");
		}

		return bwVersion;
	}

	/**
	 * Method which gets tibco rendezvous version
	 * 
	 * @return - returns tibco rendezvous version
	 */
	public String getTibRVVersion() {
		Class rvVersionClass = null;
		String rvVersion = null;

		try {
			rvVersionClass = Class.forName("com.tibco.tibrv.Tibrv", false,
					ClassLoader.getSystemClassLoader());
			// getDeclaredField together with setAccessible lets a non-public constant be read,
			// unlike the getField lookup used for the BW version.
			Field fVersion = rvVersionClass.getDeclaredField("VERSION_STRING");
			fVersion.setAccessible(true);
			rvVersion = (String) fVersion.get(rvVersionClass);
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger()
						.debug(sModule, new StringBuilder(
								"Tibco Rendezvous Version is: ").append(
								rvVersion).toString());
			}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule,
					"Exception while getting RV version");
		}

		// Null when the Rendezvous class is absent or its field cannot be read.
		return rvVersion;
	}

	private Document parseMappingFileAsStream(InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// Turns off resolution of external general and parameter entities in the mapping
				// document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features; parse with its defaults
			}
			return factory.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(sModule,
					new StringBuilder(
							"Exception while reading mapping file. ")
							.append(e.toString()).toString());
		}
		// Null on any parse error; loadCommonNames then fails on it, and that failure is caught in
		// initializeMap.
		return null;
	}	

	private void readMappingFileAsStream(InputStream is) throws IOException {
		Document doc = parseMappingFileAsStream(is);
		loadCommonNames(doc);
		loadSpecifiedNames(doc);	
	}

	/**
	 * Common Names for all versions
	 * 
	 * @param doc
	 */
	private void loadCommonNames(Document doc) {
		NodeList list = doc.getElementsByTagName("CommonNames");
		// Only the first CommonNames element is used; text and other non-element children are
		// skipped by the instanceof check below.
		Node childNode = list.item(0);
		list = childNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (item instanceof Element) {
				if (TibcoBWUtils.getLogger().isDebugEnabled()) {
					TibcoBWUtils.getLogger().debug(sModule,
							new StringBuilder("Common item key is: ").append(
									item.getNodeName()).toString());
					TibcoBWUtils.getLogger().debug(
							sModule,
							new StringBuilder("Common item value is: ").append(
									((Element) item).getAttribute("name"))
									.toString());
				}
				obfuscationMap.put(item.getNodeName(),
						((Element) item).getAttribute("name"));
			}
		}
	}

	/**
	 * Names specific to each version
	 * @param doc
	 */
	private void loadSpecifiedNames(Document doc) {
		// Each TBW element is compared to the detected version ignoring case. Several matching
		// elements are applied in document order, and the later one wins on a duplicate tag.
		NodeList versionList = doc.getElementsByTagName("TBW");
		for (int i = 0; i < versionList.getLength(); i++) {
			Node item = versionList.item(i);

			// getTBWVersion is called again for each TBW element, repeating the reflective lookup
			// and its debug logging every time.
			if (item instanceof Element && getTBWVersion().equalsIgnoreCase(((Element) item).getAttribute("version"))) {
				NodeList newlist = item.getChildNodes();
				for (int j = 0; j < newlist.getLength(); j++) {
					Node newitem = newlist.item(j);
					if(newitem instanceof Element) {
						if (TibcoBWUtils.getLogger().isDebugEnabled()) {
							TibcoBWUtils.getLogger().debug(sModule,
									new StringBuilder("Special item key is: ").append(
											newitem.getNodeName()).toString());
							TibcoBWUtils.getLogger().debug(
									sModule,
									new StringBuilder("Special item value is: ").append(
											((Element) newitem).getAttribute("name"))
											.toString());
						}
						obfuscationMap.put(newitem.getNodeName(),
								((Element) newitem).getAttribute("name"));					
					}				
				}
			}
		}
	}
}
