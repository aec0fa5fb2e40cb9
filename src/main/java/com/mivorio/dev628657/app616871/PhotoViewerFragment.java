/*
 * Builds one viewer page from its arguments: newInstance packs the path, title, caption and
 * caption flag into a Bundle, onCreateView reads them back and either shows a cached photo at once
 * or passes a ThumbnailLoadTask for the view to the loader, and showCaption updates both the
 * stored flag and the visible caption. The argument Bundle is the page's only lasting state.
 */
package com.mivorio.dev628657.app616871;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, its title and, while captions are on, its caption.
 * Everything it shows is kept in the arguments, so it survives recreation.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_SHOW_CAPTION = "showCaption";

    private ImageLoader imageLoader;
    private TextView captionView;

    static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean showCaption, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_SHOW_CAPTION, showCaption);
        fragment.setArguments(args);
        // The loader is kept only on this instance, so a fragment the system recreates starts with
        // it null.
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        // A recreated fragment gets the loader again, as it cannot go through the arguments.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }

        String assetPath = args.getString(ARG_ASSET_PATH);
        ImageView photo = view.findViewById(R.id.photo);
        // The path stays as the view's tag while a load may be pending, and is cleared below once
        // a cached drawable is shown.
        photo.setTag(assetPath);
        BitmapDrawable cached = imageLoader.loadDrawable(assetPath, new ThumbnailLoadTask(photo, assetPath));
        if (cached != null) {
            photo.setImageDrawable(cached);
            photo.setTag(null);
        }

        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        captionView = view.findViewById(R.id.caption);
        captionView.setText(args.getString(ARG_CAPTION));
        captionView.setVisibility(args.getBoolean(ARG_SHOW_CAPTION) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view so showCaption does not touch a view that is no longer shown.
        captionView = null;
    }

    void showCaption(boolean show, boolean animate) {
        // Stored first so the next onCreateView, even after recreation, shows the caption in the
        // same state; while there is no view, only this takes effect.
        getArguments().putBoolean(ARG_SHOW_CAPTION, show);
        if (captionView == null) {
            return;
        }
        captionView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (animate) {
            captionView.startAnimation(AnimationUtils.loadAnimation(getActivity(), show ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
    }
}
