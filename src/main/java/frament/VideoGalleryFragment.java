package frament;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;

/**
 * Plays url in videoView and hides the grid and preview image.
 */
public class VideoGalleryFragment extends GalleryFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_WIDTH = "width";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url
     * @param width
     * @return A new instance of fragment VideoGalleryFragment.
     */
    public static VideoGalleryFragment newInstance(String url, int width) {
        VideoGalleryFragment fragment = new VideoGalleryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_WIDTH, width);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoGalleryFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        gridView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        Uri uri = Uri.parse(url);
        // The empty hide() keeps the controller on screen once shown.
        MediaController media = new MediaController(getActivity()) {
            @Override
            public void hide() {
            }
        };
        media.setFocusable(true);//让控制器可获得焦点
        videoView.setMediaController(media);//设置相关的媒体控制
        media.show();//显示控制器
        media.setMediaPlayer(videoView);
        media.setAnchorView(videoView);//设置控制器的锚点视图
        videoView.setVideoURI(uri);
        videoView.start();//开始播放
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
