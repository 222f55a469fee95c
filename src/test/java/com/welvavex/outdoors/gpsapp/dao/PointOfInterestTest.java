/*
 * Writes a waypoint with a photo and a precision location, an unknown object and a second point
 * into one byte stream, then reads them back with PointOfInterest.deserialize. The first read
 * checks that every field survives. The local write after onUploadComplete checks that the
 * precision location stays. The second read checks that the unknown object is passed over, so the
 * next record lines up.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A waypoint with a photo and a precision location, written and read back in the object format. */
@RunWith(RobolectricTestRunner.class)
public class PointOfInterestTest {

	@Test
	public void serializesWithMediaAndPrecisionLocationAndSkipsUnknownObjects() throws Exception {
		// as TrackingBaseActivity.markWaypoint and photoTaken make them
		PointOfInterest poi = new PointOfInterest();
		// Marks every field dirty so serialize(false) writes them all; the unchanged point at the
		// end writes zero bytes.
		poi.setSyncDirtyFlags(Integer.MAX_VALUE);
		poi.setName("Camp");
		poi.setDescription("by the lake");
		poi.setTimestamp(1700000000000L);
		poi.setLatitude(45.5);
		poi.setLongitude(-73.25);
		poi.setAltitude(120);
		poi.setOrderInTrip(3);
		poi.setSubType(PointOfInterest.SUBTYPE_CAMP);
		Media photo = new Media("/sdcard/photo1.jpg", Media.TYPE_PHOTO);
		photo.setSize(2048);
		photo.setAuthor("ann");
		photo.setContentType("image/jpeg");
		photo.setTimestamp(1700000001000L);
		poi.setMedia(photo);
		// The precision coordinates differ from the plain ones by 0.00001 and 0.00002 degrees, so
		// the values read back tell which pair won.
		poi.setPrecisionLocation(new PrecisionLocation(45.50001, -73.25002, PrecisionLocation.Mode.RTX.getIntValue(), 0.35, false));

		ObjectOutputStream unknown = new ObjectOutputStream();
		// Type 77 with one three-byte field is an object PointOfInterest does not read; it sits
		// between the two points.
		unknown.startObject((byte) 77);
		unknown.addField();
		unknown.write(new byte[] { 1, 2, 3 });
		unknown.endObject();
		// Made with coordinates and a name but no dirty flags set here, yet its name is still
		// written and read back.
		PointOfInterest next = new PointOfInterest(1, 2, 0);
		next.setName("Next");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(poi.serialize(false));
		stream.write(unknown.toByteArray());
		stream.write(next.serialize(false));

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stream.toByteArray()));
		// Each point record here begins with the byte 4, which is read before deserialize is
		// called.
		assertEquals(4, in.read());
		PointOfInterest back = PointOfInterest.deserialize(in, false);
		assertEquals("Camp", back.getName());
		assertEquals("by the lake", back.getDescription());
		assertEquals(1700000000000L, back.getTimestamp());
		assertEquals(120, back.getAltitude());
		assertEquals(3, back.getOrderInTrip());
		assertEquals(PointOfInterest.SUBTYPE_CAMP, back.getSubType());
		assertNotNull(poi.getGUIDString());
		assertEquals(poi.getGUIDString(), back.getGUIDString());
		// the precision location's coordinates win
		assertEquals(45.50001, back.getLatitude(), 1e-6);
		assertEquals(-73.25002, back.getLongitude(), 1e-6);
		assertEquals(PrecisionLocation.Mode.RTX.getIntValue(), back.getPrecisionLocation().getMode());
		assertEquals(0.35, back.getPrecisionLocation().getAccuracy(), 1e-9);
		assertEquals("/sdcard/photo1.jpg", back.getMedia().getFilename());
		assertEquals(Media.TYPE_PHOTO, back.getMedia().getType());
		assertEquals(2048, back.getMedia().getSize());
		assertEquals("ann", back.getMedia().getAuthor());
		assertEquals("image/jpeg", back.getMedia().getContentType());
		assertEquals(1700000001000L, back.getMedia().getTimestamp());
		// once uploaded, the local record still keeps the precision location
		poi.onUploadComplete();
		// serialize(true) writes the local form, which is read back with deserialize(..., true).
		ObjectInputStream local = new ObjectInputStream(new ByteArrayInputStream(poi.serialize(true)));
		assertEquals(4, local.read());
		assertEquals(0.35, PointOfInterest.deserialize(local, true).getPrecisionLocation().getAccuracy(), 1e-9);

		// the unknown object was skipped; the next point starts the next record
		assertEquals(4, in.read());
		PointOfInterest second = PointOfInterest.deserialize(in, false);
		assertEquals("Next", second.getName());
		assertNull(second.getMedia());
		assertNull(second.getPrecisionLocation());
		// peek gives -1 once the stream is used up, so nothing follows the second point.
		assertEquals(-1, in.peek());

		// an unchanged point has nothing to send
		assertEquals(0, new PointOfInterest().serialize(false).length);
	}
}
