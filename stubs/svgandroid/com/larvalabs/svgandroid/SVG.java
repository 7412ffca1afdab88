/*
 * Stand-in for svg-android's SVG (com.larvalabs.svgandroid), which no registry serves:
 * only the member this app calls, drawn by androidsvg.
 */
package com.larvalabs.svgandroid;

import android.graphics.drawable.PictureDrawable;

public class SVG {

	private final com.caverock.androidsvg.SVG _svg;

	SVG(com.caverock.androidsvg.SVG svg) {
		_svg = svg;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(_svg.renderToPicture());
	}

}
