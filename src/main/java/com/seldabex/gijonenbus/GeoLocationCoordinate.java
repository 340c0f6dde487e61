/*
 * Converts a UTM easting and northing, with the zone fixed at 30 N, into latitude and longitude in
 * degrees. All the work happens once, in the constructor, which stores the two results. The
 * getters then return them either as doubles or as truncated integer microdegrees. If the zone
 * letter falls outside C–X, both fields keep their initial 0.0.
 */
package com.seldabex.gijonenbus;

public class GeoLocationCoordinate {
	private double latitudeInDegrees = 0.0;

	private double longitudeInDegrees = 0.0;

	/**
	 * Converts UTM coordinates (zone 30 N) to latitude and longitude in
	 * degrees.
	 */
	public GeoLocationCoordinate(int east, int north) {

		// The zone is parsed as a "number letter" string, so "30 N" gives zoneNumber 30 and
		// zoneLetter 'N'.
		String utmZone = "30 N";
		String[] parts = utmZone.split(" ", 2);
		int zoneNumber = Integer.parseInt(parts[0]);
		char zoneLetter = parts[1].toCharArray()[0];
		// Any letter outside 'C'..'X' returns early and leaves both coordinates at 0.0.
		if (zoneLetter > 'X' || zoneLetter < 'C') {
			return;
		}
		double a = 6378137;
		// Letters after 'M' are northern. With 'N' the northing is used as is, while a southern
		// zone would first subtract 10000000 from it.
		int NorS = zoneLetter > 'M' ? 'N' : 'S';
		double arc = 6356752.314245;
		double e1sqSqrt = Math.pow((Math.pow(a, 2)
				- Math.pow(arc, 2)), 0.5)
				/ arc;
		// esSqrd works out to (a² − arc²) / arc², the square of the ratio computed just above.
		double esSqrd = Math.pow(e1sqSqrt, 2);
		// Polar radius of curvature
		double c = Math.pow(a, 2) / arc;
		double k0 = 0.9996;
		// Subtracting 500000 makes the easting relative to the zone's central meridian, which is
		// where longOrigin is added back at the end.
		double easting = east - 500000;
		double northing;
		if (NorS == 'S')
			northing = north - 10000000;
		else
			northing = north;
		// For zone 30 this gives 30 * 6 - 183 = -3, the base longitude that the computed offset v
		// is added to.
		int longOrigin = zoneNumber * 6 - 183;
		// First approximation of the latitude, in radians
		double mju = northing / 6363651.2449104;
		double nu = (c / Math.pow(
				Math.pow(Math.cos(mju), 2) * esSqrd + 1, 0.5))
				* k0;
		double a1 = Math.sin(mju * 2);
		double a2 = Math.pow(Math.cos(mju), 2) * a1;
		double j2 = mju + a1 / 2.0;
		double j4 = (j2 * 3.0 + a2) / 4.0;
		double j6 = (5.0 * j4 + a2 * Math.pow(Math.cos(mju), 2)) / 3.0;
		double n = 0.75 * esSqrd;
		double dff = (northing
				- c
				* k0
				* (mju - n * j2 + Math.pow(n, 2) * (5.0 / 3) * j4
						- Math.pow(n, 3) * (35.0 / 27) * j6))
				/ nu;
		double xi = easting / nu;
		double zeta = Math.pow(xi, 2) * esSqrd / 2.0
				* Math.pow(Math.cos(mju), 2);
		double xiPrime = xi * (1.0 - zeta / 3.0);
		double etaPrime = dff * (1.0 - zeta) + mju;

		// v is the longitude offset from longOrigin and p an intermediate latitude, both still in
		// radians. The sinh of xiPrime is written out as (e^x − e^-x) / 2.
		double v = Math.atan((Math.exp(xiPrime) - Math.exp(-xiPrime)) / 2.0
				/ Math.cos(etaPrime));
		double p = Math.atan(Math.cos(v) * Math.tan(etaPrime));
		double fpd = Math.pow(Math.cos(mju), 2) * esSqrd + 1.0;
		double fpdd = esSqrd * 1.5 * Math.sin(mju) * Math.cos(mju);
		double defazamiento = p - mju;
		// Refines the first approximation mju by the gap p − mju, weighted by fpd and fpdd.
		double pi = mju + (fpd - fpdd * defazamiento) * defazamiento;
		double xc = -0.00140f;

		// The fixed offsets for pi and xc are in degrees, so they must be applied only after these
		// radian-to-degree conversions.
		pi = pi * (180 / Math.PI);
		pi -= 0.00190f;
		v = v * (180 / Math.PI);

		v = longOrigin + v + xc;

		this.latitudeInDegrees = pi;
		this.longitudeInDegrees = v;
	}

	public int getLatitudeInMicrodegrees() {

		// Scales by 1E6 and truncates toward zero, so 43.54 degrees becomes 43540000.
		return (int) ((float) this.latitudeInDegrees * 1E6);
	}

	public int getLongitudeInMicrodegrees() {
		return (int) ((float) this.longitudeInDegrees * 1E6);
	}

	public double getLatitudeInDegrees() {
		return this.latitudeInDegrees;
	}

	public double getLongitudeInDegrees() {
		return this.longitudeInDegrees;
	}

}
