/*
 * Sends an InApp.GetTripProducts call with the types joined by commas, the sort, the page size and
 * the offset. processData pulls the XML reply in one pass: a depth-2 total sets the count, each
 * depth-2 product starts a new InAppTripProduct, and depth-3 tags fill that product through
 * setField. The products and the total are then read through the two getters.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.text.TextUtils;
import android.util.Xml;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * One page of the trip products of the given types, sorted "MostRecent" or "MostPopular", with the
 * number of all that match.
 */
public class GetInAppTripProducts extends RestAPIMethod {

	private final Vector<String> productTypes;
	private final String sort;
	private final int max;
	private final int offset;
	/**
	 * The parsed products are appended here and never cleared.
	 */
	private final Vector<InAppTripProduct> products = new Vector<InAppTripProduct>();
	private int totalResultsAvailable;

	public GetInAppTripProducts(RestAPISuccessFailureListener listener, Vector<String> productTypes, String sort, int max, int offset) {
		super(listener);
		this.productTypes = productTypes;
		this.sort = sort;
		this.max = max;
		this.offset = offset;
	}

	@Override
	protected String getMethodName() {
		return "InApp.GetTripProducts";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// For example, the types "Trail" and "Park" are sent as "Trail,Park".
		parameters.put("types", TextUtils.join(",", productTypes));
		parameters.put("sort", sort);
		parameters.put("max", Integer.toString(max));
		parameters.put("offset", Integer.toString(offset));
		return parameters;
	}

	/** {@code <total>n</total><product><productId>...</productId><name>...</name>...</product>...} */
	@Override
	protected void processData(byte[] data) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), "UTF-8");
		InAppTripProduct product = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// The root element is at depth 1, so depth 2 means a direct child of the root.
			if (parser.getDepth() == 2 && name.equals("total")) {
				totalResultsAvailable = Integer.parseInt(parser.nextText());
			} else if (parser.getDepth() == 2 && name.equals("product")) {
				// The product is added to the list before its fields are read, so the fields that
				// follow fill it in place.
				product = new InAppTripProduct();
				products.add(product);
			} else if (parser.getDepth() == 3 && product != null) {
				setField(product, name, parser.nextText());
			}
		}
	}

	/**
	 * Unknown tag names are ignored. A numeric field with bad text throws NumberFormatException,
	 * which ends processData.
	 */
	private static void setField(InAppTripProduct product, String name, String value) {
		if (name.equals("productId")) {
			product.setProductId(Integer.parseInt(value));
		} else if (name.equals("name")) {
			product.setName(value);
		} else if (name.equals("description")) {
			product.setDescription(value);
		} else if (name.equals("sku")) {
			product.setProductSku(value);
		} else if (name.equals("productType")) {
			product.setProductType(value);
		} else if (name.equals("childCount")) {
			product.setChildCount(Integer.parseInt(value));
		} else if (name.equals("mediaObjectId")) {
			product.setMediaObjectId(Integer.parseInt(value));
		} else if (name.equals("usdPrice")) {
			product.setUsdPrice(Double.parseDouble(value));
		} else if (name.equals("tag1")) {
			product.setTag1(value);
		} else if (name.equals("tag2")) {
			product.setTag2(value);
		} else if (name.equals("tag3")) {
			product.setTag3(value);
		}
	}

	public Vector<InAppTripProduct> getProducts() {
		return products;
	}

	public int getTotalResultsAvailable() {
		return totalResultsAvailable;
	}
}
