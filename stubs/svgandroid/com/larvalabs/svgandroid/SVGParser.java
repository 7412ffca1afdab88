/*
 * Stand-in for svg-android's SVGParser (com.larvalabs.svgandroid), which no registry serves:
 * only the member this app calls, handing the parsing on to androidsvg.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

public class SVGParser {

	public static SVG getSVGFromResource(Resources resources, int resId) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
		} catch (com.caverock.androidsvg.SVGParseException e) {
			throw new IllegalArgumentException("Unreadable SVG resource " + resId, e);
		}
	}

}
