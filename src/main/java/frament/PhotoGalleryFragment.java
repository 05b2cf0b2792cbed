package frament;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class PhotoGalleryFragment extends GalleryFragment{
	private static final String ARG_URL = "url";
	private static final String ARG_WIDTH = "width";


	/**
	 * Values are stored in the arguments Bundle, so they survive re-creation of the fragment.
	 */
	public static PhotoGalleryFragment newInstance(String url, int width) {
		PhotoGalleryFragment fragment = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putInt(ARG_WIDTH, width);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		videoView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		imageLoader.displayImage("file:///" + url,imageView);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}}
