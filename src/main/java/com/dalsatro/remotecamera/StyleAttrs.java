package com.dalsatro.remotecamera;

/** The attribute sets that the app's own views and camera preferences read from XML. */
public class StyleAttrs {

	/**
	 * Aliases of the generated R.styleable arrays, so views and preferences read them from one
	 * place.
	 */
	public static class Styleable {
		public static final int[] SlideControllerView = R.styleable.SlideControllerView;
	}

	public static class ViewStyleable {
		public static final int[] CameraPreference = R.styleable.CameraPreference;
		public static final int[] ListPreference = R.styleable.ListPreference;
		public static final int[] IconListPreference = R.styleable.IconListPreference;
	}
}
