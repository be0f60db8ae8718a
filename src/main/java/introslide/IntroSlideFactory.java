/*
 * Builds intro slides as fragments whose layout, image and texts travel in the arguments Bundle.
 * Slide reads them back in onCreateView, so the values survive when the system recreates the
 * fragment.
 */
package introslide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.co.talladex.newapp.R;

public class IntroSlideFactory {
    public static Fragment createSlide(int layoutRes, boolean isLast, int imageRes, String title, String desc) {
        Bundle args = new Bundle();
        args.putInt("layout", layoutRes);
        args.putBoolean("isLast", isLast);
        args.putInt("image", imageRes);
        args.putString("title", title);
        args.putString("desc", desc);
        // Slide is a public static class with the default constructor, which the fragment
        // framework needs in order to recreate it.
        Fragment slide = new Slide();
        slide.setArguments(args);
        return slide;
    }

    public static class Slide extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // A Slide created without createSlide has no arguments and fails here. The layout must
            // contain slide_image, slide_title and slide_desc, or findViewById returns null.
            View view = inflater.inflate(args.getInt("layout"), container, false);
            ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(args.getInt("image"));
            ((TextView) view.findViewById(R.id.slide_title)).setText(args.getString("title"));
            TextView desc = view.findViewById(R.id.slide_desc);
            desc.setText(args.getString("desc"));
            // The last slide carries no description.
            desc.setVisibility(args.getBoolean("isLast") ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
