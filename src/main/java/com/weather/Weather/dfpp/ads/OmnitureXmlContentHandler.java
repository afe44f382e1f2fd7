package com.weather.Weather.dfpp.ads;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the beacons config, {@code <beacon_config><beacon name="..." url="..."/>...</beacon_config>},
 * into the OmnitureUrlManager. Element names are taken from the qualified name, which every SAX
 * parser reports, namespace aware or not.
 */
public class OmnitureXmlContentHandler extends DefaultHandler {

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The qualified name comes first. The local name is used when a parser leaves the
		// qualified name empty.
		final String name = qName.length() > 0 ? qName : localName;
		if ("beacon".equals(name)) {
			// All other elements, the root included, are ignored.
			OmnitureUrlManager.getInstance().putUrl(attributes.getValue("name"), attributes.getValue("url"));
		}
	}
}
