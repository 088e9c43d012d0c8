/*
 * Shows one tutorial page. newInstance stores an image URL and a message in the fragment
 * arguments. onCreateView reads them back, puts the message in a text view and loads the image
 * through Glide with a cross-fade.
 */
package com.zenterel.medilink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenterel.medilink.R;
import com.zenterel.medilink.util.GlideApp;

import java.util.Objects;

public class MLTutorialInnerFragment extends Fragment {
    private static final String TAG = MLTutorialInnerFragment.class.getSimpleName();
    private View view;

    /**
     * The keys "imageUrl" and "message" must match the ones read in onCreateView.
     */
    public static MLTutorialInnerFragment newInstance(String url, String msg) {
        MLTutorialInnerFragment fragment = new MLTutorialInnerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", url);
        bundle.putString("message", msg);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws if the fragment was created without arguments rather than through newInstance.
        String msg = Objects.requireNonNull(getArguments()).getString("message");
        String url = getArguments().getString("imageUrl");

        // Text and image are bound only on first inflation; later calls return the cached view
        // unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tutorial_inner_view, container, false);
            //チュートリアルウインドウ出力後の表示
            TextView txtNone = view.findViewById(R.id.txtNoneTitle);
            ImageView mIcon = view.findViewById(R.id.imageView3);

            txtNone.setText(msg);

            GlideApp.with(Objects.requireNonNull(getContext())).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(mIcon);

        }


        return view;
    }

}
