package frament;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class PhotoGalleryFragment extends GalleryFragment{
	private static final String ARG_PARAM1 = "url";
	private static final String ARG_PARAM2 = "width";


	/**
	 * Values are stored in the arguments Bundle, so they survive re-creation of the fragment.
	 */
	public static PhotoGalleryFragment newInstance(String param1, int param2) {
		PhotoGalleryFragment fragment = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putInt(ARG_PARAM2, param2);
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
