package resources;

import kr.co.talladex.newapp.R;

public final class Drawable2 {
    public static final int slide1Image = R.drawable.slide1_image;
    public static final int slide2Image = R.drawable.slide2_image;
    public static final int slide3Image = R.drawable.slide3_image;
    public static final int slide4Image = R.drawable.slide4_image;
}
