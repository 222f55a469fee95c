package com.welvavex.standin;

/** Lets the server answer trip product requests from a list of numbered products, named by sort. */
public class NumberedTripProducts {

	public static void serve(WebServiceStandIn server, final int count) {
		server.add("InApp.GetTripProducts", false, r -> {
			int offset = Integer.parseInt(r.require("offset"));
			StringBuilder xml = new StringBuilder(WebServiceStandIn.element("total", count));
			for (int i = offset; i < Math.min(count, offset + Integer.parseInt(r.require("max"))); i++) {
				xml.append("<product>").append(WebServiceStandIn.element("name", r.require("sort") + " " + i)).append("</product>");
			}
			return xml.toString();
		});
	}
}
