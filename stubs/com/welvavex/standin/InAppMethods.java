package com.welvavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.welvavex.standin.WebServiceStandIn.Account;
import com.welvavex.standin.WebServiceStandIn.Failure;
import com.welvavex.standin.WebServiceStandIn.Request;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web service stand-in's places, trip products and purchases, from the data file
 * stubs/com/welvavex/standin/inapp-data.xml (read from the project directory). The server holds
 * no purchase for anyone and refuses every activation code.
 * <p>
 * Methods (parameters; answer):
 * StaticXML.PlacesXML (; {@code <place id name type parent/>...}) ·
 * Places.GetDetails (placeId; placeId, name, type, mediaObjectId, productId, productType) ·
 * Places.SendLink ([email], placeId, [token]; email: given, or the logged-in account's) ·
 * InApp.GetTripProducts (types, sort MostRecent|MostPopular, max, offset; total, product...) ·
 * InApp.GetPurchases (; nothing) · InApp.ActivateSDCard (code; always refused).
 * <p>
 * {@code GET /resources/kml/<media object id>.kml} answers the KML of that place: its outline
 * (the place's outline attribute, "lon,lat" corners) as one closed polygon.
 */
class InAppMethods {

	static final String INVALID_CODE = "This activation code is not valid.";

	private final List<Element> places;
	private final List<Element> products;

	private InAppMethods() throws Exception {
		File file = new File("stubs/com/welvavex/standin/inapp-data.xml");
		Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		places = elements(data.getElementsByTagName("place"));
		products = elements(data.getElementsByTagName("product"));
	}

	static void addTo(WebServiceStandIn server) {
		InAppMethods m;
		try {
			m = new InAppMethods();
		} catch (Exception e) {
			throw new IllegalStateException("inapp-data.xml", e);
		}
		server.add("StaticXML.PlacesXML", false, m::placesXML);
		server.add("Places.GetDetails", false, r -> m.details(m.place(r.require("placeId"))));
		server.add("Places.SendLink", false, r -> m.sendLink(server, r));
		server.add("InApp.GetTripProducts", false, m::tripProducts);
		server.add("InApp.GetPurchases", false, r -> "");
		server.server.createContext("/resources/kml/", m::kml);
		server.add("InApp.ActivateSDCard", false, r -> {
			r.require("code");
			throw new Failure(400, "InvalidCode", INVALID_CODE);
		});
	}

	private String placesXML(Request r) {
		StringBuilder xml = new StringBuilder();
		for (Element place : places) {
			xml.append("<place id=\"").append(place.getAttribute("id")).append("\" name=\"")
					.append(WebServiceStandIn.escape(place.getAttribute("name"))).append("\" type=\"")
					.append(place.getAttribute("type")).append("\" parent=\"").append(place.getAttribute("parent")).append("\"/>");
		}
		return xml.toString();
	}

	private Element place(String id) throws Failure {
		for (Element place : places) {
			if (place.getAttribute("id").equals(id)) {
				return place;
			}
		}
		throw new Failure(404, "UnknownPlace", "There is no such place.");
	}

	private String details(Element place) {
		return WebServiceStandIn.element("placeId", place.getAttribute("id")) + fields(place, "name", "type", "mediaObjectId", "productId", "productType");
	}

	private void kml(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/resources/kml/".length());
		for (Element place : places) {
			if (name.equals(place.getAttribute("mediaObjectId") + ".kml")) {
				String outline = place.getAttribute("outline");
				byte[] kml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>"
						+ WebServiceStandIn.escape(place.getAttribute("name")) + "</name><Polygon><outerBoundaryIs><LinearRing><coordinates>"
						+ outline + " " + outline.substring(0, outline.indexOf(' '))
						+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></kml>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.google-earth.kml+xml");
				exchange.sendResponseHeaders(200, kml.length);
				exchange.getResponseBody().write(kml);
				exchange.close();
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	private String sendLink(WebServiceStandIn server, Request r) throws Failure {
		place(r.require("placeId"));
		String email = r.get("email");
		if (email == null || email.length() == 0) {
			Account account = server.accountByToken(r.get("token"));
			if (account == null) {
				throw new Failure(400, "MissingParameter", "An email address is needed.");
			}
			email = account.email;
		}
		if (!email.trim().matches("[^@\\s]+@[^@\\s.][^@\\s]*\\.[a-z]{2,}")) {
			throw new Failure(400, "EmailAddressFormat", "The email address is not valid.");
		}
		return WebServiceStandIn.element("email", email.trim());
	}

	private String tripProducts(Request r) throws Failure {
		List<String> types = Arrays.asList(r.require("types").split(","));
		List<Element> found = new ArrayList<Element>();
		for (Element product : products) {
			if (types.contains(product.getAttribute("productType"))) {
				found.add(product);
			}
		}
		Comparator<Element> order = "MostPopular".equals(r.require("sort"))
				? Comparator.comparingInt((Element p) -> Integer.parseInt(p.getAttribute("popularity")))
				: Comparator.comparing((Element p) -> p.getAttribute("date"));
		found.sort(order.reversed());
		int offset = Integer.parseInt(r.require("offset"));
		int end = Math.min(found.size(), offset + Integer.parseInt(r.require("max")));
		StringBuilder xml = new StringBuilder(WebServiceStandIn.element("total", found.size()));
		for (Element product : found.subList(Math.min(offset, end), end)) {
			xml.append("<product>").append(fields(product, "productId", "name", "description", "sku", "productType",
					"childCount", "mediaObjectId", "usdPrice", "tag1", "tag2", "tag3")).append("</product>");
		}
		return xml.toString();
	}

	private static String fields(Element element, String... names) {
		StringBuilder xml = new StringBuilder();
		for (String name : names) {
			xml.append(WebServiceStandIn.element(name, element.getAttribute(name)));
		}
		return xml.toString();
	}

	private static List<Element> elements(NodeList nodes) {
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
